package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Result set that iterates over several result sets one after the other.
 */
public class MultiResultSet implements JCCartResultSet {

    private ArrayList resultSetList  = new ArrayList();
    private Iterator iterator;
    private JCCartResultSet current;
    
    /**
     * Empty constructor 
     */
    public MultiResultSet() {
    }

    
    
    /**
     * Appends a result set
     */
    public void add(JCCartResultSet resultSet) {
        resultSetList.add(resultSet);
    }



    /**
     * Cleans up the current result set and those not reached yet; exhausted ones were cleaned up
     * when they ran out.
     */
    public void cleanup() throws Exception {
        if (iterator == null) {
            iterator = resultSetList.iterator();
        } else if (current != null) {
            current.cleanup();
        }
        current = null;
        while (iterator.hasNext()) {
            ((JCCartResultSet) iterator.next()).cleanup();
        }
    }

    public int getNrRemainingRowids() throws Exception {
        int remRowids = 0;
        
        // The iterator is created on the first call, so all result sets must be added before it. A
        // later add makes the ArrayList iterator throw ConcurrentModificationException.
        if (iterator == null) {
            iterator = resultSetList.iterator();
            if (! iterator.hasNext()) {
                return 0;
            }
            current = (JCCartResultSet) iterator.next();
        }
        if (current == null) {
            return 0;
        }
        remRowids = current.getNrRemainingRowids();
        // Exhausted result sets are cleaned up and skipped. A null current means every set is
        // done.
        while (remRowids == 0) {
            current.cleanup();
            if (iterator.hasNext()) {
                current = (JCCartResultSet) iterator.next();
            } else {
                current = null;
                return 0;
            }
            remRowids = current.getNrRemainingRowids();
        }
        
        return remRowids;
    }

    public ResultSet getRowids(int count) throws Exception {
        // Valid only after getNrRemainingRowids returned a non-zero count; otherwise current may
        // be null.
        return current.getRowids(count);
    }

}
