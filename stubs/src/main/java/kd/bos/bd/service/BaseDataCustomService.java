// Host stand-in: BaseDataCustomService, the customised (personalised) copies of base data: rows of
// the entity whose "masterid" is another row and whose create org holds the copy.;
// the orgs where a row has lower-level or personalised records from the setting
// "customorgs.ROWID" (org ids; names from bos_org rows).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomService {
    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /** Org id to org name of the orgs the setting lists for the row. */
    public Map<Long, String> getCustomOrgInfo(DynamicObject data, Long useOrgId) {
        Map<Long, String> orgs = new LinkedHashMap<>();
        for (String id : Host.list("customorgs." + data.getPkValue())) {
            DynamicObject org = Store.get("bos_org", id);
            orgs.put(Long.valueOf(id), org == null ? id : org.getString("name"));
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
