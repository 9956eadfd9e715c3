package beldetia.jchem.cartridge.tunnel;

/**
 * Request to resume a suspended index update: the server applies the base table changes logged
 * by the given session since the suspension.
 */
public class IndexUpdateInfo extends IndexingInfo {

    /**
     * The cartridge session id (jcsessionid) whose logged changes are to be applied.
     */
    public String sessionIdToResume;

    /**
     * indexTblName is the index table name without its schema. The error handling mode is the
     * default (fail immediately) and the table type is unset. The report procedure and the
     * user's text are not kept: the server has no use for them.
     */
    public IndexUpdateInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTblName, int idxSubType, String jcpropTableName,
            UserInfo userInfo, int threadCount, String indexedColumnName,
            int insertSessionCount, String tablePartition, int duplicateFiltering,
            String reportProcedure, String sessionIdToResume, String userString) {
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
                indexPartition, indexTblName, idxSubType, jcpropTableName,
                userInfo, threadCount, indexedColumnName, tablePartition,
                null, null, duplicateFiltering, insertSessionCount);
        this.sessionIdToResume = sessionIdToResume;
    }

}
