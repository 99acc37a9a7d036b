// Host stand-in: BaseDataCustomService, the orgs other than a row's create org that hold a
// personalised copy of the row (same master id) or a row below it, read from the entity's store rows
// and the bos_org names; and, by data id, the given orgs that hold a personalised copy of it.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCustomService {
    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    /** Org id to org name, for each org other than createOrgId holding a copy of the row or a row below it. */
    public Map<Long, String> getCustomOrgInfo(DynamicObject data, Long createOrgId) {
        String masterId = BaseDataServiceHelper.getMasterIdPropName(entity);
        long id = data.getLong("id");
        long master = data.getLong(masterId) == 0L ? id : data.getLong(masterId);
        QFilter copies = new QFilter(masterId, "=", master).and(new QFilter("id", "!=", id));
        QFilter filter = copies.or(new QFilter("parent", "=", id));
        Map<Long, String> orgs = new LinkedHashMap<>();
        for (DynamicObject row : Query.find(entity, new QFilter[] {new QFilter("createorg", "!=", createOrgId), filter})) {
            long orgId = row.getLong("createorg");
            DynamicObject org = Store.get("bos_org", orgId);
            orgs.put(orgId, org == null ? String.valueOf(orgId) : org.getString("name"));
        }
        return orgs;
    }

    /** Data id to the orgs (of those given) that hold a customised copy of it. */
    public static Map<Long, List<Long>> getCustomOrgDataInfo(String entity, Set<Long> orgIds, List<Long> dataIds, Long useOrgId) {
        Map<Long, List<Long>> info = new LinkedHashMap<>();
        String masterId = BaseDataServiceHelper.getMasterIdPropName(entity);
        QFilter[] filters = {new QFilter(masterId, "in", dataIds), new QFilter("createorg", "in", orgIds)};
        for (DynamicObject row : Query.find(entity, filters)) {
            long master = row.getLong(masterId);
            if (master != row.getLong("id")) {
                info.computeIfAbsent(master, k -> new ArrayList<>()).add(row.getLong("createorg"));
            }
        }
        return info;
    }
}
