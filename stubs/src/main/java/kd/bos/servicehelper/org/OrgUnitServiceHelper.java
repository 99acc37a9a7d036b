// Host stand-in: OrgUnitServiceHelper, organisation structure read from store rows: bos_org (id,
// number, name, enable) and bos_org_structure (org, view, parent, longnumber, isctrlunit), whose
// view refers to a bos_org_viewschema row (number = the org function or view number). The root org
// and the org manage mode come from the settings "rootorg" and "orgmanagemode".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    private static final String STRUCTURE = "bos_org_structure";

    /** Structure rows of a view given by id, or by number (of its bos_org_viewschema row). */
    private static List<DynamicObject> structure(Object view) {
        QFilter f = new QFilter("view", "=", view);
        if (view instanceof String && !((String) view).matches("\\d{6,}")) {
            List<Object> ids = new ArrayList<>();
            Query.find("bos_org_viewschema", new QFilter[] {new QFilter("number", "=", view)}).forEach(r -> ids.add(r.getPkValue()));
            f = new QFilter("view", "in", ids);
        }
        return Query.find(STRUCTURE, new QFilter[] {f});
    }

    private static List<Long> below(List<DynamicObject> rows, List<Long> orgIds, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            for (Long id : orgIds) {
                if (rows.stream().anyMatch(r -> r.getLong("org") == id) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject r : rows) {
                if (level.contains(r.getLong("parent")) && !out.contains(r.getLong("org"))) {
                    out.add(r.getLong("org"));
                    next.add(r.getLong("org"));
                }
            }
            level = next;
        }
        return out;
    }

    /** The orgs above one, from the top down to its parent. */
    private static List<Long> above(List<DynamicObject> rows, long orgId) {
        List<Long> out = new ArrayList<>();
        long at = orgId;
        for (int guard = 0; guard < rows.size(); guard++) {
            long cur = at;
            DynamicObject r = rows.stream().filter(x -> x.getLong("org") == cur).findFirst().orElse(null);
            if (r == null || r.getLong("parent") == 0L || out.contains(r.getLong("parent"))) {
                break;
            }
            at = r.getLong("parent");
            out.add(0, at);
        }
        return out;
    }

    /**
     * The orgFunc argument is ignored in this stub, so every enabled org is returned, whereas the
     * platform returns only the orgs that hold the given business function.
     */
    public static List<Long> getAllOrg(String orgFunc) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Query.find("bos_org", new QFilter[] {new QFilter("enable", "!=", "0")})) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /**
     * The includeDisabled argument is ignored in this stub, so every org in the view's structure
     * rows is returned, whereas the platform leaves disabled orgs out when it is false.
     */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : structure(viewId)) {
            ids.add(r.getLong("org"));
        }
        return ids;
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return below(structure(viewId), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return below(structure(viewNumber), orgIds, includeSelf);
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return above(structure(viewNumber), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        List<DynamicObject> rows = structure(viewNumber);
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        for (Long id : orgIds) {
            map.put(id, above(rows, id));
        }
        return map;
    }

    public static boolean checkOrgFunction(Long orgId, String orgFunc) {
        return structure(orgFunc).stream().anyMatch(r -> r.getLong("org") == orgId);
    }

    public static long getRootOrgId() {
        return Host.getLong("rootorg", 100000L);
    }

    public static int getOrgmanageMode() {
        return (int) Host.getLong("orgmanagemode", 0L);
    }

    public static String getOrgSortSchema() {
        return Host.get("orgsortschema", "");
    }

    public static boolean isGalaxyUltimate() {
        return Host.flag("galaxyultimate", false);
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }

    private static DynamicObject root(OrgTreeParam param) {
        Object view = param.getOrgViewNumber() != null ? param.getOrgViewNumber() : param.getOrgViewId();
        for (DynamicObject r : structure(view)) {
            if (param.getId() != 0L ? r.getLong("org") == param.getId() : r.getLong("parent") == 0L) {
                return r;
            }
        }
        return null;
    }

    private static TreeNode node(DynamicObject r) {
        DynamicObject org = Store.get("bos_org", r.getLong("org"));
        return new TreeNode(String.valueOf(r.getLong("parent")), String.valueOf(r.getLong("org")), org == null ? null : org.getString("name"));
    }

    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        DynamicObject r = root(param);
        Map<String, Object> map = new HashMap<>();
        if (r != null) {
            map.put("id", r.getLong("org"));
            map.put("parentid", r.getLong("parent"));
        }
        return map;
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObject r = root(param);
        return r == null ? null : node(r);
    }

    /** The nodes right below the tree's root (or below the given node), each holding the nodes below it. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        DynamicObject r = root(param);
        List<TreeNode> nodes = new ArrayList<>();
        if (r == null) {
            return nodes;
        }
        Object view = param.getOrgViewNumber() != null ? param.getOrgViewNumber() : param.getOrgViewId();
        List<DynamicObject> rows = structure(view);
        Map<Long, TreeNode> byOrg = new LinkedHashMap<>();
        for (Long id : below(rows, java.util.Collections.singletonList(r.getLong("org")), false)) {
            rows.stream().filter(x -> x.getLong("org") == id).findFirst().ifPresent(x -> byOrg.put(id, node(x)));
        }
        for (TreeNode n : byOrg.values()) {
            TreeNode parent = byOrg.get(Long.valueOf(n.getParentid()));
            if (parent == null) {
                nodes.add(n);
            } else {
                parent.addChild(n);
            }
        }
        return nodes;
    }
}
