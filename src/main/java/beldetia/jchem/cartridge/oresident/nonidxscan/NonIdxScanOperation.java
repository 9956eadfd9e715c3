package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.structs.JChemProperties;

/**
 * An operator evaluated on one row, without an index scan. NonIdxScanOperationFactory makes
 * them.
 */
public interface NonIdxScanOperation {

    /**
     * Evaluates the operation on a target that belongs to an indexed table.
     *
     * @param target the target structure with its index information
     * @param query the serialization of the query structure
     * @return the result; its form depends on the operation
     */
    Object execute(IdxBasedTarget target, byte[] query) throws Exception;

    /**
     * Evaluates the operation on a target given by itself.
     *
     * @param jchemProps the JChem properties to use, for example the session's defaults
     * @param target the serialization of the target structure
     * @param query the serialization of the query structure
     * @return the result; its form depends on the operation
     */
    Object execute(JChemProperties jchemProps, byte[] target, byte[] query) throws Exception;

    /**
     * Resets the operation to its initial state.
     */
    void reset();
}
