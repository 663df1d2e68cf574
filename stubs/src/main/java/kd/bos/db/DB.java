// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** Plain SQL on an in-memory H2 database per route; column names come back in lower case. */
public class DB {
    private static Connection connect(DBRoute route) throws SQLException {
        // Each call opens its own auto-commit connection, so every statement commits at once and
        // the data lasts only while this JVM runs, unlike the host's database.
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                DataType type = rows.isEmpty() ? DataType.AnyType : DataType.of(rows.get(0)[i]);
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), type);
            }
            return new DataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    /** Runs an update/DDL statement (the host's DB.execute); answers the row count. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
