// Host stand-in: DB, runs the given SQL as it is, values as parameters, on the host's H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import host.Db;
import host.ListDataSet;
import host.Tables;
import kd.bos.algo.DataSet;

public class DB {

    /**
     * This stub ignores the route and sends every statement to the one local database, while the
     * platform chooses the database from the route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Db.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSQL(), builder.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> new ListDataSet(Db.rows(rs)));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Db.prepare(sql, params)) {
            int count = ps.executeUpdate();
            Tables.refresh(sql);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSQL(), builder.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(route, sql, paramsList.get(i));
        }
        return counts;
    }
}
