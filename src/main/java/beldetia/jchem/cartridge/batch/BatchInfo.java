package beldetia.jchem.cartridge.batch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Describes a batch call of the JChem service: the select whose rows are streamed into the
 * requests, how a row becomes an entry of the request, how large a request may grow before it is
 * sent, and what consumes the reply to each request.
 */
public class BatchInfo {

    /**
     * Makes the text of one request entry from the current row.
     */
    public interface EntryFactory {
        String create(ResultSet rs) throws Exception;
    }

    /**
     * Consumes the reply to one request.
     */
    public interface ResultProcessor {
        void process(byte[] data) throws Exception;
    }

    private PreparedStatement entrySelectStatement;
    private EntryFactory entryFactory;
    private int outgoingBufferSize;
    private ResultProcessor resultProcessor;

    /**
     * @param resultProcessor may be null: the replies are then returned to the caller
     */
    public BatchInfo(PreparedStatement entrySelectStatement, EntryFactory entryFactory,
                     int outgoingBufferSize, ResultProcessor resultProcessor) {
        this.entrySelectStatement = entrySelectStatement;
        this.entryFactory = entryFactory;
        this.outgoingBufferSize = outgoingBufferSize;
        this.resultProcessor = resultProcessor;
    }

    public PreparedStatement getEntrySelectStatement() {
        return entrySelectStatement;
    }

    public EntryFactory getEntryFactory() {
        return entryFactory;
    }

    /** Size in bytes over which a request is sent and a new one begun. */
    public int getOutgoingBufferSize() {
        return outgoingBufferSize;
    }

    public ResultProcessor getResultProcessor() {
        return resultProcessor;
    }
}
