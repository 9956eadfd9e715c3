// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Binary LOB held in memory. One read from a table row is written back into that row when an
 * output stream is closed, on close(), setBytes and truncate.
 */
public class BLOB extends Lob implements Blob {

    public static final int MODE_READWRITE = 1;

    private byte[] data;

    public BLOB(byte[] data) {
        this.data = data.clone();
    }

    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB(new byte[0]);
    }

    public static void freeTemporary(BLOB temp) throws SQLException {
        temp.free();
    }

    public void open(int mode) throws SQLException {
    }

    /** Ends the open/close bracket; the content is stored into its row. */
    public void close() throws SQLException {
        changed();
    }

    public OutputStream getBinaryOutputStream() throws SQLException {
        return setBinaryStream(1);
    }

    /** Overwrites from the 1-based position pos, growing the data as needed. */
    private void put(long pos, byte[] bytes, int offset, int len) {
        int at = (int) pos - 1;
        if (at + len > data.length) {
            data = Arrays.copyOf(data, at + len);
        }
        System.arraycopy(bytes, offset, data, at, len);
    }

    public long length() throws SQLException {
        return data.length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        return Arrays.copyOfRange(data, (int) pos - 1, (int) Math.min(pos - 1 + length, data.length));
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        for (int i = (int) start - 1; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        put(pos, bytes, offset, len);
        changed();
        return len;
    }

    /** The stream overwrites from pos as it goes; closing it stores the content. */
    public OutputStream setBinaryStream(long pos) throws SQLException {
        return new OutputStream() {
            long at = pos;

            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                put(at, b, off, len);
                at += len;
            }

            public void close() throws IOException {
                streamClosed();
            }
        };
    }

    public void truncate(long len) throws SQLException {
        data = Arrays.copyOf(data, (int) len);
        changed();
    }

    public void free() throws SQLException {
        data = new byte[0];
    }
}
