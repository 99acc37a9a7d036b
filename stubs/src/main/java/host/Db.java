// Host stand-in: the host's database, one in-memory H2 database for every route, holding the host
// tables the project's SQL names (host-schema.sql).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory data for as long as the JVM runs, and MODE=MSSQLServer
 * only makes H2 accept much of SQL Server's syntax; the engine is still H2, so SQL that only a
 * real SQL Server accepts can fail here.
 */
public final class Db {
    private static Connection connection;

    private Db() {
    }

    private static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
                runScript("host-schema.sql");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    static synchronized void reset() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            runScript("host-schema.sql");
        }
    }

    private static void runScript(String resource) {
        try (InputStream in = Db.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String sql : script.split(";")) {
                String s = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!s.isEmpty()) {
                    try (Statement st = connection.createStatement()) {
                        st.execute(s);
                    }
                }
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a statement with its parameters; returns the rows of a query, or the update count. */
    public static Object run(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    return rows(rs);
                }
            }
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** The rows of a result set as maps from lower-case column label to value. */
    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
