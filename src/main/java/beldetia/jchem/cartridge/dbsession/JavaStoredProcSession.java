/*
 * Provides the JDBC session used inside the database's Java stored procedure runtime: it wraps the
 * runtime's default connection and caches prepared statements keyed by their SQL text.
 * prepareStatement goes through cacheStatement, which either returns a cached statement after
 * refreshing its timestamp or, after evicting the least recently used entry once 100 are held,
 * prepares and records a new one. stmtMap and timeStampMap are filled and emptied together, so
 * removeLRU and invalidate rely on both holding the same keys. instance() lazily builds one shared
 * session whose constructor resolves the real user, turns off the driver's own statement caching
 * and builds jcId.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.RuntimeContext;

/**
 * Session implementation in Java Stored Procedures.
 * Maintains a cache of prepared statement. The
 * statements used by the cartridge are not closed by
 * close(ResultSet, PreparedStatement); invalidate(String)
 * and the LRU eviction close them.
 */
public class JavaStoredProcSession extends DbSessionBase {
    /**
     * Used only as the initial capacity of the two maps; the eviction threshold is the fixed 100
     * in cacheStatement.
     */
    public static final int DEFAULT_STMT_CACHE_SIZE = 200;
    public static final boolean debug = false;
    public static final boolean debugRoles = false;
    public static final int debugLevel = 1;

    /**
     * Created on the first instance() call and reused afterwards.
     */
    private static JavaStoredProcSession instance;

    /**
     * Session id and sequence value joined by an underscore, e.g. session id 4711 and sequence
     * value 12 give "4711_12".
     */
    private String jcId;
    /**
     * SQL text to its prepared statement; the statements stay open while cached.
     */
    private Map stmtMap;
    /**
     * SQL text to the time of last use in milliseconds, read by removeLRU to pick the eviction
     * victim.
     */
    private Map timeStampMap;
    private Connection conn;
    private String password;

    public JavaStoredProcSession(int cacheSize) {
        // Both maps must exist before getRealUser below, because that query goes through
        // prepareStatement and so through cacheStatement.
        stmtMap = new HashMap(cacheSize);
        timeStampMap = new HashMap(cacheSize);

        this.conn = RuntimeContext.getRuntime().getDefaultConnection();
        if (this.conn == null) {
            throw new IllegalArgumentException(
                "Oracle runtime returned null for default connection!!!!!!!!!!!!");
        }

        OracleConnection oconn = (OracleConnection) this.conn;

        // disable cache, handle it in this class
        String sql = null;
        PreparedStatement ps = null;
        try {
            // call getRealUser to set realUser field
            getRealUser();

            // With the driver's implicit and explicit caches off, stmtMap is the only statement
            // cache on this connection.
            oconn.setImplicitCachingEnabled(false);
            oconn.setExplicitCachingEnabled(false);

            // The sequence is qualified with the cartridge owner's schema so it resolves whatever
            // the current user is.
            sql = "SELECT " + getCartOwnerSchema()
                  + ".jchem_sessionid_sq.nextval FROM dual";
            ps = prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            rs.next();
            jcId = getId() + "_" + String.valueOf(rs.getInt(1));

        } catch (SQLException e) {
            e.printStackTrace();
            // sql is still null here if getRealUser or the caching calls failed, so the message
            // then shows null as the failing SQL.
            throw new RuntimeException(e.getMessage() + " [SQL failed: `" + sql + "`]");
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }

    public void close() {
        // do nothing
    }

    /**
     * Overrides the base version, which closes the statement, so callers using the close(rs, ps)
     * pattern leave cached statements open for reuse.
     */
    public void close(ResultSet rs, PreparedStatement ps)
    throws SQLException {
        // do not call close, manage cache in this class
    }

    /**
     * Diagnostic dump to standard error, called from getCartOwnerSchema when its query fails; for
     * the privilege and synonym queries only the first matching row is printed.
     */
    public static void printRoleAttributes(Connection conn) throws SQLException {
        String sql = "select user from dual";
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            System.err.println("user=" + rs.getString(1));
        } finally {
            stmt.close();
        }

        sql = "select role, owner, table_name, privilege from role_tab_privs where table_name = 'JCHEM_CORE_PKG'";
        stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next()) {
                System.err.println("No privilege on any JCHEM_CORE_PKG");
            } else {
                String role = rs.getString("role");
                String owner = rs.getString("owner");
                String tableName = rs.getString("table_name");
                String privilege = rs.getString("privilege");

                System.err.println("role=" + role
                                   + ", owner=" + owner
                                   + ", table_name=" + tableName
                                   + ", privilege=" + privilege);

            }
        } finally {
            stmt.close();
        }

        sql = "select owner, synonym_name, table_owner, table_name from all_synonyms where upper(synonym_name) = 'JCHEM_CORE_PKG'";
        stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next()) {
                System.err.println("No synonym for any JCHEM_CORE_PKG");
            } else {
                String owner = rs.getString("owner");
                String synName = rs.getString("synonym_name");
                String tableOwner = rs.getString("table_owner");
                String tableName = rs.getString("table_name");

                System.err.println("owner=" + owner
                                   + ", synonym_name=" + synName
                                   + ", table_owner=" + tableOwner
                                   + ", table_name=" + tableName);

            }
        } finally {
            stmt.close();
        }

    }


    public Connection getConnection() {
        return this.conn;
    }

    public PreparedStatement prepareStatement(String stmt)
    throws SQLException {
        return cacheStatement(stmt);
    }

    private PreparedStatement cacheStatement(String stmt)
    throws SQLException {
        PreparedStatement ps = (PreparedStatement) stmtMap.get(stmt);
        if (ps != null) {
            // in stmt cache, update ts
            timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
            return ps;
        }

        // not in cache, check cache size
        if (stmtMap.size() >= 100) {
            // cache full, find LRU and remove
            removeLRU();
        }

        // add into cache
        try {
            return newPreparedStatement(stmt);
        } catch (SQLException sqlE) {
            int errCode = sqlE.getErrorCode();
            // Oracle error 1000 means the session ran out of open cursors, so it is turned into a
            // hint about the open_cursors setting.
            if (errCode == 1000) {
                throw new RuntimeException("Please, set the values of the " 
                        + "initialization parameter 'open_cursors' to at " 
                        + "least 250.");
            } else {
                throw sqlE;
            }
        }
    } // end of cacheStatement()

    private  PreparedStatement newPreparedStatement(String stmt)
    throws SQLException {
        PreparedStatement ps = this.conn.prepareStatement(stmt);
        stmtMap.put(stmt, ps);
        timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
        return ps;
    }

    private void removeLRU()
    throws SQLException {
        // The start of Long.MAX_VALUE makes any entry win the first comparison; with an empty map
        // lruStmt stays empty and the lookup below fails.
        String lruStmt = "";
        long lruStmtTime = Long.MAX_VALUE;

        for (Iterator iterator = timeStampMap.keySet().iterator();
                iterator.hasNext();) {
            String stmt = (String) iterator.next();
            long time = ((Long) timeStampMap.get(stmt)).longValue();
            // Strict comparison keeps the first entry met on equal times, e.g. times 100, 50 and
            // 75 select the statement stamped 50.
            if (time < lruStmtTime) {
                lruStmtTime = time;
                lruStmt = stmt;
            }
        }

        // now remove  LRU prepared statement from the cache
        timeStampMap.remove(lruStmt);
        PreparedStatement ps =
            (PreparedStatement) stmtMap.remove(lruStmt);
        if (ps == null) {
            // Reached when the map is empty or the two maps hold different keys.
            throw new IllegalArgumentException("Statement not cached: " +
                                               lruStmt);
        }
        ps.close();

    } // end of removeLRU ()

    public PreparedStatement prepareStatementNoCache(String stmt)
    throws SQLException {
        // Not recorded in the cache, so the caller owns the statement and must close it.
        return this.conn.prepareStatement(stmt);
    }

    public void invalidate(String stmt) {
        this.timeStampMap.remove(stmt);
        PreparedStatement ps =
            (PreparedStatement) this.stmtMap.remove(stmt);
        try {
            // For SQL that is not cached ps is null; the resulting exception is caught and only
            // printed.
            ps.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public String getJcId() {
        return this.jcId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Returns a default singleton instance.
     */
    public static JavaStoredProcSession instance() {
        if (instance == null) {
            instance = new JavaStoredProcSession(DEFAULT_STMT_CACHE_SIZE);
        }
        return instance;
    }

} // end of class JavaStoredProcSession
