// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package sqlj.runtime;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Runtime of the stored procedures: gives the default connection, the one the host's database
 * calls run in. Its URL is the system property jcart.db.url (user jcart.db.user, default "sa";
 * password jcart.db.password, default ""). With no URL set there is no default connection.
 */
public class RuntimeContext {

    private static final RuntimeContext runtime = new RuntimeContext();

    private Connection real;
    private Connection conn;

    public static RuntimeContext getRuntime() {
        return runtime;
    }

    /**
     * The one shared connection, opened on first use with autocommit off (a call runs inside
     * the caller's transaction), wrapped as an OracleConnection; null when jcart.db.url is unset.
     */
    public synchronized Connection getDefaultConnection() {
        String url = System.getProperty("jcart.db.url");
        if (url == null) {
            return null;
        }
        try {
            if (real == null || real.isClosed()) {
                real = DriverManager.getConnection(url,
                        System.getProperty("jcart.db.user", "sa"),
                        System.getProperty("jcart.db.password", ""));
                real.setAutoCommit(false);
                conn = HostConnection.wrap(real);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open " + url + ": " + e.getMessage(), e);
        }
    }
}
