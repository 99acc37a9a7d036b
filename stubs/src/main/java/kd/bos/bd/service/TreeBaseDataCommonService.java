// Host stand-in: TreeBaseDataCommonService, the nodes of a tree base-data entity read from the
// store through each row's "parent" reference.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Filters;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TreeBaseDataCommonService {
    private final String entity;

    public TreeBaseDataCommonService(String entity) {
        this.entity = entity;
    }

    /** The rows below the given nodes (and the nodes themselves when asked) that pass the filter. */
    public List<DynamicObject> getChildNodesByParentIds(Collection<Long> parentIds, QFilter filter, List<String> fields,
            boolean includeSelf) {
        Set<Object> parents = new HashSet<>();
        parentIds.forEach(id -> parents.add(Store.key(id)));
        List<DynamicObject> nodes = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            boolean self = parents.contains(Store.key(row.getPkValue()));
            if ((self ? includeSelf : below(row, parents)) && (filter == null || Filters.test(filter, row))) {
                nodes.add(row);
            }
        }
        return nodes;
    }

    private boolean below(DynamicObject row, Set<Object> parents) {
        Set<Object> seen = new HashSet<>();
        Object parent = Store.key(row.get("parent"));
        while (parent != null && seen.add(parent)) {
            if (parents.contains(parent)) {
                return true;
            }
            DynamicObject up = Store.get(entity, parent);
            parent = up == null ? null : Store.key(up.get("parent"));
        }
        return false;
    }
}
