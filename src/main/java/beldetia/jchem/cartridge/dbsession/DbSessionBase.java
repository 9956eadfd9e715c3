package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DB access session for JDBC operations.
 */
public abstract class DbSessionBase implements DbSession {
    /**
     * Lazily filled values. Each is queried at most once per session object and then reused.
     */
    private String id;
    private String realUser;
    private String cartOwnerSchema;
    private UserInfo userInfo;

    /** user name on whose priviledges we operate */
    public String getRealUser() throws SQLException {
        if (realUser == null) {
            // init runtime variable
            String sql = "select user from dual";
            ResultSet rs = null;
            PreparedStatement ps = prepareStatement(sql);
            try {
                rs = ps.executeQuery();
                // A single-row query on dual, so the result of next() is not checked.
                rs.next();
                realUser = rs.getString(1);
            } finally {
                close(rs, ps);
            }
        }

        return realUser;
    }

    /**
     * Only the statement is closed. Under JDBC that also closes its current result set. A null
     * statement is a no-op.
     */
    public void close(ResultSet rs, PreparedStatement ps)
      throws SQLException {
    	if (ps == null) {
    		return;
    	}
        ps.close();
    }

    /** ID for distinctive session identification */
    public String getId() throws SQLException {
        if (id == null) {
            String sql = "SELECT userenv('SESSIONID') FROM dual";
            PreparedStatement ps = prepareStatement(sql);
            try {
                ResultSet rs = ps.executeQuery();
                rs.next();
                id = rs.getString(1);
            } finally {
                ps.close(); ps = null;
            }
        }
        return id;
    }

    /** 
     * Returns schema name of cartridge owner if defined,
     * refuses to recompute
     */
    public String getCartOwnerSchema() throws SQLException {
        // The value is cached only on success. A failed query leaves the field null, so the next
        // call queries again.
        if (cartOwnerSchema == null) {
            String sql = "select jchem_core_pkg.get_cartowner_schema() from dual";
            try {
                PreparedStatement ps = prepareStatement(sql);
                ResultSet rs = ps.executeQuery();
                rs.next(); 
                cartOwnerSchema = rs.getString(1);
                ps.close(); ps = null;
            } catch (SQLException sqlException) {
                // console copy
                System.err.println("Failing sql: " + sql);
                // On failure, the user, role grants and synonyms for JCHEM_CORE_PKG are printed to
                // stderr before the exception is rethrown.
                JavaStoredProcSession.printRoleAttributes(getConnection());
                throw sqlException;
            }
        }
        return cartOwnerSchema;
    } // end of getCartOwnerSchema()

    /**
     * Subclasses must override this, because the default statement and metadata methods all go
     * through it.
     */
    public Connection getConnection() {
        throw new UnsupportedOperationException();
    }

    /** do not call close on the statement */
    public PreparedStatement prepareStatement(String stmt)
      throws SQLException {
        return getConnection().prepareStatement(stmt);
    }

    public PreparedStatement prepareStatementNoCache(String stmt)
      throws SQLException {
        throw new UnsupportedOperationException();
    }

    public void invalidate(String stmt) {
        throw new UnsupportedOperationException();
    }

    /** ID for tracing by JChem */
    public String getJcId() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the userid the session is connected with.
     * Normally returns the return value of the DatabaseMetaData.getUserName
     * call.
     */
    public String getImpersonatedUser() throws SQLException {
        return getConnection().getMetaData().getUserName();
    }

    public abstract void close() throws SQLException;

    /**
     * Holds one session per thread. Setting null makes getCurrent fall back to the singleton.
     */
    private static final ThreadLocal threadSession = new ThreadLocal();

    /**
     * Call with null parameter to indicate to use the default
     * one.
     */
    public static void setCurrent(DbSession dbSession) {
        threadSession.set(dbSession);
    }

    /**
     * Never returns null, returns a default
     * thread session if not set.
     */
    public static DbSession getCurrent() {
        DbSession ret = (DbSession) threadSession.get();
        if (ret == null) {
            ret = JavaStoredProcSession.instance();
        }
        return ret;
    }

    public UserInfo getUserInfo() throws SQLException {
        if (userInfo == null) {
            // The default is not stored, so a new UserInfo is built on every call until
            // setUserInfo is used.
            return new UserInfo(getRealUser(), null);
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

} // end of DbSession
