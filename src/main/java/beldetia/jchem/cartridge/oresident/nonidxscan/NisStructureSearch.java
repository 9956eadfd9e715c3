package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.interop.core.InteropUtil;

/**
 * Implements structure search operations as a non-index scan
 * operator object.
 */

public class NisStructureSearch extends NisOperationBase {

	private static JCartLogger logger = JCartLogger.getLogger(NisStructureSearch.class);


	private int searchType = -1;
	private boolean reportMatchCount;

	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(JChemProperties jchemProps, byte[] target, byte[] query)}
	 * interface method.
	 * <p>
	 * Searches the query structure in the target structure using the search type set.
	 * 
	 * @param jp The properties this JChem database session is using at the moment
	 * @param target The target structure
	 * @param query The query structure
	 * @return The match count as String if match counting is requested, otherwise
	 *         <code>"1"</code> if the query was found or <code>"0"</code> if not
	 * 
	 */
	@Override
	public Object execute(JChemProperties jp, byte[] target, byte[] query) throws Exception {
		if (target == null || query == null) return "0";

		int structureType = InteropUtil.getStructureType(this.cxOptions, true);
		boolean targetStdrNeeded = true;
		boolean absoluteStereo = jp.isAbsoluteStereo(cxOptions);

		boolean calcGenTautomers = jp.isTautomerDuplicateFiltering();

		MolSearch molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");
		if (this.reportMatchCount) {
			return String.valueOf(molSearch.matchCount(structureType, query, 
					jp.getStandardizerConfig(), true,
					calcGenTautomers, (this.cxOptions == null) ? null:this.cxOptions.toString(), 
							absoluteStereo, target, targetStdrNeeded,
							calcGenTautomers, jp.isProtectTautomerChirality()));
		}
		boolean matching = molSearch.search(structureType, this.searchType, query, 
				jp.getStandardizerConfig(), true,
				calcGenTautomers, (this.cxOptions == null) ? null:this.cxOptions.toString(), 
						absoluteStereo, target, targetStdrNeeded, calcGenTautomers, jp.isProtectTautomerChirality());
		return (matching) ? "1" : "0";
	}

	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(IdxBasedTarget target, byte[] query)}
	 * interface method.
	 * <p>
	 * Searches the query structure in the target structure using the search type set.
	 * 
	 * @param target The target structure with its index information
	 * @param query The query structure
	 * @return The match count as String if match counting is requested, otherwise
	 *         <code>"1"</code> if the query was found or <code>"0"</code> if not
	 * 
	 */
	@Override
	public Object execute(IdxBasedTarget target, byte[] query) throws Exception {
		if (target.getTarget() == null || query == null) return "0";
        int structureType = target.getJccIdxDesc().getTableType();
        boolean targetStdrNeeded = false;
        boolean absoluteStereo = target.getJccIdxDesc().isAbsoluteStereo(cxOptions);
        boolean calcGenTautomers = target.getJccIdxDesc().isTautomerDuplicateFiltering();
        if (!target.isTargetFromIndex()) { // target not taken from the index: standardize it and read its flags
        	targetStdrNeeded = true;
            byte[] cdFlags = target.getColByRowid("cd_flags");
            absoluteStereo = cdFlags != null && JFunctions.decodeDbString(
            		cdFlags).indexOf('c') != -1;
        }

		MolSearch molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");
		if (this.reportMatchCount) {
			return String.valueOf(molSearch.matchCount(structureType, query, 
					target.getJccIdxDesc().getStandardizerConfig(), true,
					calcGenTautomers, (this.cxOptions == null) ? null:this.cxOptions.toString(), 
							absoluteStereo, target.getTarget(), targetStdrNeeded, calcGenTautomers, 
							target.getJccIdxDesc().isProtectTautomerChirality() ));
		}
		boolean matching = molSearch.search(structureType, this.searchType, query, 
				target.getJccIdxDesc().getStandardizerConfig(), true,
				calcGenTautomers, (this.cxOptions == null) ? null:this.cxOptions.toString(), 
						absoluteStereo, target.getTarget(), targetStdrNeeded, calcGenTautomers,	
						target.getJccIdxDesc().isProtectTautomerChirality());
		return (matching) ? "1" : "0";
	}

	/**
	 * Sets the search type
	 * 
	 * @param searchType The search type passed to the structure search server
	 */
	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}


	public void setReportMatchCount(boolean reportMatchCount) {
		this.reportMatchCount = reportMatchCount;
	}

	public void reset() {
		super.reset();
		this.searchType = -1;
		this.reportMatchCount = false;
	}
}
