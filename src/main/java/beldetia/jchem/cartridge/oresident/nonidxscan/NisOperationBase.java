package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.util.CxOptions;

/**
 * Defines the common state of the non-index operation objects.
 * Extending this class allows an operation object to use the <code>cxOptions</code>
 * instance variable.
 */
public abstract class NisOperationBase implements NonIdxScanOperation {

	/**
	 * The options defined for this non-index operation
	 */
	protected CxOptions cxOptions;

	/**
	 * Sets the options defined for this non-index operation
	 * 
	 * @param cxOptions The options defined for this non-index operation
	 */
	public void setCxOptions(CxOptions cxOptions) {
		this.cxOptions = cxOptions;
	}

	/**
	 * Resets the operation object by clearing its options.
	 */
	public void reset() {
		this.cxOptions = null;
	}

	/**
	 * Evaluates the <i>target</i> and <i>query</i> structures.
	 * 
	 * @param target The target structure with its index information
	 * @param query The serialization of the query structure
	 * @return The result of the operation format depends on the operation
	 * 
	 * @throws Exception if anything goes wrong
	 */
	public abstract Object execute(IdxBasedTarget target, byte[] query) throws Exception;

	/**
	 * Evaluates the <i>target</i> and <i>query</i> structures using JChem properties.
	 * 
	 * @param jchemProps The properties this JChem database session is using at the moment
	 * @param target The serialization of the target structure
	 * @param query The serialization of the query structure
	 * @return The result of the operation depending on the operation
	 * 
	 * @throws Exception if anything goes wrong
	 */
	public abstract Object execute(JChemProperties jchemProps, byte[] target, byte[] query) throws Exception;
}
