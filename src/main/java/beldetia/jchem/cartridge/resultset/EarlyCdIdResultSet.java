package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jcservcli.JchemSearchResultSRmiCli;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.ResultSet;

/**
 * ResultSet based on a search result containing a lot of cd_ids. 
 */
public class EarlyCdIdResultSet implements JCCartResultSet {
    
    
    
    /** for logging*/
    public static final JCartLogger logger = JCartLogger.getLogger(EarlyCdIdResultSet.class);
    
    /** size of int array, sent to the server in one block */
    public static final int EARLY_CDID_BLOCK_SIZE = 100;
    
    
    
    /**
     * Set from the constructor's tunnel information and used to build each block's CdIdResultSet.
     */
    private TableOpInfo tableOpInfo;
    private long termTime;
    private TableScan tableScanResult;

    private CdIdResultSet cdIdResultSet;
    
    /**
     * Constructor 
     * @param searchInfo tunnel information
     * @param termTime
     * @throws Exception
     */
    public EarlyCdIdResultSet(final SearchInfo searchInfo, final long termTime) throws Exception {

        this.tableOpInfo = searchInfo;
        this.termTime = termTime;
        
        String searchOptions = searchInfo.getOptions();
        // "transport:rmi" anywhere in the options selects RMI; otherwise the SRMI client is used.
        // Either way the search starts in the constructor.
        if (searchOptions != null && searchOptions.indexOf("transport:rmi") > -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using RMI for transport.");
            }
            JchemSearch remoteJcSearch = (JchemSearch) 
                    RmiDirectory.instance().getServer("JchemSearchServer");
            tableScanResult = remoteJcSearch.search(searchInfo);
            
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Using SRMI for transport.");
            }
            tableScanResult = new JchemSearchResultSRmiCli(searchInfo);
        }
        init();
    } // EarlyCdIdResultSet()
    
    
    
    /**
     * Constructor 
     * @param evalChemTermInfo tunnel information
     * @param termTime
     * @throws Exception
     */
    public EarlyCdIdResultSet(final EvalChemTermInfo evalChemTermInfo, final long termTime) throws Exception {
        
        this.tableOpInfo = evalChemTermInfo;
        this.termTime = termTime;
        
        EvalTableScanner evalScanner = (EvalTableScanner)
            RmiDirectory.instance().getServer("EvalTableScanner");
        // Scanning is requested in blocks of EARLY_CDID_BLOCK_SIZE ids.
        tableScanResult = evalScanner.scan(evalChemTermInfo, EARLY_CDID_BLOCK_SIZE);
        init();

    } // EarlyCdIdResultSet()
    
    
    
    /**
     * Constructor 
     * @param userDefFuncInfo tunnel information
     * @param termTime
     * @throws Exception
     */
    public EarlyCdIdResultSet(final UserDefFuncInfo userDefFuncInfo, final long termTime) throws Exception {
        
        this.tableOpInfo = userDefFuncInfo;
        this.termTime = termTime;
        
        EvalTableScanner evalScanner = (EvalTableScanner)
            RmiDirectory.instance().getServer("EvalTableScanner");
        tableScanResult = evalScanner.scan(userDefFuncInfo, EARLY_CDID_BLOCK_SIZE);
        init();

    } // EarlyCdIdResultSet()
    

    
    /**
     * Constructor 
     * @param perfectSearchInfo tunnel information
     * @param queryStructure query structure
     * @param querySmiles SMILES string
     * @param maxHitCount maximum hit count
     * @param generTautomer tautomer generation option
     * @param termTime term time
     * @param cdHashCode hashcode
     * @throws Exception
     */
    public EarlyCdIdResultSet(final SearchInfo perfectSearchInfo,
            final String queryStructure, final String querySmiles, final int maxHitCount, 
            final String generTautomer, final long termTime, final int cdHashCode) throws Exception {

        this.tableOpInfo = perfectSearchInfo;
        this.termTime = termTime;
        
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
                JavaStoredProcSession.instance(), 
                perfectSearchInfo.getIndexSchemaName(),
                perfectSearchInfo.getIndexName(), 
                perfectSearchInfo.getIndexPartition(),
                perfectSearchInfo.getBaseSchemaName(),
                perfectSearchInfo.getBaseTableName(), 
                perfectSearchInfo.getIndexedColumn());
        // A perfect search is run locally, with an index descriptor looked up in the current
        // session.
        tableScanResult = new LocalPerfectSearchResult(idxDescriptor, 
                queryStructure, querySmiles, maxHitCount, generTautomer, 
                perfectSearchInfo.getOptions(), cdHashCode);
        init();

    } // EarlyCdIdResultSet()
    
    /**
     * Creates a CdIdResultSet from cd_ids in an int array
     * @param hits cd_ids
     * @param termTime
     * @return new CdIdResultSet
     * @throws Exception
     */
    private CdIdResultSet createCdIdResultSet(final int[] hits, final long termTime) throws Exception {
        return CdIdResultSet.createCdIdResultSet(tableOpInfo, hits, termTime);
    }

    
    
    /**
     * Returns the number of rowids that the cursor should iterate over.
     * @return the number of rowids that will be returned by the cursor
     */
    public int getNrRemainingRowids() throws Exception {

        // Null after cleanup, so every later call returns 0.
        if (tableScanResult == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult = null: no more results");
            }
            return 0;
        }
        int nrRemainingRowids = 0;
        // On the first call no block exists yet, so the first block is fetched here.
        if (cdIdResultSet == null) {
            nrRemainingRowids = fetchNextHits();
            if (nrRemainingRowids == 0) {
                return 0;
            }
        } else {
            nrRemainingRowids = cdIdResultSet.getNrRemainingRowids();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids(): cdIdResultSet.getNrRemainingRowids()="
                    + nrRemainingRowids);
        }
        
        // Once the current block is used up, one further block is fetched. Only one fetch happens
        // per call.
        if (nrRemainingRowids == 0) {
            nrRemainingRowids = fetchNextHits();
        }
        
        return nrRemainingRowids;
                
    } // getNrRemainingRowids()
    
    /**
     * @return the number of hits returned by getNextHits()
     * @throws Exception
     */
    private int fetchNextHits() throws Exception {
        int[] result = tableScanResult.getNextHits();
        // A null block marks the end of the scan, and the scanner is disposed at once.
        if (result == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() "
                        + "returns null: no more results.");
            }
            cleanup();
            return 0;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() "
                    + "returns " + result.length + " hit(s).");
        }
        // Each block replaces the previous CdIdResultSet. All blocks share termTime, so one
        // deadline covers the whole scan.
        cdIdResultSet = createCdIdResultSet(result, termTime);
        return cdIdResultSet.getNrRemainingRowids();
    }
    
    
    
    /**
     * Disposes the table scan result
     * @throws Exception
     */
    public void cleanup() throws Exception {
        if (tableScanResult != null) {
            try {
                tableScanResult.dispose();
            } finally {
                // Cleared even if dispose throws, so dispose is never retried and the count stays
                // 0.
                tableScanResult = null;
            }
        }
    } // cleanup()
    
    
    
    /**
     * @param count
     * @return ResultSet of rowids 
     * @throws Exception
     */
    public ResultSet getRowids(int count) throws Exception {
        // This call may advance to the next block, so cdIdResultSet is current before rowids are
        // taken from it.
        int nrRemainingRowids = getNrRemainingRowids();
        if (nrRemainingRowids == 0) {
            throw new IllegalStateException("getRowids called on empty result set");
        }
        return cdIdResultSet.getRowids(count);
    }
    
    /**
     * Empty method
     * @throws Exception
     */
    private void init() throws Exception {
    }

}
