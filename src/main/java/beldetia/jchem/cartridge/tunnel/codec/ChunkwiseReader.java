package beldetia.jchem.cartridge.tunnel.codec;

import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * Reader wrapper for byte arrays which are (to be) marked by markers specifying the number of bytes in
 * the next chunk. This way blocking IO can be used to read whole messages.
 * Markers are 4 byte ints; the value -1 signals
 * a failure situation: valueof(first 4 bytes of next) == -1 will always be an error message, no matter what
 * is declared after the first four bytes.
 */

public class ChunkwiseReader implements ExactByteCountReader {


    private static final JCartLogger logger = JCartLogger.getLogger(ChunkwiseReader.class);
    private static final int CTRLSTR_SIZE = 4;
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream(100 * 1024);
    private InputStream in;
    private byte[] tmpBuffer = new byte[4000 * 1024];
    private long lastReadTime;


    public ChunkwiseReader(InputStream in) {
        if (logger.isDebugEnabled()) {
            logger.debug("constructor called");
        }
        this.in = in;
    }

    /**
     * Beolvas egy chunkot, majd ellenorzi, hogy utana az uzenet vege jelzes kovetkezik.
     *
     * @return a beolvasott chunk bajtjai
     * @throws IOException ha valami IO gaz van, vagy nincs uzenet vege jelzes
     */
    public byte[] readMessage() throws IOException {
        byte[] msg = read();
        readVerifyMessageEnd();
        return msg;
    }

    /**
     * Reads the next chunk. A -1 size marker means that the remote side sent an error message,
     * which is thrown as a remote exception.
     * @return the next chunk, or null if the chunk size was 0 (end marker)
     * @throws java.rmi.RemoteException if -1 was encoded into the header of the next message
     */
    public byte[] read() throws IOException {
        int nextChunkSize = getNextChunkSize();
        if (nextChunkSize == -1) {
            int errMessageLength = getNextChunkSize();
            if (errMessageLength < 0) {
                throw new IOException("Invalid error message length: " + errMessageLength);
            }
            readExact(errMessageLength);
            String errMessage = new String(rxBuffer.toByteArray(), "UTF-16");
            throw new RemoteException(errMessage);
        }
        if (nextChunkSize < 0) {
            throw new IOException("Invalid chunk size: " + nextChunkSize);
        }

        rxBuffer.reset();
        if (nextChunkSize == 0) {
            lastReadTime = System.currentTimeMillis();
            return null;
        }
        readExact(nextChunkSize);
        return rxBuffer.toByteArray();
    }


    public void readVerifyMessageEnd() throws IOException {
        byte[] buffer = read();
        if (buffer != null) {
            throw new IOException("No end marker found");
        } else {
            lastReadTime = System.currentTimeMillis();
        }
    }


    public void fastForwardToResponseEnd() throws IOException {
        while (read() != null);
    }


    private int getNextChunkSize() throws IOException {
        readExact(CTRLSTR_SIZE);
        return decodeInt(rxBuffer.toByteArray());
    }

    /**
     * Pontosan a megadott szamu bajtot olvassa be.
     *
     * @param byteCount a bajtok szama amiket be kell olvasni
     * @return a beolvasott bajtok
     * @throws IOException {@link TransportStreamClosedException} ha a stream bezarult
     */
    public byte[] readExact(int byteCount) throws IOException {
        readExact0(byteCount);
        return rxBuffer.toByteArray();
    }


    private void readExact0(int byteCount) throws IOException {
        rxBuffer.reset();
        while (rxBuffer.size() < byteCount) {
            int toBuffer = Math.min(tmpBuffer.length, byteCount - rxBuffer.size());
            //read negative csak akkor ha bezar a streem
            //0 a vissza teres ha ures volt

            int count = in.read(tmpBuffer, 0, toBuffer);

            if (logger.isDebugEnabled()) {
                logger.debug("read count=" + count);
            }

            if (count == 0) {
                //IDLE;
            } else {
                if (count == -1) {
                    throw new TransportStreamClosedException();
                } else {
                    rxBuffer.write(tmpBuffer, 0, count);
                }
            }
        }
    }


    private int decodeInt(byte[] bytes) {
        int part = 0;
        int multiplier = 1;
        // multiplier --> 2^0, 2^8, 2^16, 2^24 (big-endian, the first byte keeps its sign)
        for (int j = 3; j >= 0; j--) {
            byte b = bytes[j];

            int unsignedByte;
            if (b < 0 && j > 0) {
                unsignedByte = 256 + b; // pozitivvá konvertálni
            } else {
                unsignedByte = b;       // ha már pozitív, akkor nem
            }
            part += unsignedByte * multiplier;
            multiplier *= 256;
        }
        return part;
    }


    public void cleanup() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * returns the system time of the last READ action
     *
     * @return the time of the last completed read in milliseconds
     */
    public long getLastReadTime() {
        return lastReadTime;
    }

}
