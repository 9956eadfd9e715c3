package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.interop.core.InteropOptions;
import beldetia.jchem.interop.core.InteropUtil;

import java.text.NumberFormat;

/**
 * Implements the (dis)similarity operation as a non-index scan
 * operator object.
 */
public class NisDissimilarity extends NisOperationBase {

	private static final JCartLogger logger = JCartLogger.getLogger(NisDissimilarity.class);

	/**
	 * The dissimilarity threshold used for a filtered operation. It is
	 * set to -1 if the operation doesn't need a threshold
	 */
	protected double dissimThreshold = -1;
	/**
	 * Defines whether the operation is a similarity (<i>diss</i>=<code>FALSE</code>) or a dissimilarity
	 * (<i>diss</i>=<code>TRUE</code>) operation
	 */
	private boolean diss;

	/**
	 * Calculates the score value based on the dissimilarity-value.
	 * If the internal dissimThreshold field has the value of -1, then
	 * the score value corresponds to the (dis)similarity parameter,
	 * otherwise, the function returns with 1 if the (dis)similarity parameter
	 * matches the threshold or 0 if it does not.
	 * 
	 * @param dissim The dissimilarity value
	 * @return The score value
	 * 
	 * @throws Exception if anything goes wrong
	 */
	protected String getReturnValue(double dissim) throws Exception{

		String retval;
		NumberFormat nf = RmiDirectory.instance().getNumberFormat();
		if(this.dissimThreshold == -1){
			retval = nf.format( this.diss ? dissim : 1-dissim );
		}else{
			retval = nf.format( dissim <= this.dissimThreshold ? 1 : 0 );
		}

		if (logger.isDebugEnabled()){
			logger.debug("getReturnValue: diss=" + this.diss + ", dissimThreshold=" + this.dissimThreshold + ", dissim=" + dissim + ", retval=" + retval);
		}
		return retval;
	}

	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(JChemProperties jchemProps, byte[] target, byte[] query)}
	 * interface method.
	 * <p>
	 * Calculates and returns with the score value of a pair of structures.
	 * 
	 * @param jcp The properties this JChem database session is using at the moment
	 * @param target The target structure
	 * @param query The query structure
	 * @return The score value as String object 
	 * 
	 * @throws Exception if anything goes wrong
	 */
	@Override
	public Object execute(JChemProperties jcp, byte[] target, byte[] query) throws Exception {
		int structureType = -1;
		int[] fpProps = null;
		int[] targetFp = null;
		String standardizerConfig = jcp.getStandardizerConfig();

		int idxSubType = InteropUtil.getIdxSubType(this.cxOptions);
		if (idxSubType == Indexing.IDX_SUBTYPE_FINGERPRINT) {
			structureType = InteropOptions.TABLE_TYPE_FINGERPRINTS;
		} else {
			structureType = InteropUtil.getStructureType(this.cxOptions, false);
			fpProps = jcp.getFingerPrintProps();
			if(fpProps == null){
				fpProps = new int[]{-1,-1,-1};
			}
		}

		Miscellanious m = (Miscellanious) RmiDirectory.instance().getServer("MiscellaniousServer");

		double dissim = m.getChemFpDissimilarity(structureType, targetFp, target, true, query, fpProps, standardizerConfig, this.cxOptions.getStringValue("dissimilarityMetric"));

		String obj = getReturnValue(dissim);

		if (logger.isDebugEnabled()){
			logger.debug("getSimilarityValue returning " + obj);
		}			

		return obj;
	}


	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(IdxBasedTarget target, byte[] query)}
	 * interface method.
	 * <p>
	 * Calculates and returns with the score value of a pair of structures.
	 * 
	 * @param target The target structure with its index information
	 * @param query The binary form of the query structure
	 * @return The score value as String object, or <code>null</code> if the
	 *         original target is missing
	 * 
	 * @throws Exception if anything goes wrong
	 */
	@Override
	public Object execute(IdxBasedTarget target, byte[] query) throws Exception {
		int structureType = -1;
		byte[] origTarget = null;
		int[] fpProps = null;
		int[] targetFp = null;
		String standardizerConfig = null;
		int idxSubType = target.getJccIdxDesc().getIdxSubType();
		if (idxSubType == Indexing.IDX_SUBTYPE_FINGERPRINT) {
			structureType = InteropOptions.TABLE_TYPE_FINGERPRINTS;
			origTarget = target.getOriginalTarget();
			if(origTarget == null) return null;
		} else {
			structureType = target.getJccIdxDesc().getTableType();
			fpProps = target.getJccIdxDesc().getFingerPrintProps();
			targetFp = target.getFingerprintsFromTable();
			standardizerConfig = target.getJccIdxDesc().getStandardizerConfig();
		}
		Miscellanious m = (Miscellanious) RmiDirectory.instance().getServer("MiscellaniousServer");
		if (logger.isDebugEnabled()){
			logger.debug("m=" + m + ", query=" + JFunctions.decodeDbString(query) + ", target=" + JFunctions.decodeDbString(origTarget) + ", cxOptions=" + this.cxOptions);
		}

		double dissim = m.getChemFpDissimilarity(structureType, targetFp, origTarget, false, query, fpProps, standardizerConfig, this.cxOptions.getStringValue("dissimilarityMetric")); 
		String obj = getReturnValue(dissim);
		if (logger.isDebugEnabled()){
			logger.debug("getSimilarityValue returning " + obj);
		}
		return obj;
	}

	/**
	 * Gets the dissimilarity threshold value for a filtered operation
	 * 
	 * @return The dissimilarity threshold used for a filtered operation. It is
	 * set to <code>-1</code> if the operation doesn't need a threshold
	 */
	public double getDissimThreshold() {
		return this.dissimThreshold;
	}

	/**
	 * Sets the dissimilarity threshold value for a filtered operation
	 * 
	 * @param dissimThreshold The dissimilarity threshold used for a filtered operation.
	 * It is set to <code>-1</code> if the operation doesn't need a threshold
	 */
	public void setDissimThreshold(double dissimThreshold) {
		this.dissimThreshold = dissimThreshold;
	}

	/**
	 * Implementation of the {@link NonIdxScanOperation#reset()} interface method.
	 * It sets threshold to <code>-1</code> and <i>diss</i> to <code>FALSE</code>.
	 */
	public void reset() {
		super.reset();
		this.dissimThreshold = -1;
		this.diss = false;
	}

	/**
	 * Defines whether the operation is a similarity (<i>diss</i>=<code>FALSE</code>) or a dissimilarity
	 * (<i>diss</i>=<code>TRUE</code>) operation
	 */
	public void setDiss(boolean diss) {
		this.diss = diss;
	}
}
