// Stand-in for the platform class kd.bos.db.DB: raw SQL through JDBC on one in-memory H2 database (all routes),
// created on first use with the project's schema file cal_schema.sql from the classpath.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDException;

/**
 * Each database call opens its own H2 connection, and the first open also runs the schema script,
 * after dropping lines that begin with -- and splitting the rest on semicolons. Statements run
 * with auto-commit except in executeBatch. queryDataSet copies every row into an in-memory DataSet
 * under lowercased column labels, turning doubles and floats into BigDecimal, shorts and bytes
 * into Integer and CLOBs into text. SQL failures come back as KDException with the SQL appended.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:cal;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "cal_schema.sql";
    private static final AtomicLong LAST_ID = new AtomicLong(1_000_000_000_000_000L);
    private static boolean created;

    public static boolean execute(DBRoute route, String sql) {
        // update never returns below 0, so this gives true for every statement that does not
        // throw.
        return update(route, sql, null) >= 0;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = open(); PreparedStatement ps = prepare(con, sql, params)) {
            ps.execute();
            // A statement that returns rows reports -1 here, which is clamped to 0.
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** Runs all parameter rows in one JDBC transaction: a failing row leaves none of them applied. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = open()) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                int[] counts = ps.executeBatch();
                con.commit();
                return counts;
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = open(); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : fail(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
        });
    }

    /** Ids increase across all tables and calls, so they are unique in the process. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = LAST_ID.incrementAndGet();
        }
        return ids;
    }

    private static synchronized Connection open() throws SQLException {
        Connection con = DriverManager.getConnection(URL, "sa", "");
        // The flag is set before the script runs, so a script that fails part way is not run again
        // on later opens.
        if (!created) {
            created = true;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream in = (loader != null ? loader : DB.class.getClassLoader()).getResourceAsStream(SCHEMA);
            if (in != null) {
                String script;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    script = reader.lines().filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
                } catch (java.io.IOException e) {
                    throw new SQLException(e);
                }
                try (Statement st = con.createStatement()) {
                    for (String statement : script.split(";")) {
                        if (!statement.trim().isEmpty()) {
                            st.execute(statement);
                        }
                    }
                }
            }
        }
        return con;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof Timestamp) && !(p instanceof java.sql.Date)) {
                p = new Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            default:
                return DataType.ObjectType;
        }
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        return v;
    }

    private static KDException fail(String sql, Exception e) {
        return new KDException(e.getMessage() + " [" + sql + "]", e);
    }
}
