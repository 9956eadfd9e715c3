package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.batch.BatchInfo;

/**
 * Client of the JChem HTTP service. A call sends data to an operator class of the service and
 * returns the reply without its status byte.
 */
public interface JChemServerClient {

    /**
     * @param nrRequestedBytes how many bytes of the reply to read now; readMore gives the rest
     */
    byte[] call(String operatorClass, byte[] inputParams, int nrRequestedBytes) throws Exception;

    /**
     * Batch call: the rows of the batch's select are streamed after the data.
     */
    byte[] call(String operatorClass, byte[] data, BatchInfo batchInfo) throws Exception;

    /**
     * Reads the next bytes of the reply to the last call.
     */
    byte[] readMore(int nrRequestedBytes) throws Exception;

    /**
     * Closes the reply of the last call.
     */
    void cleanup();
}
