// Host stand-in: TreeBaseDataCommonService, the tree of a tree base-data entity read from its store
// rows (each row's "parent" holds its parent row); whether non-leaf rows may be assigned comes from
// the host setting "assignundetail" (entity numbers, empty by default).
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Filters;
import host.Host;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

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

    /** Every stored row below the given rows (and those rows with includeSelf) that passes the filter, parents first. */
    private List<DynamicObject> nodes(Collection<Long> parentIds, QFilter filter, boolean includeSelf) {
        List<DynamicObject> rows = Store.rows(entity);
        List<DynamicObject> out = new ArrayList<>();
        if (includeSelf) {
            rows.stream().filter(r -> parentIds.contains(r.getLong("id"))).forEach(out::add);
        }
        List<Long> level = new ArrayList<>(parentIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject r : rows) {
                if (level.contains(r.getLong("parent")) && !out.contains(r) && !parentIds.contains(r.getLong("id"))) {
                    out.add(r);
                    next.add(r.getLong("id"));
                }
            }
            level = next;
        }
        out.removeIf(r -> filter != null && !Filters.test(filter, r));
        return out;
    }

    public static boolean isAssignUnDetail(String entity) {
        return Host.listed("assignundetail", entity);
    }

    /** The rows and every row above them, each once, rows before their parents. */
    public List<Long> getIntegrityNodeIds(Set<Long> dataIds, Long useOrgId) {
        List<Long> ids = new ArrayList<>();
        for (Long id : dataIds) {
            Long at = id;
            while (at != null && at != 0L && !ids.contains(at)) {
                ids.add(at);
                DynamicObject row = Store.get(entity, at);
                at = row == null ? null : row.getLong("parent");
            }
        }
        return ids;
    }

    /** Nodes of the rows, each under its parent when the parent is among them; the top nodes. */
    public List<TreeNode> buildTreeNodesById(Collection<Long> dataIds) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (Long id : dataIds) {
            DynamicObject row = Store.get(entity, id);
            String parent = row == null ? "0" : String.valueOf(row.getLong("parent"));
            nodes.put(String.valueOf(id), new TreeNode(parent, String.valueOf(id), row == null ? null : row.getString("number")));
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return tops;
    }

    /** Every stored row below the given rows (and those rows with includeSelf) that passes the filter. */
    public List<DynamicObject> getChildNodesByParentIds(List<Long> parentIds, QFilter filter, List<String> selectFields,
            boolean includeSelf) {
        return nodes(parentIds, filter, includeSelf);
    }

    /** The given rows that have rows below them which the org may use. */
    public Collection<DynamicObject> getUnLastVisibleNodeByIds(Long useOrgId, List<Long> dataIds, String selectFields) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Query.find(entity, new QFilter[] {new QFilter("id", "in", dataIds)})) {
            if (!Query.find(entity, new QFilter[] {new QFilter("parent", "=", row.getLong("id")), filter}).isEmpty()) {
                out.add(row);
            }
        }
        return out;
    }
}
