// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import beldetia.jchem.cartridge.dbsession.DbSessionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The chemistry server's database session: its own connection (autocommit on), no statement
 * cache, so that the server can use the cartridge's JcMetaDataFunctions.
 */
public class ServerDbSession extends DbSessionBase {

    private final Connection conn;

    public ServerDbSession(Connection conn) {
        this.conn = conn;
    }

    public Connection getConnection() {
        return conn;
    }

    public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException {
        return conn.prepareStatement(stmt);
    }

    /** Nothing to drop: statements are not cached. */
    public void invalidate(String stmt) {
    }

    public String getJcId() throws SQLException {
        return getId();
    }

    public void close() throws SQLException {
        conn.close();
    }
}
