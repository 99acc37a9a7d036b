// Host stand-in: TreeBaseDataCommonService, the levels of a tree base-data entity read from its
// store rows through their parent field; whether non-leaf rows may be assigned comes from the host
// setting "assignundetail" (entity numbers, empty by default).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TreeBaseDataCommonService {
    private final String entity;

    public TreeBaseDataCommonService(String entity) {
        this.entity = entity;
    }

    /** The rows and every row below them that pass the filter, parents first. */
    public List<DynamicObject> getChildNodesByParentIds(Collection<Long> parentIds, QFilter filter, List<String> fields) {
        return nodes(parentIds, filter, true);
    }

    /** The ids of the rows below the given ones (and of those, with includeSelf). */
    public List<Long> getChildNodeIdsByParentIds(List<Long> parentIds, QFilter filter, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        nodes(parentIds, filter, includeSelf).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    private List<DynamicObject> nodes(Collection<Long> parentIds, QFilter filter, boolean includeSelf) {
        List<DynamicObject> rows = Query.find(entity, new QFilter[] {filter});
        List<DynamicObject> out = new ArrayList<>();
        List<Long> seen = new ArrayList<>();
        List<Long> level = new ArrayList<>(parentIds);
        if (includeSelf) {
            rows.stream().filter(r -> parentIds.contains(r.getLong("id"))).forEach(r -> {
                out.add(r);
                seen.add(r.getLong("id"));
            });
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject r : rows) {
                long id = r.getLong("id");
                if (level.contains(r.getLong("parent_id")) && !seen.contains(id) && !parentIds.contains(id)) {
                    out.add(r);
                    seen.add(id);
                    next.add(id);
                }
            }
            level = next;
        }
        return out;
    }

    /** Whether non-leaf rows may be assigned: the setting "assignundetail" lists the entity. */
    public static boolean isAssignUnDetail(String entity) {
        return host.Host.listed("assignundetail", entity);
    }

    /** The rows (with includeSelf) and every row below them that pass the filter, parents first. */
    public List<DynamicObject> getChildNodesByParentIds(List<Long> parentIds, QFilter filter, List<String> fields,
            boolean includeSelf) {
        return nodes(parentIds, filter, includeSelf);
    }

    /** The given rows that have rows below them which the org may use. */
    public Collection<DynamicObject> getUnLastVisibleNodeByIds(Long useOrgId, List<Long> dataIds, String selectFields) {
        QFilter filter = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Query.find(entity, new QFilter[] {new QFilter("id", "in", dataIds)})) {
            if (!Query.find(entity, new QFilter[] {new QFilter("parent", "=", row.getLong("id")), filter}).isEmpty()) {
                out.add(row);
            }
        }
        return out;
    }
}
