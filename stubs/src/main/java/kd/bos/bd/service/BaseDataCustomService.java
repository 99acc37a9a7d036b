// Host stand-in: BaseDataCustomService, the customised (personalised) copies of base data: rows of
// the entity whose "masterid" is another row and whose create org holds the copy.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomService {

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
