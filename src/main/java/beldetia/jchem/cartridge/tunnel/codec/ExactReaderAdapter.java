/*
 * Reads a requested number of bytes from a stream that can be swapped in later, looping over reads
 * of bounded size and collecting them into one array. If the stream ends first, the shorter array
 * read so far is returned instead of an error.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExactReaderAdapter implements ExactByteCountReader {
    private static final int READ_BUFFER_SIZE = 8192;
    private InputStream inputStream;

    public ExactReaderAdapter(InputStream inputStream) {
        this.inputStream = inputStream;

    }


    public byte[] readExact(int nrBytesRequested) throws IOException {
        if (nrBytesRequested < 0) {
            throw new IOException("Invalid byte count: " + nrBytesRequested);
        }
        // The read buffer is capped at 8192 bytes, so a request for 20000 bytes takes at least
        // three reads; a request for zero bytes skips the loop and returns an empty array.
        int bufferSize = Math.min(nrBytesRequested, READ_BUFFER_SIZE);
        ByteArrayOutputStream result = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];
        int totalReadCount = 0;

        while (totalReadCount < nrBytesRequested) {
            int remainingCount = nrBytesRequested - totalReadCount;
            int readCount = inputStream.read(buffer, 0, Math.min(buffer.length, remainingCount));
            if (readCount == -1) {
                //ugyhogy amikor kiolvasok masmennyit mint amiert jottem akkor tenyleg annyit adjak vissza.
                break;
            }
            result.write(buffer, 0, readCount);
            totalReadCount += readCount;
        }

        return result.toByteArray();

    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
