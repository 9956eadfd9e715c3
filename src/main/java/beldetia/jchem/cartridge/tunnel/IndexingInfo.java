/*
 * Holds the settings for loading a chemical index on a table: the index and table identity from
 * TableOpInfo plus error handling, duplicate filtering, table partition and type, and insert
 * session count. The caller's error option is normalized once in each constructor through
 * parseErrorHandlingOption. The duplicate-filtering int is read as a bit set by the is... methods.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class IndexingInfo extends TableOpInfo {

	/**
	 * Bit flags combined with OR; EXCLUSIVE only counts when ON is also set, and TAUTOMER is
	 * tested on its own, so 5 means filtering on with tautomers.
	 */
	public static final int DUPLICATE_FILTERING_NONE = 0;
	public static final int DUPLICATE_FILTERING_ON = 1;
	public static final int DUPLICATE_FILTERING_EXCLUSIVE = 2;
	public static final int DUPLICATE_FILTERING_TAUTOMER = 4;
	
	/**
	 * Canonical error modes; every accepted user spelling is stored as one of these three.
	 */
	public static final String ON_ERROR_FAIL_IMMEDIATELY = "true";
	public static final String ON_ERROR_FAIL_AT_COMPLETION = "false";
	public static final String ON_ERROR_FAIL_NEVER = "never";
	
	public static final String ERRMSG_INVALID_INSERT_SESSION_COUNT = "Currently the only valid value for insSessCnt is 1";

	private String tablePartition;
	private String errorHandlingMode;
	
	private String tableType;
	
	private int duplicateFiltering;
	private int insertSessionCount;

	/**
	 * Not assigned in this class, so it stays false unless a subclass sets it.
	 */
	protected boolean skipAutoCalcCt;

	public IndexingInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartion,
			String indexTblName, int idxSubType, String jcpropTableName,
			UserInfo userInfo, int threadCount, String indexedColumnName,
			String tablePartition, String haltOnBadFormat, String subtype,
			int duplicateFiltering, int insertSessionCount) {
		super(baseSchemaName, baseTableName, indexSchemaName, indexName,
				indexPartion, indexedColumnName, indexTblName, idxSubType,
				jcpropTableName, userInfo, threadCount);
		this.errorHandlingMode = parseErrorHandlingOption(haltOnBadFormat);
		this.tablePartition = tablePartition;
		this.tableType = subtype;
		this.duplicateFiltering = duplicateFiltering;
		this.insertSessionCount = insertSessionCount;
		// Only 0 and 1 pass; for example 2 or -1 throws, with the rejected value appended to the
		// message.
		if (insertSessionCount > 1 || insertSessionCount < 0) {
			throw new IllegalArgumentException(ERRMSG_INVALID_INSERT_SESSION_COUNT+" (was "+insertSessionCount+")");
		}
	}
	
	/**
	 * This constructor leaves tablePartition null and duplicateFiltering 0, so every
	 * duplicate-filtering check returns false.
	 */
	public IndexingInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String haltOnBadFormat, String subtype, int insertSessionCount) {
		super(idesc, userInfo, threadCount);
		this.errorHandlingMode = parseErrorHandlingOption(haltOnBadFormat);
		this.tableType = subtype;
		this.insertSessionCount = insertSessionCount;
	}

	/**
	 * Matching is case-insensitive and null means fail immediately. For example "Y", "TRUE" or "i"
	 * give "true"; "N", "false" or "C" give "false"; "NF" or "never" give "never"; any other input
	 * throws.
	 */
	public static String parseErrorHandlingOption(String haltOnBadFormat) {
		if (haltOnBadFormat == null) {
			return ON_ERROR_FAIL_IMMEDIATELY;
		}
		String userInputLc = haltOnBadFormat.toLowerCase();
		if (
				userInputLc.equals("y") ||
				userInputLc.equals(ON_ERROR_FAIL_IMMEDIATELY) ||
				userInputLc.equals("i")
				) {
			return ON_ERROR_FAIL_IMMEDIATELY;
		}
		if (
			userInputLc.equals("n") ||
			userInputLc.equals(ON_ERROR_FAIL_AT_COMPLETION) ||
			userInputLc.equals("c")
		) {
			return ON_ERROR_FAIL_AT_COMPLETION;
		}
		if (userInputLc.equals("nf") || userInputLc.equals(ON_ERROR_FAIL_NEVER)) {
			return ON_ERROR_FAIL_NEVER;
		}
		throw new IllegalArgumentException("Invalid option for haltOnBadFormat/haltOnError: "+haltOnBadFormat);
	}

	public String getTablePartition() {
		return this.tablePartition;
	}

	/**
	 * @return {@link #ON_ERROR_FAIL_IMMEDIATELY},{@link #ON_ERROR_FAIL_AT_COMPLETION} or {@link #ON_ERROR_FAIL_NEVER}
	 */
	public String getErrorHandlingMode() {
		return errorHandlingMode;
	}

	public String getTableType() {
		return tableType;
	}

	public int getDuplicateFiltering() {
		return duplicateFiltering;
	}
	
	public boolean isDuplicateFiltering() {
		return (duplicateFiltering & DUPLICATE_FILTERING_ON) == DUPLICATE_FILTERING_ON;
	}
	
	public boolean isTautomerDuplicateFiltering() {
		return (duplicateFiltering & DUPLICATE_FILTERING_TAUTOMER) == DUPLICATE_FILTERING_TAUTOMER;
	}
	
	/**
	 * Both bits are required: 3 gives true, while 2 alone gives false because the ON bit is
	 * missing.
	 */
	public boolean isUniqueLikeDuplicateFiltering() {
		if (isDuplicateFiltering()) {
			return (duplicateFiltering & DUPLICATE_FILTERING_EXCLUSIVE) == DUPLICATE_FILTERING_EXCLUSIVE;
		}
		else {
			return false;
		}
	}
	
	public boolean isSkipAutoCalcCt() {
		return skipAutoCalcCt;
	}

	public int getInsertSessionCount() {
		return insertSessionCount;
	}
	
}
