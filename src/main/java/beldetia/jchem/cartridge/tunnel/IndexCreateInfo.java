package beldetia.jchem.cartridge.tunnel;

/**
 * Request to create and fill the index table of a new domain index. Null settings mean the
 * server's defaults. The tablespace, storage clause and structural fingerprint configuration are
 * not kept: the server has no use for them.
 */
public class IndexCreateInfo extends IndexingInfo {

    public String standardizerConfig;
    /**
     * {number of fingerprint bits, bits set per pattern, pattern length}, or null for the
     * defaults.
     */
    public int[] fpProps;
    public boolean absoluteStereo;
    /**
     * Chemical terms whose values get their own index table column, without and with the column
     * name given (AUTOCALCCT, AUTOCALCCTWCN); null when none.
     */
    public String[] autoCalcCts;
    public String[] autoCalcCtsWcn;

    public IndexCreateInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTblName, int idxSubType, String jcpropTableName,
            UserInfo userInfo, int threadCount, String indexedColumnName,
            int duplicateFiltering, int insertSessionCount, String tablespace,
            String standardizerConfig, int[] fpProps, String tablePartition,
            String structuralFpConfig, boolean absoluteStereo, String storageClause,
            String haltOnError, String tableType, String[] autoCalcCts,
            String[] autoCalcCtsWcn) {
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
                indexPartition, indexTblName, idxSubType, jcpropTableName,
                userInfo, threadCount, indexedColumnName, tablePartition,
                haltOnError, tableType, duplicateFiltering, insertSessionCount);
        this.standardizerConfig = standardizerConfig;
        this.fpProps = fpProps;
        this.absoluteStereo = absoluteStereo;
        this.autoCalcCts = autoCalcCts;
        this.autoCalcCtsWcn = autoCalcCtsWcn;
    }

}
