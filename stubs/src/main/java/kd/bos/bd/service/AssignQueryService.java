// Host stand-in: AssignQueryService, which records the using orgs have been given
// (host.Assignments), by org; the records of the assign strategies (1, 2) an org may use.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import host.Assignments;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssignQueryService {
    private final String entity;

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    /** Org id to the given records assigned to it. */
    public Map<Long, Set<Long>> assignQuery(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        return Assignments.byOrg(entity, dataIds, orgIds, null);
    }

    /**
     * Org id to the records the org assignOrgId assigned to it that pass the filter, at most top
     * records in all; the records themselves go to the consumer by id.
     */
    public Map<Long, Set<Long>> assignQueryByOrg(Long assignOrgId, Set<Long> orgIds, QFilter filter, int top,
            Consumer<Map<Long, DynamicObject>> consumer) {
        Map<Long, Set<Long>> assigned = Assignments.byOrg(entity, null, orgIds, assignOrgId);
        Set<Long> ids = new LinkedHashSet<>();
        assigned.values().forEach(ids::addAll);
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Query.find(entity, new QFilter[] {new QFilter("id", "in", ids), filter})) {
            rows.put(row.getLong("id"), row);
        }
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        int count = 0;
        for (Map.Entry<Long, Set<Long>> e : assigned.entrySet()) {
            for (Long id : e.getValue()) {
                if (rows.containsKey(id) && count < top) {
                    result.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(id);
                    count++;
                }
            }
        }
        Map<Long, DynamicObject> found = new LinkedHashMap<>();
        result.values().forEach(s -> s.forEach(id -> found.put(id, rows.get(id))));
        consumer.accept(found);
        return result;
    }

    /** The ids of the records of an assign strategy that the org may use. */
    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        List<Long> ids = new ArrayList<>();
        QFilter[] filters = {new QFilter("ctrlstrategy", "in", new String[] {"1", "2"}),
            BaseDataServiceHelper.getBaseDataFilter(entity, orgId)};
        Query.find(entity, filters).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
