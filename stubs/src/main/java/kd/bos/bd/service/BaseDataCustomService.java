// Host stand-in: BaseDataCustomService, the orgs holding rows below a row or personalised copies of
// it, read from the entity's store rows (parent, masterid, createorg) and the bos_org names.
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

public class BaseDataCustomService {
    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    /** Org id to org name, for the given org when it created a row below the row or a copy of it. */
    public Map<Long, String> getCustomOrgInfo(DynamicObject data, Long orgId) {
        Map<Long, String> orgs = new LinkedHashMap<>();
        long id = data.getLong("id");
        for (DynamicObject row : Store.rows(entity)) {
            boolean child = row.getLong("parent") == id;
            boolean copy = row.getLong("masterid") == id && row.getLong("id") != id;
            if ((child || copy) && row.getLong("createorg") == orgId) {
                DynamicObject org = Store.get("bos_org", orgId);
                orgs.put(orgId, org == null ? String.valueOf(orgId) : org.getString("name"));
            }
        }
        return orgs;
    }

    /** Data id to the orgs (of those given) that hold a customised copy of it. */
    public static Map<Long, List<Long>> getCustomOrgDataInfo(String entity, Set<Long> orgIds, List<Long> dataIds, Long useOrgId) {
        Map<Long, List<Long>> info = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("masterid", "in", dataIds), new QFilter("createorg", "in", orgIds)};
        for (DynamicObject row : Query.find(entity, filters)) {
            long master = row.getLong("masterid");
            if (master != row.getLong("id")) {
                info.computeIfAbsent(master, k -> new ArrayList<>()).add(row.getLong("createorg"));
            }
        }
        return info;
    }
}
