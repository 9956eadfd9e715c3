package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A database session: its connection, statement handling and the identity of its user.
 * Implemented by DbSessionBase.
 */
public interface DbSession {

    /** user name on whose privileges we operate */
    String getRealUser() throws SQLException;

    /** Releases a result set and statement got from this session. */
    void close(ResultSet rs, PreparedStatement ps) throws SQLException;

    /** ID for distinctive session identification */
    String getId() throws SQLException;

    /** Schema name of the cartridge owner. */
    String getCartOwnerSchema() throws SQLException;

    Connection getConnection();

    /** The statement may be cached by the session: release it with close(rs, ps). */
    PreparedStatement prepareStatement(String stmt) throws SQLException;

    /** The caller must close the statement. */
    PreparedStatement prepareStatementNoCache(String stmt) throws SQLException;

    /** Drops a cached statement, for example after an error. */
    void invalidate(String stmt);

    /** ID for tracing by JChem */
    String getJcId() throws SQLException;

    /** The user the session is connected as. */
    String getImpersonatedUser() throws SQLException;

    void close() throws SQLException;

    UserInfo getUserInfo() throws SQLException;

    void setUserInfo(UserInfo userInfo);
}
