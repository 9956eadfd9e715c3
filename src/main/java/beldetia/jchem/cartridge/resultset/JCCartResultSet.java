package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

/**
 * Cursor over the rowids a domain index scan found. The fetch asks how many rowids remain, takes
 * them in batches as result sets of rowids, and finally cleans up.
 */
public interface JCCartResultSet {

    /**
     * @return the number of rowids not fetched yet; 0 when the scan is done
     */
    int getNrRemainingRowids() throws Exception;

    /**
     * @param count the number of rowids wanted
     * @return a result set whose rows hold the next rowids
     */
    ResultSet getRowids(int count) throws Exception;

    /**
     * Releases what the scan holds.
     */
    void cleanup() throws Exception;
}
