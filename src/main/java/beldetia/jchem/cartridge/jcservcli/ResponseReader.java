package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the response stream sent back by JChemServer. The last received byte is
 * always held back, and the tail of the received data is kept to extract error messages.
 */
public class ResponseReader implements Debug {

	private static final JCartLogger logger =
		JCartLogger.getLogger(ResponseReader.class);
	
	/**
	 * Maximum length of an error message extracted from the received data.
	 */
	public static final int MAX_ERRMSG_LEN = 400;

    /**
     * Static, so every ResponseReader shares this one buffer. Each read(int) call starts by
     * resetting it, so take its data through getRxBuffer or processBatchReceiveBuffer before the
     * next read.
     */
    private static final ByteArrayOutputStream rxBuffer =
            new ByteArrayOutputStream( 102400); 
    
	private InputStream in;
	/**
	 * Stays false until the first non-empty chunk arrives. From then on, lastByte holds the newest
	 * received byte, which is never put into rxBuffer.
	 */
	private boolean lastByteValid = false;
	private byte lastByte;
    private byte[] tmpBuffer = new byte[4096000];

    // contains last MAX_ERRMSG_LEN read bytes
    // to extract exception info
    private ByteArrayOutputStream backupBuffer;

    public ResponseReader(InputStream in) {
        if (logger.isDebugEnabled()) {
            logger.debug("constructor called");
        }
        backupBuffer = new ByteArrayOutputStream( MAX_ERRMSG_LEN);
        this.in = in;
    } // of constructor


    /**
	 * see read(int nrRequestedBytes)
	 * @throws Exception
	 */
	public void read() throws Exception {
        // Integer.MAX_VALUE is never reached in practice, so this reads until the end of the
        // stream, at most tmpBuffer.length bytes per chunk.
        read( Integer.MAX_VALUE);
	}
    
    /**
     * Reads data into the internal buffer until the requested number of bytes
     * is available or the end of the stream is reached.
     * At the end of the stream the input is closed and a server error is checked for.
     * 
     * @param nrRequestedBytes - exact number of bytes
     * the client wants to read in this call
     *
     */
	public void read(int nrRequestedBytes) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("nrRequestedBytes=" + nrRequestedBytes);
        }

		if (nrRequestedBytes < 0) {
		    throw new IllegalArgumentException("nrRequestedBytes must be greater than or equal to 0");
		}
		
		rxBuffer.reset();

        // Set to null once the end of the stream has been seen; later calls then return with an
        // empty rxBuffer.
        if (in == null) {
            return;
        }

        // Example with 10 requested bytes. On the first call, 11 bytes are asked for: 10 go to
        // rxBuffer and 1 is held back. On a later call, 10 are asked for: the held byte goes in
        // first, then 9 new bytes, and the newest byte is held back again.
        while (rxBuffer.size() < nrRequestedBytes) {
            // all the bytes are requested but one at most should be kept
            int extraByte = lastByteValid ? 0 : 1;
            // The long arithmetic keeps Integer.MAX_VALUE + 1 from overflowing into a negative
            // length.
            int toBuffer = (int) Math.min(
                (long) tmpBuffer.length, (long) nrRequestedBytes - rxBuffer.size() + extraByte);

            int bytesRead = in.read(tmpBuffer, 0, toBuffer);
            
			if (logger.isDebugEnabled()) {
				logger.debug("read count=" + bytesRead);
			}
            
            if (bytesRead == 0) {
                continue; // theoreticaly this should not happen but let's be sure
            }
            
            if (bytesRead != -1) {
                // add lastByte to the buffer and cut last byte from the new buffer
                if (lastByteValid)
                    rxBuffer.write(lastByte);
                lastByteValid = true;

                // bytesRead is at least 1 here, so the length is never negative.
                rxBuffer.write(tmpBuffer, 0, bytesRead - 1);
                // the caller always sees one byte less but
                // should not change the number of calls
                lastByte = tmpBuffer[bytesRead - 1];


                // update backup buffer for exception extraction
                backupBytes(bytesRead);

            } // end of if block
            else {
                // Closing and clearing in before the check means a thrown server error still
                // leaves this reader at end of stream.
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                in = null;
                // The held-back byte is the response's final byte. A value of 0 ends normally, as
                // does a stream that sent nothing. Any other value turns the kept tail into a
                // server error.
                checkForException();
                break;
            } // end of else
        } // of while
	}

    // saves last MAX_ERRMSG_LEN read bytes
    // because an error may be found in last data block

    protected void backupBytes( int r) {
        // Example: 300 bytes kept and r = 250 gives fromNewLen 250 and fromOldLen 150. That is old
        // bytes 150..299 followed by the 250 new bytes, 400 bytes in all.
        byte[] oldBytes = backupBuffer.toByteArray();
        backupBuffer.reset();
        int fromNewLen = Math.min( r, MAX_ERRMSG_LEN);
        int fromOldLen = Math.min(
            oldBytes.length, MAX_ERRMSG_LEN - fromNewLen);
        if (fromOldLen > 0) {
            int oldStartIdx = oldBytes.length - fromOldLen;
            backupBuffer.write( oldBytes, oldStartIdx, fromOldLen);
        }
        backupBuffer.write( tmpBuffer, r - fromNewLen, fromNewLen);
    }


    /**
     * Does nothing without a batch or result processor. Otherwise it hands the current buffer to
     * the processor and empties it.
     */
    protected void processBatchReceiveBuffer(BatchInfo batchInfo) throws Exception {

        if( batchInfo == null || batchInfo.getResultProcessor() == null) {
            return;
        }

        // rxBuffer doesn't contain the held back last byte
        byte[] bytes = rxBuffer.toByteArray();
        batchInfo.getResultProcessor().process( bytes);
        rxBuffer.reset();
    }

    private void checkForException() throws Exception {
        if (lastByte == 0)
            return;

        byte[] msg = backupBuffer.toByteArray();
        int errMsgLength = Math.min( MAX_ERRMSG_LEN, msg.length);
        // Decoded with the platform default charset.
        String errorString = new String(
            msg, msg.length - errMsgLength, errMsgLength);

        if (errorString != null) {
            throw new Exception(
                    "The following exception has been thrown in JChemServer:\n" + errorString);
        }
    }

    protected ByteArrayOutputStream getRxBuffer() {
        if (logger.isDebugEnabled()) {
            logger.debug("returning rxBuffer containing " + rxBuffer.size());
        }
        return rxBuffer;
    }

	public void cleanup() {
		try {
			if (in != null)
				in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

} // of class ResponseReader
