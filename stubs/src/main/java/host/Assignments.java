// Host stand-in: the assignments of base data to using orgs, kept as rows of the entity's
// use-registration table on H2 (the entity's table alias + "UseReg", with the columns the project's
// SQL names), which is made with the entity's type; the entity's use-range table (alias + "_U") is a
// view of its use registrations. The data check finds rows registered twice for one use org and rows
// missing their create org's registration; the repair mends both.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class Assignments {
    private static final String COLUMNS = "FDATAID BIGINT, FCREATEORGID BIGINT, FUSEORGID BIGINT, FADMINORGID BIGINT,"
            + " FASSIGNORGID BIGINT, FISASSIGN CHAR(1)";

    private Assignments() {
    }

    /** Makes the use-registration table of an entity's table alias when the database lacks it. */
    public static void table(String alias) {
        if (alias != null && !alias.isEmpty()) {
            Db.run("CREATE TABLE IF NOT EXISTS " + alias + "UseReg (" + COLUMNS + ")");
            Db.run("CREATE VIEW IF NOT EXISTS " + alias + "_U AS SELECT FDATAID, FUSEORGID FROM " + alias + "UseReg");
        }
    }

    /** The use-registration table of an entity; null when its type has no table alias. */
    private static String tableOf(String entity) {
        String alias = Meta.type(entity).getAlias();
        if (alias == null || alias.isEmpty()) {
            return null;
        }
        table(alias);
        return alias + "UseReg";
    }

    /**
     * Records that the row is used by the org, assigned by assignOrg, with the row's create org and
     * managing org ("org"); a pair already recorded is left as it is. False when the entity has no
     * table to record it in.
     */
    public static boolean assign(String entity, long dataId, long useOrgId, long assignOrgId) {
        String table = tableOf(entity);
        if (table == null || isAssigned(entity, dataId, useOrgId)) {
            return table != null;
        }
        register(table, entity, dataId, useOrgId, assignOrgId, "1");
        return true;
    }

    private static void register(String table, String entity, long dataId, long useOrgId, Long assignOrgId, String isAssign) {
        DynamicObject row = Store.get(entity, dataId);
        long createOrg = row == null ? 0L : row.getLong("createorg");
        long adminOrg = row == null ? 0L : row.getLong("org");
        Db.run("INSERT INTO " + table + " (FDATAID, FCREATEORGID, FUSEORGID, FADMINORGID, FASSIGNORGID, FISASSIGN)"
                + " VALUES (?, ?, ?, ?, ?, ?)", dataId, createOrg, useOrgId, adminOrg, assignOrgId, isAssign);
    }

    /** Whether some row is registered more than once for the same use org. */
    public static boolean hasDuplicates(String entity) {
        String table = tableOf(entity);
        return table != null && !((List<?>) Db.run("SELECT FDATAID FROM " + table
                + " GROUP BY FDATAID, FUSEORGID HAVING COUNT(*) > 1")).isEmpty();
    }

    /** The ids of the stored rows with a create org whose use by that org is not registered. */
    public static List<Long> unregistered(String entity) {
        List<Long> ids = new ArrayList<>();
        if (tableOf(entity) == null) {
            return ids;
        }
        for (DynamicObject row : Store.rows(entity)) {
            long createOrg = row.getLong("createorg");
            if (createOrg != 0L && !isAssigned(entity, row.getLong("id"), createOrg)) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Keeps one registration of each row and use org, and registers each row's use by its create org where missing. */
    public static void repair(String entity) {
        String table = tableOf(entity);
        if (table == null) {
            return;
        }
        Db.run("DELETE FROM " + table + " WHERE _ROWID_ NOT IN (SELECT MIN(_ROWID_) FROM " + table + " GROUP BY FDATAID, FUSEORGID)");
        for (Long id : unregistered(entity)) {
            register(table, entity, id, Store.get(entity, id).getLong("createorg"), null, "0");
        }
    }

    private static boolean isAssigned(String entity, long dataId, long useOrgId) {
        String table = tableOf(entity);
        return table != null && !((List<?>) Db.run("SELECT FDATAID FROM " + table + " WHERE FDATAID = ? AND FUSEORGID = ?",
                dataId, useOrgId)).isEmpty();
    }

    /** Removes the row's use by the org; false when there was none. */
    public static boolean cancel(String entity, long dataId, long useOrgId) {
        String table = tableOf(entity);
        return table != null
                && (Integer) Db.run("DELETE FROM " + table + " WHERE FDATAID = ? AND FUSEORGID = ?", dataId, useOrgId) > 0;
    }

    /**
     * The data ids in use by each of the orgs, by org: limited to the given data ids unless null,
     * and to those assigned by assignOrgId unless null.
     */
    public static Map<Long, Set<Long>> byOrg(String entity, Collection<Long> dataIds, Collection<Long> useOrgIds,
            Long assignOrgId) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        String table = tableOf(entity);
        if (table == null || useOrgIds == null || useOrgIds.isEmpty() || dataIds != null && dataIds.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>(useOrgIds);
        StringBuilder sql = new StringBuilder("SELECT FUSEORGID, FDATAID FROM ").append(table).append(" WHERE FUSEORGID IN (")
                .append(marks(useOrgIds.size())).append(')');
        if (dataIds != null) {
            sql.append(" AND FDATAID IN (").append(marks(dataIds.size())).append(')');
            params.addAll(dataIds);
        }
        if (assignOrgId != null) {
            sql.append(" AND FASSIGNORGID = ?");
            params.add(assignOrgId);
        }
        sql.append(" ORDER BY FUSEORGID, FDATAID");
        for (Object o : (List<?>) Db.run(sql.toString(), params.toArray())) {
            Map<?, ?> r = (Map<?, ?>) o;
            map.computeIfAbsent(((Number) r.get("fuseorgid")).longValue(), k -> new LinkedHashSet<>())
                    .add(((Number) r.get("fdataid")).longValue());
        }
        return map;
    }

    /** The orgs each of the rows is assigned to, by data id; rows without assignments are left out. */
    public static Map<Long, List<Long>> assignedOrgs(String entity, Collection<Long> dataIds) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        String table = tableOf(entity);
        if (table == null || dataIds.isEmpty()) {
            return map;
        }
        String sql = "SELECT FDATAID, FUSEORGID FROM " + table + " WHERE FISASSIGN = '1' AND FDATAID IN (" + marks(dataIds.size())
                + ") ORDER BY FDATAID, FUSEORGID";
        for (Object o : (List<?>) Db.run(sql, dataIds.toArray())) {
            Map<?, ?> r = (Map<?, ?>) o;
            map.computeIfAbsent(((Number) r.get("fdataid")).longValue(), k -> new ArrayList<>())
                    .add(((Number) r.get("fuseorgid")).longValue());
        }
        return map;
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
