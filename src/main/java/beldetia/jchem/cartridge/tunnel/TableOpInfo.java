/*
 * Serializable context shared by table and index operations: base schema and table, index schema,
 * name, partition and table, indexed column, index subtype, prop table, user and thread count. It
 * can be filled from a JCartIndexDescriptor, copied from another instance, or given each value by
 * subclasses through the protected constructor. The subclasses in this package add scan, search
 * and indexing settings on top. Most fields have a getter and a setter, but the index partition
 * has only a getter.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.io.Serializable;

public class TableOpInfo implements Serializable {

	private String baseSchemaName;
	private String baseTableName;
	private String indexSchemaName;
	private String indexPartition;
	private String indexName;
	private String indexTableQName;
	private boolean jchemTable;
	private String indexedColumn;
	private int indexSubType;
	private String jcpropTableName;
	private UserInfo userInfo;
	private int threadCount;
	
	/**
	 * Option name for the thread count; nothing in this class reads it.
	 */
	public static final String OPTNAME_THREAD_COUNT = "threadCnt";

	/**
	 * Reads every value from the descriptor, so idesc must not be null.
	 */
	public TableOpInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount) {
		this.baseSchemaName = idesc.getBaseTableSchema();
		this.baseTableName = idesc.getBaseTableName();
		this.indexSchemaName = idesc.getIndexSchemaName();
		this.indexName = idesc.getIndexName();
		this.indexPartition = idesc.getIndexPartitionName();
		this.jchemTable = idesc.isJChemTable();
		this.indexedColumn = idesc.getColName();
		this.indexTableQName = idesc.getIdxTableQName();
		this.indexSubType = idesc.getIdxSubType();
		this.jcpropTableName = idesc.getJcptName();
		// setUserInfo is public and overridable, so a subclass override runs here before the
		// subclass's own fields are initialized.
		setUserInfo(userInfo);
		this.threadCount = threadCount;
	}
	
	/**
	 * Field-by-field copy; the UserInfo reference is shared, not cloned, so changes to that object
	 * show in both instances.
	 */
	public TableOpInfo(TableOpInfo tableOpInfo) {
		this.baseSchemaName = tableOpInfo.baseSchemaName;
		this.baseTableName = tableOpInfo.baseTableName;
		this.indexSchemaName = tableOpInfo.indexSchemaName;
		this.indexName = tableOpInfo.indexName;
		this.indexPartition = tableOpInfo.indexPartition;
		// Goes through the overridable getter rather than the field, so a subclass override of
		// getIndexTableQName changes what gets copied.
		this.indexTableQName = tableOpInfo.getIndexTableQName();
		this.indexSubType = tableOpInfo.indexSubType;
		this.jcpropTableName = tableOpInfo.jcpropTableName;
		setUserInfo(tableOpInfo.userInfo);
		this.jchemTable = tableOpInfo.jchemTable;
		this.indexedColumn = tableOpInfo.indexedColumn;
		this.threadCount = tableOpInfo.threadCount;
	}

	/**
	 * Several adjacent String parameters are positional, so a swapped argument compiles and
	 * silently mixes up names; jchemTable is not a parameter and stays false.
	 */
	protected TableOpInfo(String baseSchemaName, String baseTableName,
			String indexSchemaName, String indexName, String indexPartion,
			String indexedColumnName, String indexTblName, int idxSubType,
			String jcpropTableName, UserInfo userInfo, int threadCount) {
		super();
		this.baseSchemaName = baseSchemaName;
		this.baseTableName = baseTableName;
		this.indexSchemaName = indexSchemaName;
		this.indexName = indexName;
		this.indexPartition = indexPartion;
		this.indexedColumn = indexedColumnName;
		this.indexTableQName = indexTblName;
		this.indexSubType = idxSubType;
		this.jcpropTableName = jcpropTableName;
		this.userInfo = userInfo;
		this.threadCount = threadCount;
	}

	public String getBaseSchemaName() {
		return baseSchemaName;
	}

	public void setBaseSchemaName(String baseSchemaName) {
		this.baseSchemaName = baseSchemaName;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public void setBaseTableName(String baseTableName) {
		this.baseTableName = baseTableName;
	}

	public String getIndexSchemaName() {
		return indexSchemaName;
	}

	public void setIndexSchemaName(String indexSchemaName) {
		this.indexSchemaName = indexSchemaName;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	
	/**
	 * @return base table name including its schema name
	 */
	public String getTableQName() {
		// For example "SCOTT" and "MOLS" give "SCOTT.MOLS"; a null schema gives "null.MOLS".
		return baseSchemaName+"."+baseTableName;
	}

	public String getIndexTableQName() {
		return indexTableQName;
	}

	public void setIndexTableQName(String indexTableName) {
		this.indexTableQName = indexTableName;
	}

	public int getIndexSubType() {
		return indexSubType;
	}

	public void setIndexSubType(int indexSubType) {
		this.indexSubType = indexSubType;
	}

	public String getJcpropTableName() {
		return jcpropTableName;
	}

	public void setJcpropTableName(String jcpropTableName) {
		this.jcpropTableName = jcpropTableName;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * The only synchronized accessor; with no setter, the value is fixed after construction.
	 */
	public synchronized String getIndexPartition() {
		return indexPartition;
	}
	
	//TODO indexPartition setter

	public boolean isJChemTable() {
		return jchemTable;
	}

	public void setJchemTable(boolean jchemTable) {
		this.jchemTable = jchemTable;
	}

	public String getIndexedColumn() {
		return indexedColumn;
	}

	public void setIndexedColumn(String indexedColumn) {
		this.indexedColumn = indexedColumn;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	/**
	 * Leaves out threadCount; userInfo prints through its own toString.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("TableOpInfo[baseSchemaName="+baseSchemaName);
		buff.append(", baseTableName="+baseTableName);
        buff.append(", indexSchemaName="+indexSchemaName);
        buff.append(", indexName="+indexName);
        buff.append(", indexPartition="+indexPartition);        
        buff.append(", indexTableName="+indexTableQName);
        buff.append(", indexSubType="+indexSubType);
        buff.append(", jcpropTableName="+jcpropTableName);
        buff.append(", indexedColumn="+indexedColumn);
        buff.append(", jchemTable="+jchemTable);
        buff.append(", userInfo="+userInfo);
        buff.append("]");
		return buff.toString();
	}

}
