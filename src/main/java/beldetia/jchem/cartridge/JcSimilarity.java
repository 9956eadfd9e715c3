package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

/**
 * Implements Similarities for ORACLE cartridge.
 */
public class JcSimilarity {    	
	private static final JCartLogger logger = JCartLogger.getLogger(JcSimilarity.class);	
	
	public final static String DEFAULT_METRIC = "tanimoto";
	
	/**
	 * Integer codes for the similarity search kinds. Each metric has separate similarity and
	 * dissimilarity codes.
	 */
	public static final int SIM_TYPE_TANI_SIM = 0;
	public static final int SIM_TYPE_TANI_DISSIM = 1;
	public static final int SIM_TYPE_REACT_SIM = 2;
	public static final int SIM_TYPE_MD_SIM = 3;
	public static final int SIM_TYPE_TVERSKY_SIM = 4;
	public static final int SIM_TYPE_TVERSKY_DISSIM = 5;	
	
	private static Miscellanious misc;
	
	/**
	 * Calculates similarity/dissimilarity and registers the result for the given scan.
	 * @param <code>query</code> query structure
	 * @param <code>searchType</code> search type
	 * @param <code>op_str</code> operator string
	 * @param <code>searchOptions</code> search options string
	 * @param <code>idxSchema</code> JChem index schema name
	 * @param <code>idxName</code> index name
	 * @param <code>idxPartition</code> index partition name
	 * @param <code>tblSchema</code> name of schema which holds structural data
	 * @param <code>tblName</code> name of table which holds structural data
	 * @param <code>colName</code> name of the indexed structure column in table <code>tblName</code> 
	 * @param <code>scannum</code> scan number the result is registered under
	 * @return null on success, otherwise the result of the top level error handling
	 * @throws Exception
	 */         
	public static String getSimilarity(String query,
										String searchType,
										String op_str,
										String searchOptions,
										String idxSchema, 
										String idxName, 
										String idxPartition,
										String tblSchema, 
										String tblName, 
										String colName, 
										long scannum) throws Exception {
		// Every exception is turned into the returned string instead of propagating. A non-null
		// result means the call failed.
		try {
			getSimilarityUc(
					query, searchType, op_str,
					searchOptions, idxSchema, idxName, idxPartition,
					tblSchema, tblName, colName, scannum);

			return null;
		} catch (Exception e) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(e);
		}
	}
	
	/**
	 * Does the actual work. Its exceptions are handled by getSimilarity.
	 */
	private static void getSimilarityUc(String query,
										String searchType,
										String op_str,
										String searchOptions,
										String idxSchema, 
										String idxName, 
										String idxPartition,
										String tblSchema, 
										String tblName, 
										String colName, 
										long scannum) throws Exception {
		JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
				JavaStoredProcSession.instance(),
				idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
		// The guard avoids building the descriptor string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(idxDesc.toString());
		}
		
		UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo(); 
		
		CxOptions jcOpts = new CxOptions(searchOptions);
		// threadCnt falls back to 0 when the option is absent.
		int threadCount = jcOpts.getIntValue("threadCnt", 0);
		
		DissimilaritySearchInfo searchInfo = new DissimilaritySearchInfo(
				idxDesc, userInfo, threadCount, op_str, query,
				searchType, searchOptions, true, JFunctions.profileId, JFunctions.getOldVsn(idxSchema, idxName, idxPartition)
		);
		
		JCCartResultSet rset = JFunctions.sendSearchInfo(searchInfo);
		// The result is stored under scannum, and the scan later reads it from there.
		JFunctions.addScanResult(scannum, rset);
    }
}
