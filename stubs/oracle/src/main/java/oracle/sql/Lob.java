// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.sql;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * What CLOB and BLOB share: a LOB read from a table row carries a write-back action that stores
 * its content into that row whenever it changes.
 */
abstract class Lob {

    private Callable<?> writeBack;

    /** Sets the action that stores the content into the row this LOB was read from. */
    public void setWriteBack(Callable<?> writeBack) {
        this.writeBack = writeBack;
    }

    public int getBufferSize() throws SQLException {
        return 8192;
    }

    /** Stores the content into its row, if it was read from one. */
    void changed() throws SQLException {
        if (writeBack == null) {
            return;
        }
        try {
            writeBack.call();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /** changed() for the close() of a stream that wrote into the LOB. */
    void streamClosed() throws IOException {
        try {
            changed();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
