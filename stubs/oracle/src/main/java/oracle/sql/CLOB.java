// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Character LOB held in memory. One read from a table row is written back into that row when a
 * writer is closed, on setString and on truncate.
 */
public class CLOB extends Lob implements Clob {

    private final StringBuilder text;

    public CLOB(String text) {
        this.text = new StringBuilder(text);
    }

    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new CLOB("");
    }

    public static void freeTemporary(CLOB temp) throws SQLException {
        temp.free();
    }

    public Writer getCharacterOutputStream() throws SQLException {
        return setCharacterStream(1);
    }

    /** Writes from the given 1-based position; a position below 1 is refused, as by the host. */
    public Writer getCharacterOutputStream(long pos) throws SQLException {
        if (pos < 1) {
            throw new SQLException("ORA-17068: Invalid argument(s) in call");
        }
        return setCharacterStream(pos);
    }

    public long length() throws SQLException {
        return text.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        return text.substring((int) pos - 1, (int) Math.min(pos - 1 + length, text.length()));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text.toString());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String searchstr, long start) throws SQLException {
        int i = text.indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        text.replace((int) pos - 1, (int) Math.min(pos - 1 + str.length(), text.length()), str);
        changed();
        return str.length();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return setString(pos, str.substring(offset, offset + len));
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                try {
                    setString(pos, toString(StandardCharsets.US_ASCII));
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    /** The writer overwrites from pos as it goes; closing it stores the content. */
    public Writer setCharacterStream(long pos) throws SQLException {
        return new Writer() {
            int at = (int) pos - 1;

            public void write(char[] cbuf, int off, int len) {
                text.replace(at, Math.min(at + len, text.length()), new String(cbuf, off, len));
                at += len;
            }

            public void flush() {
            }

            public void close() throws IOException {
                streamClosed();
            }
        };
    }

    public void truncate(long len) throws SQLException {
        text.setLength((int) len);
        changed();
    }

    public void free() throws SQLException {
        text.setLength(0);
    }
}
