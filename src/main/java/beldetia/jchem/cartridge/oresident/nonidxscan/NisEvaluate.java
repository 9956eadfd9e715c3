package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.SQLException;

/**
 * Implements the chem terms evaluation as a non-index scan operator object.
 */
public class NisEvaluate extends NisOperationBase {

	private static final JCartLogger logger = JCartLogger.getLogger(NisEvaluate.class);

	/**
	 * Constant for the result-type of numeric.
	 */
	public static final int RESULT_TYPE_NUMERIC = 0;
	/**
	 * Constant for the result-type of string.
	 */
	public static final int RESULT_TYPE_STRING = 1;
	/**
	 * Constant for the result-type of array.
	 */
	public static final int RESULT_TYPE_ARRAY = 2;

	/**
	 * The result type of the chem term calculation
	 */
	private int resultType = RESULT_TYPE_NUMERIC;
	/**
	 * The chem terms to be calculated, defined not by using
	 * {@link beldetia.util.CxOptions} options.
	 */
	private String plainChemTerms;

	/**
	 * Evaluates the chem terms on the target using the evaluator server
	 * 
	 * @param target The serialized byte array of the target to be calculated
	 * @param chemTerms The chem terms set previously using {@link #setChemTerm(String)}
	 *        method, otherwise the terms included in the cxOptions
	 * @param standardizerConfig The configuration of the standardizer
	 * @return The result of the evaluation depending on the result type
	 * 
	 * @throws Exception if anything goes wrong
	 */
	private Object execute(byte[] target, String chemTerms, String standardizerConfig) throws Exception {

		if (logger.isDebugEnabled()){
			logger.debug("execute(non-idx-based): chemTerms=" + chemTerms + 
					", standardizerConfig=" + standardizerConfig + 
					", resultType=" + this.resultType);
		}

		Evaluator evaluator = (Evaluator)RmiDirectory.instance().getServer("EvaluatorServer");

		switch (this.resultType) {
		case RESULT_TYPE_ARRAY: 
			return evaluator.evaluateToArray(target, standardizerConfig,
					this.cxOptions.toString());
		case RESULT_TYPE_STRING:
			return evaluator.evaluate(target, standardizerConfig, 
					this.cxOptions.toString());
		case RESULT_TYPE_NUMERIC:
			return evaluator.evaluateToNumeric(target, standardizerConfig, 
					chemTerms);
		default:
			throw new IllegalArgumentException("Unexpected result type: " + this.resultType);
		}
	}


	/**
	 * Returns with the chem terms as String object.
	 * 
	 * @return The plain terms set using the {@link #setChemTerm(String)} method.
	 * If these are undefined, it returns with the <code>chemTerms</code> option
	 * of the <code>CxOptions</code> available with the operation object.
	 */
	private String getChemTerms() {
		if (this.plainChemTerms != null) {
			return this.plainChemTerms;
		}
		return this.cxOptions.getStringValue("chemTerms");
	}

	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(JChemProperties jchemProps, byte[] target, byte[] query)}
	 * interface method.
	 * <p>
	 * Evaluates calculated chem terms on the <i>target</i>.
	 * 
	 * @param jcp The properties this JChem database session is using at the moment
	 * @param target The target structure
	 * @param query The query structure
	 * @return The result of the evaluation depending on the result type
	 * 
	 * @throws NonIdxScanException if the evaluation fails
	 * @throws SQLException if a database error occurs
	 */
	@Override
	public Object execute(JChemProperties jcp, byte[] target, byte[] query) throws NonIdxScanException, SQLException {

		Object obj = null;
		try{
			String chemTerms = getChemTerms();
			String standardizerConfig = jcp.getStandardizerConfig();
			obj = this.execute(target, chemTerms, standardizerConfig);
		}catch(Exception e){
			logger.error(e);
			throw new NonIdxScanException(e);
		}
		return obj;
	}

	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(IdxBasedTarget target, byte[] query)}
	 * interface method.
	 * <p>
	 * Evaluates calculated chem terms on the <i>target</i>. If the index has a column
	 * storing the chem term values, the stored value is used.
	 * 
	 * @param target The target structure with its index information
	 * @param query The binary form of the query structure
	 * @return The result of the evaluation depending on the result type
	 * 
	 * @throws NonIdxScanException if the evaluation fails
	 * @throws SQLException if a database error occurs
	 */
	@Override
	public Object execute(IdxBasedTarget target, byte[] query) throws NonIdxScanException, SQLException {

		Object obj = null;

		try {
			String chemTerms = getChemTerms();
			String ctColName = target.getJccIdxDesc().getChemTermColumn(chemTerms);
			if (ctColName == null) { //the external column chosen for storing the chem term values hasn't been found
				obj = this.execute(target.getTarget(), chemTerms, 
						target.getJccIdxDesc().getStandardizerConfig());
			} else {
				switch (resultType) {
				case RESULT_TYPE_NUMERIC:
					obj = target.getChemTermValue(ctColName);
					break;
				case RESULT_TYPE_STRING:
					String value = target.getChemTermValue(ctColName);
					String outFormat = this.cxOptions.getStringValue("outFormat");
					if(outFormat == null){
						return value;
					}
					obj = new String(JFunctions.molconvertToBytes(value.getBytes("US-ASCII"), null, outFormat), "US-ASCII");
					break;
				case RESULT_TYPE_ARRAY:
					throw new IllegalArgumentException("Auto calculated fields cannot currently be used with table functions");
				default:
					throw new IllegalArgumentException("Unexpected result type: " + resultType);
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw new NonIdxScanException(e);
		}
		return obj;
	}

	/**
	 * Implementation of the {@link NonIdxScanOperation#reset()} interface method.
	 * It sets <code>resultType</code> to <code>RESULT_TYPE_NUMERIC</code> and <code>plainChemTerms</code>
	 * to <code>null</code>
	 */
	public void reset() {
		super.reset();
		this.resultType = RESULT_TYPE_NUMERIC;
		this.plainChemTerms = null;
	}

	/**
	 * Sets the result type, which can be one of the following:
	 * <ul>
	 *    <li><code>RESULT_TYPE_NUMERIC</code>
	 *    <li><code>RESULT_TYPE_STRING</code>
	 *    <li><code>RESULT_TYPE_ARRAY</code>
	 * </ul>
	 * 
	 * @param resultType The result type
	 */
	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	/**
	 * Sets the plain chem terms to be evaluated, when the <code>cxOptions</code>
	 * option is not used.
	 * 
	 * @param chemTerm The chem terms to be evaluated
	 */
	public void setChemTerm(String chemTerm) {
		this.plainChemTerms = chemTerm;
	}
}
