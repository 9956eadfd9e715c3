/*
 * Sends a request to a JChem service endpoint over a URL connection and reads the reply
 * synchronously, optionally streaming database rows to it in batches. With a batch, rows from the
 * batch's select statement become text entries appended to the request buffer. Whenever that
 * buffer grows past the batch's outgoing limit, the request is sent, its reply is handed to the
 * batch, and a new request with the same header and data is opened. The final reply is kept in a
 * field so readMore can keep reading from it, and cleanup releases it.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class BlockingClient extends JcsClientBase {

    private static JCartLogger logger = JCartLogger.getLogger(BlockingClient.class);
    
    /**
     * Holds the reader for the last completed call; readMore and cleanup both go through it, so
     * readMore must follow a callService.
     */
    private ResponseReader reader; 

    /**
     * Encodes data as US-ASCII and sends it with no batch, asking for the whole reply
     * (Integer.MAX_VALUE). It decodes the reply with the platform default charset.
     */
    public String callService(String url, String operatorClass, String data) throws Exception {
        byte[] result = callService(url, operatorClass, data.getBytes("US-ASCII"), null, Integer.MAX_VALUE);
        return new String(result);
    }

    /**
     * nrRequestedBytes limits how much of the final reply is read now; readMore can fetch the rest
     * afterwards.
     */
    protected byte[] callService(String jcStreamsUrl, String operatorClass, byte[] data, BatchInfo batchInfo, int nrRequestedBytes) throws Exception {
        ByteArrayOutputStream out = initCall(jcStreamsUrl, operatorClass, data);

        if (batchInfo != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("batchInfo is: " + batchInfo.getClass().getName());
            }
            // count is used only to report which row was being converted when the entry factory
            // throws NullPointerException.
            int count = 0;
            ResultSet rset = null;
            rset = batchInfo.getEntrySelectStatement().executeQuery();
            try {
                // Rejects a multi-column select for a getMolPropsBatch call before any row is
                // read.
                checkIfValid(operatorClass, data, rset);
                rset.setFetchSize(1000);
                while (rset.next()) {
                    count++;
                    String entry = null;
                    try {
                        entry = batchInfo.getEntryFactory().create(rset);
                    } catch (NullPointerException npe) {
                        beldetia.jchem.cartridge.JFunctions.trace("NullPointerException: count=" + count);
                        throw npe;
                    }
                    out.write(entry.getBytes("US-ASCII"));

                    // The size includes the header and data written by initCall. For example, with
                    // 100 bytes of header and data, 300-byte entries and a 1000-byte limit, the
                    // size is 1000 after the third entry, which does not exceed the limit, and
                    // 1300 after the fourth, which triggers a send.
                    if ( out.size() > batchInfo.getOutgoingBufferSize() ) {
                        out.flush();
                        out.close();
                        
                        InputStream in = getInputStream(urlConnection);
                        // This local reader shadows the field, so intermediate replies are not
                        // kept for readMore.
                        ResponseReader reader = new ResponseReader(in);

                        reader.read();
                        reader.processBatchReceiveBuffer(batchInfo);
                        
                        // initCall replaces urlConnection, so the final read after the loop gets
                        // the reply to the last, possibly partly filled, request.
                        out = initCall(jcStreamsUrl, operatorClass, data);
                    }

                }

            } finally {
                // Both closes run even if a row fails; their own errors are printed and dropped,
                // so any exception from the loop still propagates.
                try {
                    rset.close();
                } catch (Exception e) { e.printStackTrace(); }

                try {
                    out.flush();
                    out.close();
                } catch (Exception e) { e.printStackTrace(); }

            }
        } else {
            // Without a batch the request is just the header and data, and closing the stream
            // completes it before the reply is read.
            out.close();
        }

        reader = new ResponseReader(getInputStream(urlConnection));
        reader.read(nrRequestedBytes);

        // Adds a second profile point once the reply has arrived, matching the one initCall adds
        // for "cached" operator classes.
        if (JFunctions.isProfiling() && operatorClass.startsWith("cached")) {
            JFunctions.newProfilePoint();
        }

        // The final reply goes to the batch just as the intermediate ones did.
        reader.processBatchReceiveBuffer(batchInfo);

        return reader.getRxBuffer().toByteArray();
    }
    
    /**
     * Reads up to nrRequestedBytes more from the reply of the last callService and returns the
     * reader's receive buffer.
     */
    public byte[] readMore(int nrRequestedBytes) throws Exception {
        reader.read(nrRequestedBytes);
        return reader.getRxBuffer().toByteArray();
    }

    /**
     * Throws only when operatorClass is "misc", data starts with getMolPropsBatch and the select
     * returns more than one column; any other combination passes.
     */
    private static void checkIfValid(String operatorClass, byte[] data, ResultSet rset) throws Exception {
        if (operatorClass.equals("misc")) {
            String strData = new String(data, "US-ASCII");
            if (strData.startsWith("getMolPropsBatch")) {
                ResultSetMetaData rsmd = rset.getMetaData();
                if (rsmd.getColumnCount() > 1) {
                    throw new RuntimeException("The select statement defined at the first parameter of the insert_mol procedure should contain only the structure column.");
                }
            }
        }
    }

    public void cleanup() {
        if (reader != null) {
            reader.cleanup();
        }
    }
}
