/*
 * Request for inserting one structure into an indexed table, holding table-level fields plus
 * per-structure fields that reset() clears.
 */
package beldetia.jchem.cartridge.tunnel;

public class InsertReqData extends RequestData {

	public String tableName;

	public boolean isJChemTable;
	public String propTableName;
	public String tableTimeStamp;
	public String structure;
	public String userDefinedColMap;
	public boolean haltOnBadFormat;

	/**
	 * The first element is read as the fingerprint bit count when InsertRespData.setFpsEmpty
	 * builds an empty fingerprint array.
	 */
	public int[] fingerPrintProps;
	public String flags;
	
	public int structuralFpColCount;
	public MdMetaData[] mdMetaData;

	/**
	 * Table name, JChem flag, prop table, timestamp and mdMetaData survive a reset; only the
	 * per-structure input is cleared.
	 */
	public void reset() {
		structure = null;
		userDefinedColMap = null;
		haltOnBadFormat = false;
		fingerPrintProps = null;
		structuralFpColCount = 0;
		flags = null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("tableName="+tableName);
		sb.append(", isJChemTable="+isJChemTable);
		sb.append(", propTableName="+propTableName);
		sb.append(", tableTimeStamp="+tableTimeStamp);
		sb.append(", structure="+structure);
		sb.append(", userDefinedColMap="+userDefinedColMap);
		sb.append(", haltOnBadFormat="+haltOnBadFormat);
		return sb.toString();
	}

}
