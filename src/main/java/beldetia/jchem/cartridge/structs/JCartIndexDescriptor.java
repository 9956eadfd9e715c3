/*
 * Describes either a cartridge index (by index schema, name and partition) or a JChem table (by
 * table name and property table name), and resolves its index table name, property table, column
 * and index-level JChem properties. The static get methods build a fresh descriptor through one of
 * the private constructors, then getCachedOrNew decides whether to return it or an equal-timestamp
 * descriptor from one of two JVM-wide static maps. Most properties are loaded lazily on first use,
 * through JcMetaDataFunctions or the remote "MiscellaniousServer", and held in fields until reset
 * clears them. The inherited init methods supply the JChem property values for this index or
 * table.
 */
package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JCartIndexDescriptor extends JCartDefaultProperties {
    private final static JCartLogger logger =
            JCartLogger.getLogger(JCartIndexDescriptor.class);

    /**
     * Keyed by the table name exactly as passed to get, then '.', then the property table name,
     * e.g. "SCOTT.MOLS.JChemProperties"; a null jcptName gives a key ending in ".null".
     */
    private static final Map byTableName = new HashMap();
    /**
     * Keyed by schema, index name and partition exactly as passed, not upper-cased, so
     * "scott.idx.null" and "SCOTT.IDX.null" are separate entries.
     */
    private static final Map byIndexName = new HashMap();

    private JcMetaDataFunctions metaData;
    private RmiDirectory rmiDirectory;
    // only used to cache calls to dispatcher
    private Integer idxCompatibility;

    /**
     * Set only by init0; the JChem-table constructor leaves it at 0.
     */
    private int idxSubType;
    
    /**
     * Maps each auto-calculated chemterm expression to its column name; built on the first
     * getChemTermColumn call and dropped by reset.
     */
    private Map chemTermsMap;

    /**
     * Null until getTableType first runs.
     */
    private Integer idxTableType;

    /**
     * the owner of the base table. Not necessarily the owner of the index.
     */
    private String baseTableSchema;

    /**
     * the name of the base table. Not necessarily in the same schema as the index/idxTable
     */
    private String baseTableName;
    
    private String indexSchemaName;
    private String indexName;
    private String indexPartitionName;

    /**
     * SCHEMA.TABLE key for every property lookup; init0 upper-cases it, the JChem-table
     * constructor does not.
     */
    private String idxTableQName;
    /**
     * Set only by init0, as the part of idxTableQName after its first dot.
     */
    private String idxTableName;
    private String colName;
    private String jcptName;
    /**
     * True when the descriptor stands for a JChem table rather than a cartridge index table; it is
     * passed to every metadata call.
     */
    private boolean isJChemTable;
    // used to support chemterms on (oracle) columns
    private ChemTermColSupport ctColSupp;
    
    /**
     * Builds a descriptor for a JChem table; a null or empty jcptName falls back to
     * "JChemProperties". Index schema, name and partition stay null.
     */
    private JCartIndexDescriptor(DbSession dbSession, String jchemTableName, String jcptName) throws Exception {
        super(dbSession);
        this.metaData = new JcMetaDataFunctions(dbSession);
        this.rmiDirectory = RmiDirectory.instance(dbSession);
        this.isJChemTable = true;
        if ( (jcptName != null) && !jcptName.equals("") )
            this.jcptName = jcptName;
        else {
            this.jcptName = "JChemProperties";
        }

        // Splits at the first dot: "SCOTT.MOLS" gives schema "SCOTT" and table "MOLS"; "MOLS"
        // alone takes the session's real user as schema.
        int dotPos = jchemTableName.indexOf('.');
        if (dotPos == -1) {
            this.baseTableSchema = dbSession.getRealUser();
        } else {
            this.baseTableSchema = jchemTableName.substring(0, dotPos);
            jchemTableName = jchemTableName.substring(dotPos + 1);
        }
        this.baseTableName = jchemTableName;

        // idxTableQName is used for getting the JChem properties and thus should be
        // schema qualified.
        this.idxTableQName = this.baseTableSchema + '.' + jchemTableName;
        // Read eagerly because getCachedOrNew compares this value with the cached descriptor's to
        // decide whether the cache entry is still current.
        this.validityTimestamp = metaData.getJChemPropertyForIndex(
                this.jcptName, idxTableQName, this.isJChemTable, "validityTimestamp");
    }

    private JCartIndexDescriptor(DbSession dbSession, String idxSchema, String idxName,
                                 String idxPartition, String baseTableSchema,
                                 String baseTableName, String colName) throws Exception {
        super(dbSession);
        init0(dbSession, idxSchema, idxName, idxPartition,
              baseTableSchema, baseTableName, colName);
    }

    /**
     * Passes a null column name, so init0 reads the column from all_ind_columns.
     */
    private JCartIndexDescriptor(DbSession dbSession, TableOpInfo tableInfo) throws Exception {
        this(dbSession, tableInfo.getIndexSchemaName(), tableInfo.getIndexName(),
             tableInfo.getIndexPartition(), tableInfo.getBaseSchemaName(),
             tableInfo.getBaseTableName(), null);
    }

    /**
     * The order matters: idxTableQName must be final before jcptName, idxSubType and
     * validityTimestamp are looked up, since they are keyed by it.
     */
    private void init0(DbSession dbSession, String idxSchema, String idxName,
                       String idxPartition, String baseTableSchema,
                       String baseTableName, String colName) throws Exception {
        this.dbSession = dbSession;
        this.metaData = new JcMetaDataFunctions(dbSession);
        this.rmiDirectory = RmiDirectory.instance(dbSession);

        indexSchemaName = idxSchema.toUpperCase();
        indexName = idxName.toUpperCase();
        indexPartitionName = idxPartition;
        idxTableQName = metaData.getIdxTableQName(indexSchemaName, indexName,
                idxPartition, false);
        // No index table name from the metadata means the index sits on a JChem table; its name
        // then comes from the metadata or from the base table arguments.
        this.isJChemTable = (idxTableQName == null);
        if (isJChemTable) {
            if (baseTableName == null)
                idxTableQName = metaData.getIdxTableQNameForJcTable(
                        indexSchemaName, indexName, idxPartition);
            else {
                String schema = baseTableSchema;
                if (baseTableSchema == null)
                    schema = dbSession.getImpersonatedUser();
                idxTableQName = schema + '.' + baseTableName;
            }
        }
        idxTableQName = idxTableQName.toUpperCase();

        // With no dot, dotPos is -1 and substring(0) keeps the whole name.
        int dotPos = idxTableQName.indexOf('.');
        idxTableName = idxTableQName.substring(dotPos + 1);
        this.jcptName = metaData.getPropertyTableName(indexSchemaName, indexName,
                                                      idxPartition);
        // A null property table name is logged, then checkIdxStatus throws if the index is missing
        // or not VALID; if it passes, initialization continues with jcptName null.
        if (jcptName == null) {
            if (logger.isWarningEnabled())
                logger.warning("jcptName=null for " + idxSchema + "." + idxName + "." +
                               idxPartition + " (" + idxTableQName + ")");
            // Trying to see if the index is corrupted:
            checkIdxStatus(indexSchemaName, indexName);
        }
        
        // These may stay null; the getters fill them lazily from the index definition.
        this.baseTableSchema = baseTableSchema; // can be null!
        this.baseTableName = baseTableName; // can be null!

        // Without a column argument, the first row from all_ind_columns for this owner and index
        // is used; no row raises a RuntimeException.
        if (colName == null) {
            if (logger.isDebugEnabled())
                logger.debug("JCartIndexDescriptor: TODO: column name is not recieved as arugment, obtaining it from the dictionary...\n" + JCartLogger.stackTrace(new Exception()));
            String sql =
                    "select column_name from all_ind_columns" + " where index_owner = ?" +
                    " and index_name = ?";
            PreparedStatement pstmt = dbSession.prepareStatement(sql);
            ResultSet rs = null;
            try {
                pstmt.setString(1, indexSchemaName);
                pstmt.setString(2, indexName);
                rs = pstmt.executeQuery();
                if (!rs.next())
                    throw new RuntimeException("Statement returned no result: " + sql +
                                               " [index_owner=" + indexSchemaName + ", index_name=" +
                                               indexName + "]");
                this.colName = rs.getString(1);
            } finally {
                dbSession.close(rs, pstmt);
            }
        } else {
            // Quotes become spaces and the ends are trimmed: "\"MOL\"" becomes " MOL " and then
            // "MOL".
            this.colName = colName.replace('"',
                                           ' ').trim(); // strip quotes from the column name
        }

        this.idxSubType = this.metaData.getIdxSubType(jcptName, idxTableQName, isJChemTable);
        this.validityTimestamp =
                metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable,
                                                  "validityTimestamp");
    }

    /**
     * (Attempts to) check the status of the index in case we suspect a damaged index.
     *
     * @param idxSchema the index owner
     * @param idxName the index name
     * @throws Exception if no such index exists, or something in the index is not valid
     */
    private void checkIdxStatus(String idxSchema, String idxName) throws Exception {
        // Builds "select status, domidx_status, domidx_opstatus from all_indexes ..." so all three
        // status columns come from one row.
        String[] stati = {"status", "domidx_status", "domidx_opstatus"};
        StringBuffer buffer = new StringBuffer("select ");
        for (int i = 0; i < stati.length; i++) {
            String statusName = stati[i];
            if (i > 0) buffer.append(", ");
            buffer.append(statusName);
        }
        buffer.append(" from all_indexes ");
        // Only indexes of the JC_IDXTYPE index type owned by the cartridge owner schema match.
        buffer.append("where ityp_owner = ? and ityp_name = 'JC_IDXTYPE' ");
        buffer.append("and owner = ? and index_name = ?");

        PreparedStatement pstmt = dbSession.prepareStatement(buffer.toString());
        ResultSet rs = null;
        try {
            // Bind order follows the placeholders: cartridge owner, index owner, index name.
            int paramIdx = 1;
            pstmt.setString(paramIdx++, dbSession.getCartOwnerSchema());
            pstmt.setString(paramIdx++, idxSchema);
            pstmt.setString(paramIdx++, idxName);
            rs = pstmt.executeQuery();

            if (!rs.next())
                throw new IllegalArgumentException("No such index: " + idxSchema + "." + idxName);

            // Checks the columns in array order and throws on the first one whose value is not
            // "VALID".
            for (int i = 0; i < stati.length; i++) {
                String statusName = stati[i];
                String statusValue = checkStatus(rs, statusName);
                if (statusValue != null)
                    throw new RuntimeException(statusName + " is " + statusValue + " for " +
                                               idxSchema + "." + idxName);
            }
        } finally {
            dbSession.close(rs, pstmt);
        }
    }

    /**
     * Requires the index schema and name, so it fails with IllegalStateException on a descriptor
     * whose index fields are null, such as after reset. Other failures are logged and rethrown as
     * RuntimeException carrying only the message.
     */
    private void setBaseTableSchemaAndName() {
        try {
            if (indexSchemaName == null || indexName == null)
                throw new IllegalStateException("baseTableSchema and indexSchemaName and indexName are all null");
            String[] baseTableSchemaAndName =
                metaData.getBaseTableSchemaAndName(indexSchemaName, indexName);
            this.baseTableSchema = baseTableSchemaAndName[0];
            this.baseTableName = baseTableSchemaAndName[1];
        } catch (IllegalStateException ise) {
            throw ise;
        } catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error(e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns null for "VALID" and the raw status text otherwise, so callers treat non-null as a
     * failure.
     */
    private String checkStatus(ResultSet rs, String statusName) throws SQLException {
        String status = rs.getString(statusName);
        if (status.equals("VALID")) return null;
        return status;
    }


    /**
     * Clears identifying fields and lazily loaded values so they are reloaded on next use;
     * idxTableQName, idxTableName, idxSubType, metaData and ctColSupp are kept.
     */
    public void reset() {
        absoluteStereo = null;
        standardizerConfig = JcCartContstants.UNINITIALIZED_STRING;
        mdMetaData = JCartDefaultProperties.UNINITIALIZED_MDDATA;
        fingerPrintProps = null;
        validityTimestamp = null;
        jcptName = null;
        isJChemTable = false;
        baseTableSchema = null;
        baseTableName = null;
        indexSchemaName = null;
        indexName = null;
        indexPartitionName = null;
        colName = null;
        idxTableType = null;
        idxCompatibility = null;
        if (chemTermsMap != null) {
            chemTermsMap.clear();
            chemTermsMap = null;
        }
    }

    /**
     * Loaded lazily, because the index constructors may leave the base table fields null.
     */
    public String getBaseTableSchema() {
        if (baseTableSchema == null) setBaseTableSchemaAndName();
        return baseTableSchema;
    }

    public String getBaseTableName() {
        if (baseTableName == null) setBaseTableSchemaAndName();
        return baseTableName;
    }

    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexPartitionName() {
        return indexPartitionName;
    }

    public String getIdxTableQName() {
        return idxTableQName;
    }

    public String getIdxTableName() {
        return idxTableName;
    }
    
    public String getColName() {
        return colName;
    }

    public String getJcptName() {
        return jcptName;
    }

    public int getIdxSubType() {
        return idxSubType;
    }

    public boolean isJChemTable() {
        return isJChemTable;
    }

    /**
     * Fetched once and cached; initTautomerDuplicateFiltering uses it.
     */
    public int getTableType() throws Exception {
        if (idxTableType == null)
            idxTableType =
                    new Integer(metaData.getTableType(jcptName, idxTableQName, isJChemTable));
        return idxTableType;
    }

    /**
     * Asks the remote server once, passing a TableOpInfo built from this descriptor, and caches
     * the answer until reset.
     */
    public int getIdxCompatibility() throws Exception {
        if (idxCompatibility == null) {
            Miscellanious misc =
                    (Miscellanious) rmiDirectory.getServer("MiscellaniousServer");
            idxCompatibility =
                    new Integer(misc.idxCompatibility(createTableOpInfo(), isJChemTable));
        }

        return idxCompatibility;
    }
    
    //standardizerconfig for the index/column represented by the descriptor
    protected String initStandardizerConfig() throws Exception {
        String propertyName = "standardizerConfig";
        return metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable,
                                                 propertyName);
    }
    
    //genericTautomerProtectsChirality for the index/column represented by the descriptor
    protected Boolean initProtectTautomerChirality() throws Exception {
        // Defaults to true when the property is absent; any other text than exactly "true", such
        // as "TRUE", gives false.
        boolean b = true;
        String propertyName = "genericTautomerProtectsChirality";
        String s =
                metaData.getJChemPropertyForIndex(jcptName, idxTableQName,
                                                  isJChemTable, propertyName);
        if (s != null)
            b = s.equals("true");
        return new Boolean(b);
    }
    
    //tautomerDuplicateFiltering for the index/column represented by the descriptor
    public Boolean initTautomerDuplicateFiltering()
            throws Exception {
            
        // Table types 4 and 3 always yield false without reading or caching the property; other
        // types read it once into the inherited field, with true as default.
        int tableType = getTableType();
        if (tableType == 4 || 
            tableType == 3) {
            return new Boolean(false);
        }
        else {      
            if (tautomerDuplicateFiltering == null) {
                boolean b = true;
                String propertyName = "tautomerDuplicateFiltering";
                String s =
                        metaData.getJChemPropertyForIndex(jcptName, idxTableQName,
                                                          isJChemTable, propertyName);
                if (s != null)
                    b = s.equals("true");
                tautomerDuplicateFiltering = new Boolean(b);
            }
            return tautomerDuplicateFiltering;
        }
    }

    // defaulted isAbsoluteStereo with cxOptions
    public boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception {
        
        // The stored property is parsed once; Boolean(String) is true only for "true" in any case,
        // and a missing property takes the default.
        if (absoluteStereo == null) {
            String v = initAbsoluteStereo();
            if (v == null) //default value
                absoluteStereo = JChemProperties.ABSOLUTE_STEREO_DEFAULT;
            else
                absoluteStereo = new Boolean(v);
        }
        
        // An absoluteStereo option starting with 't' or 'T', e.g. "true", returns the stored
        // property with the cached value as fallback; other values and no option leave the choice
        // to the superclass.
        if (cxOptions != null && cxOptions.getStringValue("absoluteStereo") != null) {
            char opt = cxOptions.getValue("absoluteStereo")[0];
            switch(opt) {
            case 't': case 'T':
                return metaData.getJChemPropertyAsBoolean(jcptName, idxTableQName, isJChemTable, 
                    "absoluteStereo", absoluteStereo);
            }
        }

        return super.isAbsoluteStereo(cxOptions);
    }
    
    protected String initAbsoluteStereo() throws Exception {
        return metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, 
                         "absoluteStereo");
    }


    /**
     * Returns the fingerprint bit count, ones count and edge count in that order; a missing value
     * makes Integer.parseInt throw NumberFormatException, after a stderr message for the bit
     * count.
     */
    protected int[] initFingerPrintProps() throws Exception  {
        String tmpStr = null;
        int[] r = new int[3];

        tmpStr =
                metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable,
                                                  "fingerprint.numberOfBits");

        if (tmpStr == null)
            System.err.println("No property 'fingerprint.numberOfBits' in table " +
                               jcptName + " for index table " + idxTableQName);
        r[0] = Integer.parseInt(tmpStr);

        tmpStr =
                metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable,
                                                  "fingerprint.numberOfOnes");
        r[1] = Integer.parseInt(tmpStr);

        tmpStr =
                metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable,
                                                  "fingerprint.numberOfEdges");
        r[2] = Integer.parseInt(tmpStr);

        return r;
    }

    //number of structural fingerprint colums
    protected Integer initStructuralFpColCount() throws Exception {
        // The property text is parsed as an integer; a missing or non-numeric value throws
        // NumberFormatException.
        String propertyName =  "fingerprint.numberOfStrucFPCols";
        return new Integer(metaData.getJChemPropertyForIndex(jcptName, 
                       idxTableQName, isJChemTable, propertyName));
    }

    /**
     * Asks the remote server for the molecular descriptor metadata of this index; the debug output
     * lists their names only.
     */
    protected MdMetaData[] initMdMetaData() throws Exception {
        Miscellanious misc = (Miscellanious) rmiDirectory.getServer("MiscellaniousServer");
        MdMetaData[] mmd = misc.getMdMetaData(createTableOpInfo(), isJChemTable);
        if (logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            // debug
            for (int i = 0; i < mmd.length; i++) {
                if (i > 0) sb.append(", ");
                MdMetaData mdMetaData = mmd[i];
                sb.append(mdMetaData.name);
            }
            logger.debug("initMdMetaData: returning " + sb + " for " + idxTableQName);
        }
        return mmd;
    }
    

    /**
     * Wraps this descriptor and the session's user info for the remote calls of
     * getIdxCompatibility and initMdMetaData.
     */
    public TableOpInfo createTableOpInfo() throws SQLException {
        return new TableOpInfo(this, dbSession.getUserInfo(), 0);

    }
    
    /*
     * Get the name of the column of this index that holds the value of
     * the given chemterm.
    */
    public String getChemTermColumn(String expression) throws Exception {
       // The first call loads every auto-calculated chemterm and its column into the map; later
       // calls only look up, and an expression not among them returns null.
       if (chemTermsMap == null) {
          if (ctColSupp == null)
              ctColSupp = new ChemTermColSupport(dbSession);
          String[] cts =
               ctColSupp.getAutoCalcCts(jcptName, idxTableQName, isJChemTable);
          chemTermsMap = new HashMap();
          for (int i = 0; i < cts.length; i++) {
             String ct = cts[i];
             // The table name is upper-cased here, which matters for descriptors from the
             // JChem-table constructor, whose name is not upper-cased.
             String colName = ctColSupp.getChemTermColumn(
                         jcptName, idxTableQName.toUpperCase(), isJChemTable, ct);
             chemTermsMap.put(ct, colName);
          }
       }
       return (String) chemTermsMap.get(expression); 
    }
    

    public String toString() {
        return getClass().getName() + "[super = " + super.toString() +
        		", jcptName = " + jcptName + ", isJChemTable = " + isJChemTable + 
        		", tableSchemaName = " + baseTableSchema + ", tableName = " + baseTableName + 
        		", indexSchemaName = " + indexSchemaName + ", indexName = " + indexName + ", " +
        		"indexPartitionName = " + indexPartitionName + ", colName = "+colName+
                ", idxTableType = " + idxTableType + ", chemTermsMap=" + chemTermsMap +
                ", idxSubType=" + idxSubType + ", validityTimestamp=" + validityTimestamp + "]";
    }
    
    /**
     * A new descriptor, with its database reads, is built on every call, even when a cached one is
     * returned, because its timestamp is needed for the comparison.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String jchemTableName,
                                           String jcptName) throws Exception {
        JCartIndexDescriptor newDesc =
            new JCartIndexDescriptor(dbSession, jchemTableName, jcptName);
        String key = jchemTableName + '.' + jcptName;
        return getCachedOrNew(dbSession, byTableName, key, newDesc);
    }

    private static JCartIndexDescriptor getCachedOrNew(DbSession dbSession, Map cache,
                                                       String key,
                                                       JCartIndexDescriptor newDesc) throws
                                                                                     Exception {
        // Outside a JavaStoredProcSession the fresh descriptor is returned and the cache is left
        // untouched.
        if (!(dbSession instanceof JavaStoredProcSession)) {
            return newDesc; // don't cache if we aren't in a persistent context
        }
        JCartIndexDescriptor cached = (JCartIndexDescriptor) cache.get(key);
        if (cached != null) {
            // Reuse needs a non-null timestamp equal to the fresh one; a null timestamp never
            // matches, so such descriptors are rebuilt on every call.
            if (cached.validityTimestamp != null &&
                cached.validityTimestamp.equals(newDesc.validityTimestamp)) {
                return cached;

            } else {
                if (logger.isDebugEnabled())
                    logger.debug("getCachedOrNew: different validity timestamp: cached descriptor=" +
                                 cached + ", new descriptor=" + newDesc);
            }
        } else {
            if (logger.isDebugEnabled())
                logger.debug("getCachedOrNew: descriptor is not cached in " + cache + ": " +
                             newDesc);
        }
        // A missing or stale entry is replaced by the fresh descriptor.
        cache.put(key, newDesc);
        return newDesc;
    }

    public static JCartIndexDescriptor get(DbSession dbSession, String idxSchema,
                                           String idxName,
                                           String idxPartition) throws Exception {
        return get(dbSession, idxSchema, idxName, idxPartition, null, null, null);
    }
    
    /**
     * "SCOTT.MYIDX" gives schema "SCOTT" and index "MYIDX"; a name with no dot uses the real user.
     * The partition is always null here.
     */
    public static JCartIndexDescriptor get(DbSession dbSession, String idxQName)
            throws Exception {
        int dotPos = idxQName.indexOf('.');
        if (dotPos == -1)
            return get(dbSession, dbSession.getRealUser(), idxQName, null);
        else {
            String idxSchema = idxQName.substring(0, dotPos);
            String idxName = idxQName.substring(dotPos + 1);
            return get(dbSession, idxSchema, idxName, null);
        }
    }

    public static JCartIndexDescriptor get(DbSession dbSession, String idxSchema,
                                           String idxName, String idxPartition,
                                           String baseTableSchema,
                                           String baseTableName,
                                           String colName) throws Exception {
        JCartIndexDescriptor newDesc =
            new JCartIndexDescriptor(dbSession, idxSchema, idxName, idxPartition,
                                                                                       baseTableSchema,
                                                                                       baseTableName,
                                                                                       colName);
        // A null partition appears as "null" in the key, e.g. "SCOTT.MYIDX.null".
        String key = idxSchema + '.' + idxName + '.' + idxPartition;
        return getCachedOrNew(dbSession, byIndexName, key, newDesc);
    }
    
    public static JCartIndexDescriptor get(DbSession dbSession,
                                           TableOpInfo tableInfo) throws Exception {
        // Only the index identity is taken from tableInfo; base table names and column are
        // resolved later.
        return get(dbSession, tableInfo.getIndexSchemaName(), tableInfo.getIndexName(),
                   tableInfo.getIndexPartition(), null, null, null);
    }
    
    /**
     * Empties both static maps, which are shared by every session in this JVM.
     */
    public static void clearCache() {
        byTableName.clear();
        byIndexName.clear();
    }

    /**
     * Both names are derived only from idxTableQName.
     */
    public String getUpdateLogTableName() {
        return Indexing.generateUpdateLogTableName(this.idxTableQName);
    }

    public String getUpdateLogSeqName() {
        return Indexing.generateUpdateLogSeqName(this.idxTableQName);
    }

    public JcMetaDataFunctions getMetaDataFunctions() {
        return this.metaData;
    }

}
