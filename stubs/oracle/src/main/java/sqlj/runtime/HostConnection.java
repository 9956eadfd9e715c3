// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package sqlj.runtime;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Wraps a JDBC connection to the H2 database (MODE=Oracle) as the host's OracleConnection:
 * <ul>
 * <li>SQL H2 lacks is rewritten: the ROWID pseudo-column becomes _ROWID_, and
 *     "declare begin pkg.var := ?; end;" sets the session variable @PKG_VAR;</li>
 * <li>the Oracle-only connection switches do nothing;</li>
 * <li>result sets are OracleResultSets whose LOB values are the stand-in CLOB/BLOB; a LOB read by
 *     "select col from t where cond [for update]" writes itself back into that row
 *     ("update t set col = ? where cond", same bind values) when its content changes, as a
 *     locator of a row locked by the transaction does;</li>
 * <li>a stand-in CLOB/BLOB given to setClob/setBlob/setObject is bound by its content;</li>
 * <li>an H2 error the code checks for by its Oracle number (table or view missing, invalid column,
 *     unique key violated, sequence missing) comes with that number, message unchanged.</li>
 * </ul>
 * The session works in the user's own schema, then in PUBLIC (the host's dictionary and functions).
 */
public class HostConnection implements InvocationHandler {

    private static final Pattern PACKAGE_VAR = Pattern.compile(
            "\\s*declare\\s+begin\\s+(\\w+)\\.(\\w+)\\s*:=\\s*\\?\\s*;\\s*end\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ROWID = Pattern.compile("\\browid\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOB_SELECT = Pattern.compile(
            "\\s*select\\s+([\\w.$#\"]+)\\s+from\\s+([\\w.$#\"]+)\\s+where\\s+(.+?)(\\s+for\\s+update)?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** H2 error code to the Oracle error number the code checks. */
    private static final Map<Integer, Integer> ORACLE_CODES = Map.of(
            42102, 942, 42103, 942, 42104, 942, 90079, 942, // ORA-00942 table or view does not exist
            42122, 904,                                     // ORA-00904 invalid identifier
            23505, 1,                                       // ORA-00001 unique constraint violated
            90036, 2289);                                   // ORA-02289 sequence does not exist

    private final Connection real;
    private OracleConnection proxy;

    private HostConnection(Connection real) {
        this.real = real;
    }

    /** Wraps the connection and makes the user's schema its current one, PUBLIC searched next. */
    public static OracleConnection wrap(Connection real) throws SQLException {
        String user = real.getMetaData().getUserName();
        real.setSchema(user);
        try (Statement st = real.createStatement()) {
            st.execute("SET SCHEMA_SEARCH_PATH \"" + user + "\", PUBLIC");
        }
        HostConnection handler = new HostConnection(real);
        handler.proxy = (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, handler);
        return handler.proxy;
    }

    /** The SQL text as H2 runs it. */
    public static String rewrite(String sql) {
        Matcher m = PACKAGE_VAR.matcher(sql);
        if (m.matches()) {
            return "SET @" + m.group(1).toUpperCase() + "_" + m.group(2).toUpperCase() + " = ?";
        }
        // even pieces are outside string literals
        String[] pieces = sql.split("'", -1);
        for (int i = 0; i < pieces.length; i += 2) {
            pieces[i] = ROWID.matcher(pieces[i]).replaceAll("_ROWID_");
        }
        return String.join("'", pieces);
    }

    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == OracleConnection.class) {
            return null;
        }
        if (method.getName().equals("equals")) {
            return p == args[0];
        }
        if (method.getName().equals("hashCode")) {
            return System.identityHashCode(p);
        }
        String sql = null;
        if (method.getName().startsWith("prepare")) {
            sql = (String) args[0];
            args[0] = rewrite(sql);
        }
        Object result = call(method, real, args);
        if (method.getReturnType().getSimpleName().endsWith("Statement")) {
            return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                    new Class<?>[] {method.getReturnType()}, new StatementHandler(result, sql));
        }
        return result;
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            Integer code = cause instanceof SQLException
                    ? ORACLE_CODES.get(((SQLException) cause).getErrorCode()) : null;
            if (code != null) {
                throw new SQLException(cause.getMessage(), ((SQLException) cause).getSQLState(), code, cause);
            }
            throw cause;
        }
    }

    /**
     * Binds a value; a stand-in LOB by its content (a CLOB as a character stream, since H2 in
     * Oracle mode takes an empty string for NULL).
     */
    private static void bind(PreparedStatement ps, int index, Object value) throws Exception {
        if (value instanceof CLOB) {
            CLOB clob = (CLOB) value;
            ps.setClob(index, new StringReader(clob.getSubString(1, (int) clob.length())));
        } else if (value instanceof BLOB) {
            BLOB blob = (BLOB) value;
            ps.setBytes(index, blob.getBytes(1, (int) blob.length()));
        } else {
            ps.setObject(index, value);
        }
    }

    /** Statement of the host connection: keeps its SQL text and bind values. */
    private class StatementHandler implements InvocationHandler {
        private final Object real;
        private String sql;
        private final Map<Integer, Object> binds = new TreeMap<>();

        StatementHandler(Object real, String sql) {
            this.real = real;
            this.sql = sql;
        }

        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("equals")) {
                return p == args[0];
            }
            if (name.equals("hashCode")) {
                return System.identityHashCode(p);
            }
            if (name.equals("clearParameters")) {
                binds.clear();
            }
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                binds.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
                if (args[1] instanceof CLOB || args[1] instanceof BLOB) {
                    bind((PreparedStatement) real, (Integer) args[0], args[1]);
                    return null;
                }
            }
            if ((name.startsWith("execute") || name.equals("addBatch")) && args != null && args[0] instanceof String) {
                sql = (String) args[0];
                args[0] = rewrite(sql);
            }
            Object result = call(method, real, args);
            if (result instanceof ResultSet) {
                return Proxy.newProxyInstance(OracleResultSet.class.getClassLoader(),
                        new Class<?>[] {OracleResultSet.class},
                        new ResultSetHandler((ResultSet) result, sql, new TreeMap<>(binds)));
            }
            return result;
        }
    }

    /** Result set of the host connection: LOB values come out as the stand-in CLOB/BLOB. */
    private class ResultSetHandler implements InvocationHandler {
        private final ResultSet real;
        private final String sql;
        private final Map<Integer, Object> binds;

        ResultSetHandler(ResultSet real, String sql, Map<Integer, Object> binds) {
            this.real = real;
            this.sql = sql;
            this.binds = binds;
        }

        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("equals")) {
                return p == args[0];
            }
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(p);
            }
            Object result = call(method, real, args);
            if (result instanceof Clob && !(result instanceof CLOB)) {
                Clob clob = (Clob) result;
                CLOB lob = new CLOB(clob.getSubString(1, (int) clob.length()));
                lob.setWriteBack(writeBack(lob));
                return lob;
            }
            if (result instanceof Blob && !(result instanceof BLOB)) {
                Blob blob = (Blob) result;
                BLOB lob = new BLOB(blob.getBytes(1, (int) blob.length()));
                lob.setWriteBack(writeBack(lob));
                return lob;
            }
            return result;
        }

        /** The action storing a LOB's content into its row, or null if the query names no row. */
        private Callable<?> writeBack(Object lob) {
            Matcher m = sql == null ? null : LOB_SELECT.matcher(sql);
            if (m == null || !m.matches()) {
                return null;
            }
            String update = rewrite("update " + m.group(2) + " set " + m.group(1) + " = ? where " + m.group(3));
            return () -> {
                try (PreparedStatement ps = HostConnection.this.real.prepareStatement(update)) {
                    bind(ps, 1, lob);
                    for (Map.Entry<Integer, Object> b : binds.entrySet()) {
                        bind(ps, b.getKey() + 1, b.getValue());
                    }
                    return ps.executeUpdate();
                }
            };
        }
    }
}
