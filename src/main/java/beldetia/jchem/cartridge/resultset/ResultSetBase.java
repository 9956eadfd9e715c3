package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

/**
 * Base of the result sets built on an array of ids. The subclass keeps the ids (filled through
 * createIdArray by the constructors) and turns the next ones into rowids in prepareExec;
 * idArrayIdx is the index of the first id not fetched yet.
 */
public abstract class ResultSetBase implements JCCartResultSet {

    /** Qualified name of the table the ids belong to. */
    protected String idxTblQName;
    /** True if that table is a JChem table, whose own ROWID is the rowid. */
    protected boolean isJChemTable;
    /** Index of the first id not fetched yet. */
    protected int idArrayIdx;

    /**
     * @param data the ids, packed as the subclass's createIdArray(byte[]) reads them
     */
    protected ResultSetBase(String idxTblQName, boolean isJChemTable, byte[] data) throws Exception {
        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        createIdArray(data);
    }

    protected ResultSetBase(String idxTblQName, boolean isJChemTable, int[] hits) throws Exception {
        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        createIdArray(hits);
    }

    protected abstract void createIdArray(byte[] data) throws Exception;

    protected abstract void createIdArray(int[] hits) throws Exception;

    /**
     * Returns the rowids of the count ids starting at idArrayIdx.
     */
    public abstract ResultSet prepareExec(int count) throws Exception;

    /**
     * Returns the next rowids, at most as many as remain, and moves past them.
     */
    public ResultSet getRowids(int count) throws Exception {
        int remaining = getNrRemainingRowids();
        if (count > remaining) {
            count = remaining;
        }
        ResultSet rs = prepareExec(count);
        idArrayIdx += count;
        return rs;
    }
}
