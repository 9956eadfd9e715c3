package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;

/**
 * ResultSet based on a search result containing cd_id of the hits. 
 * The objects in this class should exist only if index is created 
 * on the cd table directly, or if the table is a jchem table, 
 * i.e. not a base table, as it is based on tunnel information 
 * of that kind that we create these objects.
 */
public class CdIdResultSet extends ResultSetBase {

    private static JCartLogger logger = JCartLogger.getLogger(CdIdResultSet.class);
    
    private int[] cdIdArray;
    
    private int cdIdArrayLength;
    
    private long termTime;
    
    
    Statement previousStatement;
    

    /**
     * Construction in rowid case
     */
    public CdIdResultSet(String idxTblQName, boolean isJChemTable, byte[] data, long termTime) throws Exception {
        super(idxTblQName, isJChemTable, data);
        this.termTime = termTime;
    }
    

    /**
     * Construction in rowid case
     */
    public CdIdResultSet(String idxTblQName, boolean isJChemTable, int[] hits, long termTime) throws Exception {
        super(idxTblQName, isJChemTable, hits);
        this.termTime = termTime;
    }

    

    /**
     * Creates a result set 
     * @param searchInfo tunnel information
     * @param result result of search that occured on cd table
     * @param termTime
     * @return new Cursor on the results
     * @throws Exception
     */
    public static CdIdResultSet createCdIdResultSet(
                final SearchInfo searchInfo, final byte[] result, long termTime) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("createCdIdResultSet: result size=" + result.length);
        }
        String baseTableQName = searchInfo.getBaseSchemaName() + "." + searchInfo.getBaseTableName();
        // True when the index table is the base table itself. The comparison ignores case, so
        // "S.T" matches "s.t".
        boolean isJChemTable = baseTableQName.equalsIgnoreCase(
                searchInfo.getIndexTableQName());
        return new CdIdResultSet(searchInfo.getIndexTableQName(), 
                isJChemTable, result, termTime);
    } // createCdIdResultSet()

    
    
    /**
     * Creates a result set 
     * @param tableOpInfo tunnel information
     * @param hits result of evaluation of chem terms
     * @return new Cursor on the results 
     * @throws Exception
     */
    public static CdIdResultSet createCdIdResultSet(
                final TableOpInfo tableOpInfo, final int[] hits, long termTime) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("createCdIdResultSet: hit count=" + hits.length);
        }
        String baseTableQName = tableOpInfo.getBaseSchemaName() + "." + tableOpInfo.getBaseTableName();
        boolean isJChemTable = baseTableQName.equalsIgnoreCase(
                tableOpInfo.getIndexTableQName());
        return new CdIdResultSet(tableOpInfo.getIndexTableQName(), 
                isJChemTable, hits, termTime);
    }

    

    /**
     * This method is not efficient, as it searches through the same byte 
     * array twice. For faster initialization use <code>createIdArray(byte[] data)</code>  
     * @param data  array received from a search on a (molecule) cd table,
     *   containing integers (cd_id's), each terminated with a comma
     * <br>the format will look something like this:  "100,232,4353,455,"
     */
   protected void createIdArray_(final byte[] data) throws SQLException {
        // data holds decimal ids, each ending in a comma. For example "12,7," gives [12, 7] and a
        // length of 2; digits after the last comma are dropped.
        cdIdArrayLength = 0;
        int resultCount = 0, j, maxBufferSize = 1048576;
        // A buffer of 1048576 ints is allocated only when none exists and is reused while it is
        // large enough.
        if (cdIdArray == null) {
            cdIdArray = new int[maxBufferSize];
        }

        // each comma terminates a cd_id element
        resultCount = 0;
        // The commas are counted first so the array can be sized before any id is parsed.
        for (j = 0; j < data.length; j++) {
         if (data[j] == (byte)',')
          resultCount++;
        }

        if (cdIdArray == null || cdIdArray.length < resultCount) {
            JFunctions.trace(getClass().getName()
                + ": Allocate new buffer of " + cdIdArray.length + " bytes");
            cdIdArray = new int[resultCount];
            System.gc();
        }

        int cd_id = 0; 
        
        // accumulate cd_id returned by scanner;
        // j marks the cd_id
        j = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte)',') {
             cdIdArray[j++] = cd_id;
             cd_id = 0;
             continue;
            } else { // is digit: accumulate it to cd_id
             // Subtracting 48 ('0') turns an ASCII digit into its value.
             cd_id = (cd_id * 10) + (data[i] - 48);
            }
        }    
    
        // The valid length can be smaller than cdIdArray.length when a larger buffer is reused.
        cdIdArrayLength = j;

   } // createIdArray_()
    
    
    
    /**
     * Accumulates cd_id values from byte array into int array
     * @param data the byte array of cd_ids
     */
    protected void createIdArray(final byte[] data) {
        if (logger.isDebugEnabled()) {
            logger.debug("createIdArray: data.length=" + data.length);
        }
        // Four bytes per id. Leftover bytes are ignored, so 10 bytes give 2 ids. i is passed as an
        // element index, not a byte offset.
        cdIdArray = new int[data.length / 4];
        cdIdArrayLength = cdIdArray.length;
        for (int i = 0; i < cdIdArrayLength; i++) {
            cdIdArray[i] = JFunctions.getFingerprintInInt(data, i);
        }
    } 
    
    
    
    /**
     * Accumulates cd_id values from int array
     * @param hits cd_id values in int array
     */
    protected void createIdArray(final int[] hits) {
        // The caller's array is stored as is, not copied.
        cdIdArray = hits;
        cdIdArrayLength = cdIdArray.length;
    }    
    
    
    
    /**
     * Cursor that iterates on ResultSets and at the same time 
     * accumulate rowids
     * @param nextCount  the next count
     * @return ResultSet on the result of a query
     * @throws Exception
     */
    public ResultSet prepareExec(int nextCount) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: BEGIN");
        }
        OracleConnection oconn = (OracleConnection) JavaStoredProcSession.instance().getConnection();
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: setting create statement as ref cursor ON...");
        }
        // Ref-cursor mode is on only while the statement is created, and is switched off again
        // right after.
        oconn.setCreateStatementAsRefCursor(true);
        
        ResultSet rs = null;
        try {
            rs = resultSetFromStatement(oconn, nextCount);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("prepareExec: setting create statement as ref cursor ON...");
            }
            oconn.setCreateStatementAsRefCursor(false);
        }

        // When this batch takes the last ids, the array is released. getNrRemainingRowids then
        // reports 0 because the array is null.
        if ((idArrayIdx + nextCount) == cdIdArrayLength) {
            cdIdArray = null;
            System.gc();
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: END");
        }
        
        return rs;
    } // prepareExec()
    
    
    
    /**
     * Creates and executes a query in the form:
     * <br>"select rid from {index table} where cd_id in 
     * ({cd_id value listing separated with commas: 1,56,64,5})" 
     * @return the resultset with specified number of elements
     * @throws SQLException
     */
    protected ResultSet resultSetFromStatement(Connection conn, int nextCount) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: about to createStatement...");
        }
        String sql = createStatementString(nextCount);
        Statement statement = conn.createStatement();
        
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: exec' query");
        }
        ResultSet rs = statement.executeQuery(sql);
        
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: query exec'd");
        }
        return rs;
    } // resultSetFromStatement()
    
    
  
    /**
     * creates sql command to select rowids from cd_id
     * @param count  number of rowids to fetch, given to oracle
     * @return the sql query string
     */
    public String createStatementString(int count) {

        if (logger.isDebugEnabled()) {
            logger.debug("createStatementString count=" + count);
        }
        
        String idxTblBaseName = JFunctions.oracleObjectBaseName(idxTblQName);
        String ridColName = "rid";
        // The hint names the index <base name>_jcp on the index table.
        String hint = "/*+INDEX (" + idxTblQName + " " + idxTblBaseName + "_jcp) */";
        
        // if table is jchem table, use ROWID pseudocolumn 
        // instead than RID field 
        if (isJChemTable) {
            // A jchem table is queried by its own ROWID pseudocolumn, with no hint.
            ridColName = "rowid";
            hint = "";
        }
        // The first id is appended outside the loop, so count must be at least 1 and idArrayIdx +
        // count must not exceed cdIdArrayLength.
        StringBuffer sb = new StringBuffer(
            "select " + hint + ridColName + " from " + idxTblQName 
            + " where cd_id in (" + cdIdArray[idArrayIdx + 0]);
        // at most 1000 cd_id values in one "in (...)" list
        for (int ix = 0; ix < count - 1; ix++) {
            // Oracle accepts at most 1000 expressions in one IN list. For example, count 2500
            // gives lists of 1000, 1000 and 500 joined by OR.
            if ((ix + 1) % 1000 == 0) {
                sb.append(") OR cd_id in (" + cdIdArray[idArrayIdx + ix + 1]);
            } else {
                sb.append(", " + cdIdArray[idArrayIdx + ix + 1]);
            }
        }
        sb.append(")");
        if (logger.isDebugEnabled()) {
            logger.debug("createStatementString END");
        }
        return sb.toString();
    }
    
    
    
    /**
     * Returns the number of rowids that the cursor should iterate over.
     * @return the number of rowids that will be returned by the cursor
     */
    public int getNrRemainingRowids() {
        int nr = 0;

        // Once termTime has passed, 0 is reported even if ids remain, and any previous statement
        // is closed.
        boolean termTimePassed = (System.currentTimeMillis() > termTime);

        if (logger.isDebugEnabled()) {
            logger.debug("cdIdArray=" + cdIdArray + ", termTimePassed=" + termTimePassed);
        }
        if (cdIdArray != null && !termTimePassed) {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids: cdIdArrayLength=" 
                        + cdIdArrayLength + ", idArrayIdx=" + idArrayIdx);
            }
            nr = cdIdArrayLength - idArrayIdx;
        } else {
            try {
                // close the previous statement if it is still open
                if (previousStatement != null) {
                    previousStatement.close();
                    previousStatement = null;
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
                // Only the message of the SQLException is kept.
                throw new RuntimeException(e.getMessage());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids: returning " + nr);
        }
        return nr;
    } // getNrRemainingRowids()
    
    
    
    /**
     * Releases the cd_id array
     * @throws Exception
     */
    public void cleanup() throws Exception {
        cdIdArray = null;
    }
}
