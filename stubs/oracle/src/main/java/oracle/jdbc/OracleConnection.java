// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/** Connection with the Oracle-only switches the code sets (no-ops on the stand-in host). */
public interface OracleConnection extends Connection {

    void setImplicitCachingEnabled(boolean cache) throws SQLException;

    void setExplicitCachingEnabled(boolean cache) throws SQLException;

    void setCreateStatementAsRefCursor(boolean value) throws SQLException;
}
