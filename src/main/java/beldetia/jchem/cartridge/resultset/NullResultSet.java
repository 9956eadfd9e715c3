package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

/**
 * Result of an uninitialized scan result.
 */
public class NullResultSet implements JCCartResultSet {
    
    /**
     * Constructor without parameters
     */
    public NullResultSet() {
    }

    public void cleanup() throws Exception {
    }

    
    /**
     * Returns always 0
     * @return 0
     */
    public int getNrRemainingRowids() {
        return 0;
    }

    
    /**
     * Returns always null
     * @param count
     * @return null
     */
    public ResultSet getRowids(int count) throws Exception {
        // Callers must check getNrRemainingRowids, which is always 0, before calling this.
        return null;
    }

}
