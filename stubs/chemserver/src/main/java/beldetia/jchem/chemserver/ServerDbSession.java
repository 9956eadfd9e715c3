// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.DbSessionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The chemistry server's database session: its own connection (autocommit on), no statement
 * cache, so that the server can use the cartridge's JcMetaDataFunctions. The static methods run
 * one statement with its binds on a session.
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

    /** Runs an update statement; the update count. */
    public static int exec(DbSession session, String sql, Object[] binds) throws SQLException {
        PreparedStatement ps = session.prepareStatement(sql);
        try {
            bind(ps, binds);
            return ps.executeUpdate();
        } finally {
            session.close(null, ps);
        }
    }

    /** The rows of a query, every value as text (LOBs and bytes decoded), null for NULL. */
    public static List rows(DbSession session, String sql, Object[] binds) throws SQLException {
        PreparedStatement ps = session.prepareStatement(sql);
        try {
            bind(ps, binds);
            ResultSet rs = ps.executeQuery();
            int count = rs.getMetaData().getColumnCount();
            List rows = new ArrayList();
            while (rs.next()) {
                String[] row = new String[count];
                for (int i = 0; i < count; i++) {
                    row[i] = JFunctions.decodeDbString(JFunctions.readBytes(rs, i + 1));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            session.close(null, ps);
        }
    }

    /** The first value of the query's first row, or null. */
    public static String queryOne(DbSession session, String sql, Object[] binds)
            throws SQLException {
        List rows = rows(session, sql, binds);
        return rows.isEmpty() ? null : ((String[]) rows.get(0))[0];
    }

    private static void bind(PreparedStatement ps, Object[] binds) throws SQLException {
        for (int i = 0; i < binds.length; i++) {
            ps.setObject(i + 1, binds[i]);
        }
    }
}
