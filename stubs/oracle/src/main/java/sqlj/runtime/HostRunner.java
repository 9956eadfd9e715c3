// Stand-in for the Oracle database host: the host's part of running the cartridge (its call
// specs, its domain-index DDL), since no Oracle server can be had here.
package sqlj.runtime;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.h2.tools.RunScript;

/**
 * The host runner: opens the database named by the system property jcart.db.url (bootstrapping a
 * new one), then runs commands, one per argument, or with no arguments one per line of standard
 * input:
 * <ul>
 * <li>{@code call Class.method arg...} calls a public static method of the cartridge as a call
 *     spec would (or a method of the session's object of the class, such as
 *     JcMetaDataFunctions.getJspInstance()). The class is a simple name found in beldetia.jchem.cartridge or a subpackage, or
 *     a qualified name. Arguments are separated by blanks; 'quoted text' may hold blanks, '' for a
 *     quote and \n for a line break; NULL and '' are null (as in Oracle). Text becomes the
 *     parameter's type: String, int, long, double (or boxed), CLOB or BLOB; a String[], CLOB[] or
 *     BLOB[] parameter is an OUT parameter whose argument is a placeholder such as ?. The overload
 *     is chosen by the number of arguments and which converts (fewest LOBs made). The result is
 *     printed: LOBs as text, arrays one element a line, result sets one row a line, NULL for null,
 *     then each OUT value as out[0]=value.</li>
 * <li>{@code sql statement} runs the statement; a query prints its rows, tab-separated.</li>
 * <li>{@code CREATE INDEX i ON t(c) INDEXTYPE IS owner.JC_IDXTYPE [PARAMETERS('...')]} records the
 *     domain index and calls the cartridge's ODCI entry point Indexing.indexCreate; when that
 *     fails the index stays, marked FAILED. {@code DROP INDEX i} of a domain index calls
 *     Indexing.indexDrop, then forgets the index. Both also work after "sql".</li>
 * </ul>
 * Each command ends the database call (the end-of-call callbacks run) and is committed, or rolled
 * back when it fails. A failure prints "ERROR: message"; the exit code is 1 if any command failed.
 */
public class HostRunner {

    private static final String CARTRIDGE = "beldetia.jchem.cartridge";
    private static final Pattern CREATE_INDEX = Pattern.compile(
            "\\s*create\\s+index\\s+([\\w$#.\"]+)\\s+on\\s+([\\w$#.\"]+)\\s*\\(\\s*([\\w$#\"]+)\\s*\\)"
            + "\\s+indextype\\s+is\\s+(?:([\\w$#\"]+)\\s*\\.\\s*)?jc_idxtype"
            + "(?:\\s+parameters\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\))?\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DROP_INDEX = Pattern.compile(
            "\\s*drop\\s+index\\s+([\\w$#.\"]+)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOKEN = Pattern.compile("'((?:[^']|'')*)'|(\\S+)");

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.in, System.out));
    }

    /** Runs main's commands; returns the exit code. */
    public static int run(String[] args, InputStream in, PrintStream out) throws Exception {
        Connection conn = open();
        Iterator<String> commands = args.length > 0 ? Arrays.asList(args).iterator()
                : new BufferedReader(new InputStreamReader(in)).lines()
                        .filter(line -> !line.isBlank()).iterator();
        boolean ok = true;
        while (commands.hasNext()) {
            ok &= run(conn, commands.next(), out);
        }
        return ok ? 0 : 1;
    }

    /** Bootstraps the database of jcart.db.url if it is new; returns the default connection. */
    public static Connection open() throws Exception {
        String url = System.getProperty("jcart.db.url");
        if (url == null) {
            throw new IllegalStateException("No database: set the system property jcart.db.url");
        }
        try (Connection raw = DriverManager.getConnection(url,
                System.getProperty("jcart.db.user", "sa"), System.getProperty("jcart.db.password", ""))) {
            bootstrap(raw);
            return RuntimeContext.getRuntime().getDefaultConnection();
        }
    }

    /**
     * On a database without the host's objects: creates the user's schema, runs the host's
     * bootstrap (sqlj/runtime/host_bootstrap.sql), then the cartridge owner's objects
     * (jchem_core_pkg.sql) in the user's schema, so the user is the cartridge owner.
     */
    public static void bootstrap(Connection conn) throws Exception {
        try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "DOMAIN_INDEXES", null)) {
            if (rs.next()) {
                return;
            }
        }
        String user = conn.getMetaData().getUserName();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
        }
        runScript(conn, "/sqlj/runtime/host_bootstrap.sql");
        conn.setSchema(user);
        runScript(conn, "/jchem_core_pkg.sql");
    }

    private static void runScript(Connection conn, String resource) throws Exception {
        try (Reader reader = new InputStreamReader(HostRunner.class.getResourceAsStream(resource),
                StandardCharsets.UTF_8)) {
            RunScript.execute(conn, reader);
        }
    }

    /** Runs one command; false if it failed. */
    public static boolean run(Connection conn, String command, PrintStream out) throws SQLException {
        try {
            String[] words = command.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equalsIgnoreCase("call")) {
                call(rest, out);
            } else if (words[0].equalsIgnoreCase("sql")) {
                sql(conn, rest, out);
            } else if (CREATE_INDEX.matcher(command).matches() || DROP_INDEX.matcher(command).matches()) {
                sql(conn, command, out);
            } else {
                throw new IllegalArgumentException("Unknown command: " + command);
            }
            conn.commit();
            return true;
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            out.println("ERROR: " + (cause.getMessage() != null ? cause.getMessage() : cause));
            conn.rollback();
            return false;
        } finally {
            EndOfCallRegistry.endOfCall();
        }
    }

    private static void call(String text, PrintStream out) throws Exception {
        List<String> args = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            if (m.group(1) != null) {
                String arg = m.group(1).replace("''", "'").replace("\\n", "\n");
                args.add(arg.isEmpty() ? null : arg);
            } else {
                args.add(m.group(2).equalsIgnoreCase("NULL") ? null : m.group(2));
            }
        }
        if (args.isEmpty() || args.get(0) == null || args.get(0).lastIndexOf('.') < 0) {
            throw new IllegalArgumentException("Usage: call Class.method arg...");
        }
        String target = args.remove(0);
        Class<?> cls = findClass(target.substring(0, target.lastIndexOf('.')));
        String name = target.substring(target.lastIndexOf('.') + 1);
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::toString));
        Method best = null;
        Object[] bestValues = null;
        int bestLobs = Integer.MAX_VALUE;
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.size()
                    || !Modifier.isStatic(method.getModifiers()) && sessionInstance(cls) == null) {
                continue;
            }
            Object[] values = new Object[types.length];
            int lobs = 0;
            try {
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                    lobs += values[i] instanceof Clob || values[i] instanceof Blob ? 1 : 0;
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (lobs < bestLobs) {
                best = method;
                bestValues = values;
                bestLobs = lobs;
            }
        }
        if (best == null) {
            throw new NoSuchMethodException("No public " + cls.getName() + "." + name
                    + " takes these " + args.size() + " arguments");
        }
        Object result = best.invoke(
                Modifier.isStatic(best.getModifiers()) ? null : sessionInstance(cls), bestValues);
        if (best.getReturnType() != void.class) {
            print(result, out);
        }
        for (Object value : bestValues) {
            if (value != null && value.getClass().isArray()) {
                out.println("out[0]=" + text(Array.get(value, 0)));
            }
        }
    }

    /**
     * The session's object of a class that has one (a public static factory without arguments
     * returning the class, such as JcMetaDataFunctions.getJspInstance()), or null.
     */
    private static Object sessionInstance(Class<?> cls) throws Exception {
        for (Method method : cls.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                    && method.getReturnType() == cls) {
                return method.invoke(null);
            }
        }
        return null;
    }

    /** The argument as a value of the parameter type; IllegalArgumentException if it is none. */
    private static Object convert(String arg, Class<?> type) {
        if (type == String[].class || type == CLOB[].class || type == BLOB[].class) {
            return Array.newInstance(type.getComponentType(), 1);
        }
        if (arg == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("NULL for " + type);
            }
            return null;
        }
        if (type == String.class) {
            return arg;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(arg);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(arg);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(arg);
        }
        if (type == CLOB.class) {
            return new CLOB(arg);
        }
        if (type == BLOB.class) {
            return new BLOB(arg.getBytes());
        }
        throw new IllegalArgumentException("Text for " + type);
    }

    /** A qualified class name, or a simple one in the cartridge's packages. */
    private static Class<?> findClass(String name) throws Exception {
        if (name.indexOf('.') >= 0) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                return Class.forName(CARTRIDGE + "." + name);
            }
        }
        String dir = CARTRIDGE.replace('.', '/');
        List<String> entries = new ArrayList<>();
        for (URL url : Collections.list(HostRunner.class.getClassLoader().getResources(dir))) {
            if (url.getProtocol().equals("jar")) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    entries.add(entry.getName());
                }
            } else {
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.forEach(p -> entries.add(dir + "/" + root.relativize(p).toString().replace('\\', '/')));
                }
            }
        }
        String found = null;
        for (String entry : entries) {
            if (entry.startsWith(dir + "/") && entry.endsWith("/" + name + ".class")
                    && (found == null || entry.length() < found.length())) {
                found = entry;
            }
        }
        if (found == null) {
            throw new ClassNotFoundException("No class " + name + " in " + CARTRIDGE + " or its subpackages");
        }
        return Class.forName(found.substring(0, found.length() - 6).replace('/', '.'));
    }

    private static void sql(Connection conn, String sql, PrintStream out) throws Exception {
        Matcher m = CREATE_INDEX.matcher(sql);
        if (m.matches()) {
            createIndex(conn, m);
            return;
        }
        m = DROP_INDEX.matcher(sql);
        if (m.matches() && dropIndex(conn, m.group(1))) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            if (st.execute(sql)) {
                print(st.getResultSet(), out);
            }
        }
    }

    private static void createIndex(Connection conn, Matcher m) throws Exception {
        String user = conn.getMetaData().getUserName();
        String[] idx = qualified(m.group(1), user);
        String[] tbl = qualified(m.group(2), user);
        String col = identifier(m.group(3));
        String itypOwner = m.group(4) == null ? user : identifier(m.group(4));
        String params = m.group(5) == null ? null : m.group(5).replace("''", "'");
        if (query(conn, "SELECT COUNT(*) FROM PUBLIC.ALL_TAB_COLS WHERE OWNER = ? AND TABLE_NAME = ?"
                + " AND COLUMN_NAME = ?", tbl[0], tbl[1], col).equals("0")) {
            throw new SQLException("No column " + tbl[0] + "." + tbl[1] + "." + col);
        }
        update(conn, "INSERT INTO PUBLIC.DOMAIN_INDEXES VALUES (?, ?, ?, ?, ?, ?, 'JC_IDXTYPE',"
                + " 'VALID', 'VALID', 'VALID')", idx[0], idx[1], tbl[0], tbl[1], col, itypOwner);
        conn.commit();
        try {
            Object error = callIndexing("indexCreate", idx[0], idx[1], null, tbl[0], tbl[1], null, col, params);
            if (error != null) {
                throw new SQLException((String) error);
            }
        } catch (Throwable e) {
            conn.rollback();
            update(conn, "UPDATE PUBLIC.DOMAIN_INDEXES SET DOMIDX_OPSTATUS = 'FAILED'"
                    + " WHERE OWNER = ? AND INDEX_NAME = ?", idx[0], idx[1]);
            conn.commit();
            throw e;
        }
    }

    /** Drops a domain index; false if the name is no domain index. */
    private static boolean dropIndex(Connection conn, String name) throws Exception {
        String[] idx = qualified(name, conn.getMetaData().getUserName());
        String table = query(conn, "SELECT TABLE_OWNER || '.' || TABLE_NAME FROM PUBLIC.DOMAIN_INDEXES"
                + " WHERE OWNER = ? AND INDEX_NAME = ?", idx[0], idx[1]);
        if (table == null) {
            return false;
        }
        String[] tbl = table.split("\\.", 2);
        callIndexing("indexDrop", idx[0], idx[1], null, tbl[0], tbl[1]);
        update(conn, "DELETE FROM PUBLIC.DOMAIN_INDEXES WHERE OWNER = ? AND INDEX_NAME = ?", idx[0], idx[1]);
        return true;
    }

    /** Calls an ODCI entry point of the cartridge; all its parameters are strings. */
    private static Object callIndexing(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        return Class.forName(CARTRIDGE + ".Indexing").getMethod(name, types).invoke(null, (Object[]) args);
    }

    /** {schema, name} of a name that may be qualified; names are upper case unless quoted. */
    private static String[] qualified(String name, String defaultSchema) {
        String[] parts = name.split("\\.", 2);
        return parts.length == 1 ? new String[] {defaultSchema, identifier(parts[0])}
                : new String[] {identifier(parts[0]), identifier(parts[1])};
    }

    private static String identifier(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    /** The first column of the first row, or null. */
    private static String query(Connection conn, String sql, String... binds) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setString(i + 1, binds[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void update(Connection conn, String sql, String... binds) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setString(i + 1, binds[i]);
            }
            ps.executeUpdate();
        }
    }

    private static void print(Object value, PrintStream out) throws SQLException {
        if (value instanceof java.sql.Array) {
            value = ((java.sql.Array) value).getArray();
        }
        if (value instanceof Object[]) {
            for (Object element : (Object[]) value) {
                out.println(text(element));
            }
        } else if (value instanceof ResultSet) {
            ResultSet rs = (ResultSet) value;
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringJoiner row = new StringJoiner("\t");
                for (int i = 1; i <= columns; i++) {
                    row.add(text(rs.getObject(i)));
                }
                out.println(row);
            }
        } else {
            out.println(text(value));
        }
    }

    /** A value as text: LOB contents, bytes decoded, NULL for null. */
    private static String text(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return new String(blob.getBytes(1, (int) blob.length()));
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value);
        }
        return value == null ? "NULL" : value.toString();
    }
}
