package beldetia.jchem.cartridge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import beldetia.jchem.chemserver.ChemServer;

import sqlj.runtime.HostRunner;

/**
 * The database host for tests: a fresh H2 database (Oracle mode) under target/hostdb, made and
 * bootstrapped once per JVM, whose default connection the cartridge and these helpers share.
 */
public final class HostFixture {

    private static Connection conn;
    private static ChemServer chemServer;

    private HostFixture() {
    }

    /** Starts the host once (deleting an old database); returns the default connection. */
    public static synchronized Connection start() throws Exception {
        if (conn == null) {
            Path dir = Paths.get("target", "hostdb").toAbsolutePath();
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            System.setProperty("jcart.db.url", "jdbc:h2:" + dir.resolve("jcart") + ";MODE=Oracle");
            conn = HostRunner.open();
        }
        return conn;
    }

    /**
     * Starts the host and, once, the chemistry server in this JVM on free ports, and points the
     * cartridge's master properties rmi.server.1 and jchem.service.endPoint.url.1 at it.
     */
    public static synchronized Connection startWithChemServer() throws Exception {
        start();
        if (chemServer == null) {
            chemServer = ChemServer.start(System.getProperty("jcart.db.url"), "sa", "", 0, 0);
            JcMetaDataFunctions metaData = JcMetaDataFunctions.getJspInstance();
            String owner = queryOne("select jchem_core_pkg.get_cartowner_schema() from dual");
            metaData.setMasterProperty(owner, "rmi.server.1", "127.0.0.1:" + chemServer.getRmiPort());
            metaData.setMasterProperty(owner, "jchem.service.endPoint.url.1",
                    "http://127.0.0.1:" + chemServer.getHttpPort() + "/jchem");
            commit();
        }
        return conn;
    }

    /** Runs a host runner command, such as CREATE INDEX; returns its output, trimmed. */
    public static String run(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HostRunner.run(start(), command, new PrintStream(out, true));
        return out.toString().trim();
    }

    /**
     * Table T (id INT PRIMARY KEY, mol VARCHAR2(4000)) holding the rows given as "(1, 'CCO'), ...",
     * with domain index I on mol made by the host runner; returns the runner's output.
     */
    public static String indexedTable(String table, String rows, String index, String params)
            throws Exception {
        exec("CREATE TABLE " + table + " (id INT PRIMARY KEY, mol VARCHAR2(4000))");
        exec("INSERT INTO " + table + " VALUES " + rows);
        commit();
        return run("CREATE INDEX " + index + " ON " + table + "(mol) INDEXTYPE IS SA.JC_IDXTYPE"
                + (params == null ? "" : " PARAMETERS('" + params + "')"));
    }

    public static void exec(String sql) throws Exception {
        try (Statement st = start().createStatement()) {
            st.execute(sql);
        }
    }

    /** The rows of a query, columns joined by tabs. */
    public static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = start().createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                StringJoiner row = new StringJoiner("\t");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The first column of the first row. */
    public static String queryOne(String sql) throws Exception {
        return query(sql).get(0).split("\t")[0];
    }

    public static void commit() throws Exception {
        start().commit();
    }
}
