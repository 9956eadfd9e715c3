/*
 * Adds a predicate description and an options string to the table operation context; the search
 * and evaluation classes build on it.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class TableScanInfo extends TableOpInfo {

	private String predicateInfo;
	private String options;

	public TableScanInfo(JCartIndexDescriptor idesc, UserInfo userInfo,
			int threadCount, String predicateInfo, String options) {
		super(idesc, userInfo, threadCount);
		this.predicateInfo = predicateInfo;
		this.options = options;
	}

	/**
	 * predicateInfo appears here under the label operationAttribs.
	 */
	public String toString() {
		return "TableScanInfo[super="+super.toString()+", "+" operationAttribs="+predicateInfo+", options="+options+"]";
	}

	/**
	 * @return may be null
	 */
	public String getPredicateInfo() {
		return predicateInfo;
	}

	public void setPredicateInfo(String predicateInfo) {
		this.predicateInfo = predicateInfo;
	}

	/**
	 * There is no setter, so options are fixed at construction.
	 */
	public String getOptions() {
		return options;
	}

}
