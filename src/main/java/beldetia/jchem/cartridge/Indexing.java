/*
 * Runs the database-side lifecycle of a structure index: creating, dropping, truncating, altering
 * and rebuilding it, plus suspending and resuming its updates. Options arrive as a comma-separated
 * "name=value" string and are parsed with CxOptions. Heavy work is packed into info objects and
 * handed to getRmiTunnel().process or to the "IndexServer" and "AdminServer" RMI servers. This
 * class itself runs the DDL for the helper tables and sequences, and edits rows in the property
 * and master index tables. It shares a lazily created JcMetaDataFunctions and a static in-memory
 * map of suspended indexes, so suspendIndexUpdate must run in the same JVM before
 * resumeIndexUpdate unless forceResume names the session to resume.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartDefaultProperties;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CacheRegistrationBase;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleResultSet;

/**
 * Static entry points called from stored procedures; getRmiTunnel, trace, checkTableVersion and
 * incrementUpdateCounter are not declared here, so they come from JFunctions or its ancestors.
 */
public class Indexing extends JFunctions {

    private static final JCartLogger logger = JCartLogger.getLogger(Indexing.class);
    /**
     * Name of the index sequence.
     */
    public static final String IDXSEQ = "JCHEMIDX_SEQ";
    public static final String IDX_PARAM_DUPFILTER = "duplicateFiltering";
    public static final String IDX_PARAM_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";
    public static final String IDX_PARAM_DUPFILTER_TAUTOMER = "tautomerDuplicateFiltering";
    public static final String IDX_PARAM_GENTAUT_PROTCHIR = "genericTautomerProtectsChirality";
    /**
     * Index subtype value for structure indexes.
     */
    public static final int IDX_SUBTYPE_STRUCTURE = 0;
    /**
     * Index subtype value for binary fingerprint indexes.
     */
    public static final int IDX_SUBTYPE_FINGERPRINT = 1;
    /**
     * Name of the CREATE INDEX parameter idxSubType.
     */
    public static final String IDX_SUBTYPE_PROPKEY = "idxSubType";
    /**
     * Value of the idxSubType option that selects IDX_SUBTYPE_FINGERPRINT; indexCreate compares it
     * after lower-casing, so "FP" also matches, while any other value silently keeps the structure
     * subtype.
     */
    public static final String IDX_SUBTYPE_OPTVALUE_FINGERPRINT = "fp";
    /**
     * Option key read with default 0 by create, alter, rebuild and resume and passed unchanged
     * into the info objects sent for processing.
     */
    public static final String OPTNAME_INSERT_SESSION_COUNT = "insSessCnt";
    /**
     * Maps getIndexName of the upper-cased schema, name and partition to the userString given at
     * suspend time; it lives only in memory, so suspension state is visible only to code running
     * in this class's JVM.
     */
    private static Map suspendedIndexList = new HashMap();

    /**
     * Creates the shared JcMetaDataFunctions on first use, bound to the session returned by
     * JavaStoredProcSession.instance() at that moment, and returns the cached instance afterwards.
     */
    private static JcMetaDataFunctions getMetaData() {
        if (metaData == null) {
            metaData = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        return metaData;
    }
    private static JcMetaDataFunctions metaData;

    /**
     * Public wrapper that turns any failure into the string returned by handleTopLevelError, so
     * callers get null on success and an error text otherwise instead of an exception.
     */
    public static String indexCreate(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String tblPartition, String colName,
            String param) throws Exception {
        try {
            indexCreate(idxSchema, idxName, idxPartition, tblSchema, tblName,
                    tblPartition, colName, param, false);
        } catch (Exception e) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }

        return null;
    }

    /**
     * Validates options, then follows one of two paths: for an isJChemTable target it only
     * registers metadata for the existing table, otherwise it drops any leftover index of the same
     * name and sends an IndexCreateInfo to build a new index table; it returns 0 and reports every
     * failure by throwing.
     */
    private static int indexCreate(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String tblPartition, String colName,
            String param, boolean rebuild) throws Exception {
        // The returned session is discarded; the call is made before any option parsing or
        // metadata work.
        JavaStoredProcSession.instance();

        // Only these names are accepted by the parser; the two repeatable ones may appear several
        // times and are read back as lists with getValueList.
        final String[] allowedOptions = {
                "JCHEMPROPERTIESTABLE", "TABLESPACE", "STORAGE", "DEBUGLEVEL",
                "ABSOLUTESTEREO", "FP_SIZE", "FP_BIT", "PAT_LENGTH",
                "STD_CONFIG", "REGENERATETABLE", "BUILDTYPE", "PASSWORD",
                "STRUCTURALFP_CONFIG",
                "HALTONBADFORMAT", "HALTONERROR",
                "TABLETYPE", "STRUCTURETYPE",
                "AUTOCALCCT", "AUTOCALCCTWCN",
                "DUPLICATEFILTERING", "TDF", "EXCLUSIVEDF",
                "IDXSUBTYPE",
                "threadCnt", OPTNAME_INSERT_SESSION_COUNT};
        final String[] repeatableOptions = {"AUTOCALCCT", "AUTOCALCCTWCN"};

        // Checked before any option is parsed or object touched, so an over-long name fails with
        // no side effects; a 22-character name passes, a 23-character one throws.
        if (idxName.length() > 22) {
            throw new Exception("Please, use an index name less than 23 characters long. The maximum " +
                    "length of JChem Cartridge index names is currently " + 22 + " characters.");
        }

        // Default property table lives in the index schema; a JCHEMPROPERTIESTABLE value replaces
        // it, and a value without a dot gets the real user as schema, e.g. "MYPROPS" becomes
        // "<realUser>.MYPROPS" while "S.MYPROPS" is kept as given.
        String jcptName = idxSchema + ".JChemProperties";

        CxOptions jcOptions = new CxOptions(allowedOptions,
                repeatableOptions, param, ",", '=');

        String optionValue = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");

        if (optionValue != null) {
            jcptName = optionValue;

            int dotPos = jcptName.indexOf('.');

            if (dotPos == -1) {
                jcptName = JavaStoredProcSession.instance().getRealUser() + "." + jcptName;
            }
        }

        // This flag decides most of the rules below: many options are rejected when it is true,
        // and it selects the registration-only branch at the end.
        boolean isJChemTable = JcMetaDataFunctions.getJspInstance().isJChemTable(jcptName,
                tblSchema + "." + tblName);
        int idxSubType = IDX_SUBTYPE_STRUCTURE;

        {
            String idxSubTypeString = jcOptions.getStringValue(IDX_SUBTYPE_PROPKEY);
            if (idxSubTypeString != null) {
                if (isJChemTable) {
                    throw new IllegalArgumentException(IDX_SUBTYPE_PROPKEY + "is " +
                            "not supported with JChem structure tables");
                }
                // Example: idxSubType=Fp lower-cases to "fp" and selects IDX_SUBTYPE_FINGERPRINT;
                // idxSubType=structure keeps IDX_SUBTYPE_STRUCTURE without an error.
                if (idxSubTypeString.toLowerCase().equals(IDX_SUBTYPE_OPTVALUE_FINGERPRINT))
                    idxSubType = IDX_SUBTYPE_FINGERPRINT;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("idxSubType=" + idxSubType);
        }


        /** The following default values are used unless
         * a specific configuration attribute is present
         * in the param option string argument.
         */

        String stdConfig = JCartDefaultProperties.getInstance(JavaStoredProcSession.instance()).getStandardizerConfig();
        // Seeded from the "absoluteStereo" key and JChemProperties.ABSOLUTE_STEREO_DEFAULT; the
        // ABSOLUTESTEREO block further down re-reads the value only after checking the table kind.
        boolean absoluteStereo = jcOptions.getBoolValue("absoluteStereo", JChemProperties.ABSOLUTE_STEREO_DEFAULT);

        // Both stay null when their options are absent, which is passed through to IndexCreateInfo
        // as "not given".
        String tablespaceName = null;
        String storageClose = null;

        optionValue = jcOptions.getStringValue("TABLESPACE");
        if (optionValue != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException
                        ("The TABLESPACE parameter can not be  specified with JChem tables");
            }
            tablespaceName = optionValue;
        }
        optionValue = jcOptions.getStringValue("STORAGE");
        if (optionValue != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException
                        ("The STORAGE parameter can not be  specified with JChem tables");
            }
            storageClose = optionValue;
        }

        /**
         * All the following options are invalid in case the index
         * is being created on a JChem table. Should such options be
         * present, an exception is thrown.
         */
        optionValue = jcOptions.getStringValue("ABSOLUTESTEREO");
        // Reached only when the option is present, so a default-valued absoluteStereo never
        // triggers the table-kind error.
        if (optionValue != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException
                        ("The absoluteStereo parameter can not be  specified with JChem tables");
            }
            absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", absoluteStereo);
        }


        /** These will be needed for fingerprint creation.
         * If a parameter is omitted, its default value
         * will be used for fingerprint creation.
         */
        int fp_size = -1;
        // The -1 values mean "not given"; an fp_size of -1 later makes fp_props null so that
        // default fingerprint settings are used.
        int fp_bit = -1;
        int pat_length = -1;

        String structFpConfig = null;

        int debug = 0;
        // Default used when neither haltOnBadFormat nor haltOnError is present.
        String haltOnError = "true";
        String sFpSize = jcOptions.getStringValue("FP_SIZE");
        String sFpBit = jcOptions.getStringValue("FP_BIT");
        String sPatLength = jcOptions.getStringValue("PAT_LENGTH");

        // FP_SIZE alone is accepted, but FP_BIT or PAT_LENGTH needs all three; e.g.
        // FP_SIZE=16,FP_BIT=2 without PAT_LENGTH throws here, and FP_SIZE=16 alone leaves fp_bit
        // and pat_length at -1.
        if ((sFpBit != null && (sFpSize == null || sPatLength == null))
                || (sPatLength != null && (sFpSize == null || sFpBit == null))) {
            throw new Exception("If FP_BIT or PAT_LENGTH are specified, all three fingerprint " +
                    "properties should be specified.");
        }

        if (sFpSize != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table. " +
                        "Fingerprint properties cannot be defined in the parameters string.");
            }
            // A non-numeric value throws NumberFormatException from parseInt, aborting the create
            // before any table is touched.
            fp_size = Integer.parseInt(sFpSize);
            if (sFpBit != null) {
                fp_bit = Integer.parseInt(sFpBit);
            }
            if (sPatLength != null) {
                pat_length = Integer.parseInt(sPatLength);
            }
        }


        // A given STD_CONFIG replaces the default standardizer configuration read earlier from
        // JCartDefaultProperties.
        optionValue = jcOptions.getStringValue("STD_CONFIG");
        if (optionValue != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException
                        ("The parameter STD_CONFIG cannot be used  for tables that have been generated by JChem.");
            }
            stdConfig = optionValue;
        }


        optionValue = jcOptions.getStringValue("REGENERATETABLE");
        // Only the value "true", in any case, triggers regeneration; other values are ignored, and
        // the option is accepted only for isJChemTable targets.
        if (optionValue != null && optionValue.equalsIgnoreCase("true")) {
            if (!isJChemTable) {
                throw new IllegalArgumentException("The option REGENERATETABLE can be specified " +
                        "only with a JChem generated tabel.");
            }
            // Regeneration is requested only when checkTableVersion fails with a message
            // containing "regenerate"; any other failure is rethrown, and a passing check does
            // nothing.
            try {
                checkTableVersion(JavaStoredProcSession.instance(),
                        jcptName, tblSchema + "." + tblName);
            } catch (Exception e) {
                if (e.getMessage().indexOf("regenerate") == -1) {
                    throw e;
                }
                JcTableInfo jcTableInfo = new JcTableInfo();
                jcTableInfo.tableName = tblSchema + "." + tblName;
                jcTableInfo.jcPropTableName = jcptName;
                jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
                // Operation code understood by the tunnel for this JcTableInfo request; it is
                // passed through unchanged.
                jcTableInfo.operation = 2;
                getRmiTunnel().process(jcTableInfo);
            }
        }

        optionValue = jcOptions.getStringValue("STRUCTURALFP_CONFIG");
        if (optionValue != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table. " +
                        "Configuration for structural keys cannot be defined as an index parameter.");
            }
            structFpConfig = optionValue;
        }

        // haltOnError is read after haltOnBadFormat, so when both are given the haltOnError value
        // wins.
        haltOnError = jcOptions.getStringValue("haltOnBadFormat",
                haltOnError);
        haltOnError = jcOptions.getStringValue("haltOnError",
                haltOnError);
        String tableTypeString;
        // tableType takes precedence; structureType is consulted only when tableType is absent,
        // and either one is rejected for isJChemTable targets.
        tableTypeString = jcOptions.getStringValue("tableType");
        if ((tableTypeString != null) && isJChemTable) {
            if (isJChemTable) {
                throw new Exception("In the case of JChem structure tables, " +
                        "table type should be specified during table creation.");
            }
        }
        if (tableTypeString == null) {
            tableTypeString = jcOptions.getStringValue("structureType");
            if ((tableTypeString != null) && isJChemTable) {
                if (isJChemTable) {
                    throw new Exception("In the case of JChem structure tables, " +
                            "structure type should be specified during table creation.");
                }
            }
        }

        // Registration-only path: no index table is built, the existing table's version is
        // checked, cache ids are registered and the index is mapped to its property table in the
        // master metadata.
        if (isJChemTable) { //register in the JChemProperties table
            checkTableVersion(JavaStoredProcSession.instance(),
                    jcptName, tblSchema + "." + tblName);
            getMetaData().initMetadataMaybe(idxSchema);

            registerCacheIds(JavaStoredProcSession.instance().getUserInfo(), jcptName);

            String idxQName = JcMetaDataFunctions.getJspInstance().getIdxQName(idxSchema, idxName, idxPartition);

            getMetaData().setMasterProperty(
                    idxSchema, idxQName + ".JChemProperties", jcptName);
            // debug is 0 in every path shown, so the stored debuglevel is "0".
            getMetaData().setMasterProperty(
                    idxSchema, idxQName + ".debuglevel", "" + debug);
            // Reading fingerprint.numberOfBits serves as the test that the table is registered in
            // the property table; any failure becomes a RuntimeException naming both tables.
            try {
                //check the fingerprint number of bits
                getMetaData().getJChemPropertyForIndex(jcptName, tblSchema + "." + tblName,
                        true, "fingerprint.numberOfBits");
            } catch (Exception ex) {
                ex.printStackTrace();
                String msg = tblName + " is not a valid JChem table, " +
                        "it is not registered in " + jcptName + ". [" + ex.getMessage() + "]";
                System.err.println(msg);
                throw new RuntimeException(msg);
            }
        } else {
            // The first entry is FP_SIZE times 32, e.g. FP_SIZE=16 gives 512, followed by fp_bit
            // and pat_length as given.
            int fp_props[] = {fp_size * 32, fp_bit, pat_length};

            if (fp_size == -1) {
                fp_props = null;
            }

            // Removes any earlier index of the same name before building; it returns 0 immediately
            // when the master table does not exist yet.
            indexDrop(idxSchema, idxName, idxPartition, tblSchema, tblName);

            /* Note that the above drop command also removes entries
             * from the master index table.
             */
            getMetaData().initMetadataMaybe(idxSchema);
            if (logger.isDebugEnabled()) {
                logger.debug("Meta data intialized");
            }

            /**
             * The SQL statements above must be committed now.
             */
            JavaStoredProcSession.instance().getConnection().commit();
            // Stays null when AUTOCALCCT is absent; otherwise holds every repeated value in the
            // order the list returns them.
            String[] ctArray = null;
            {
                ArrayList ctlist = jcOptions.getValueList("AUTOCALCCT");
                if (ctlist != null) {
                    ctArray = new String[ctlist.size()];
                    ctlist.toArray(ctArray);
                }
            }
            String[] ctWcnArray = null;
            {
                ArrayList ctWcnList = jcOptions.getValueList("AUTOCALCCTWCN");
                if (ctWcnList != null) {
                    ctWcnArray = new String[ctWcnList.size()];
                    ctWcnList.toArray(ctWcnArray);
                }
            }
            // Flags combine independently: DUPLICATEFILTERING sets ON and TDF sets TAUTOMER, while
            // EXCLUSIVEDF adds EXCLUSIVE only together with DUPLICATEFILTERING, e.g.
            // EXCLUSIVEDF=true alone gives 0 and with DUPLICATEFILTERING=true gives ON|EXCLUSIVE.
            int duplicateFilteringFlags = 0;
            boolean duplicateFiltering = jcOptions.getBoolValue("DUPLICATEFILTERING", false);
            if (duplicateFiltering) {
                duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_ON;
            }
            boolean tautomerDuplicateFiltering = jcOptions.getBoolValue("TDF", false);
            if (tautomerDuplicateFiltering) {
                duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_TAUTOMER;
            }
            boolean uniqueLikeDuplicateFiltering = jcOptions.getBoolValue("EXCLUSIVEDF", false);
            if (duplicateFiltering && uniqueLikeDuplicateFiltering) {
                duplicateFilteringFlags |= IndexingInfo.DUPLICATE_FILTERING_EXCLUSIVE;
            }

            // Checked only here on the non-JChem path, after indexDrop and the commit have already
            // run.
            if ((idxSubType == IDX_SUBTYPE_FINGERPRINT) &&
                    tableTypeString != null) {
                throw new IllegalArgumentException("idxSubType cannot be specified with neither the tableType " +
                        "nor the structureType option.");
            }

            final UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
            // Both counts default to 0 when not given and are forwarded unchanged.
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
            // Bundles every parsed setting; fp_props, ctArray and ctWcnArray may be null, which
            // stands for "not given".
            IndexCreateInfo info = new IndexCreateInfo(
                    tblSchema, tblName,
                    idxSchema, idxName, idxPartition,
                    null, idxSubType, jcptName, userInfo, threadCount,
                    colName, duplicateFilteringFlags, insertSessionCount,
                    tablespaceName, stdConfig, fp_props, tblPartition,
                    structFpConfig, absoluteStereo, storageClose,
                    haltOnError, tableTypeString, ctArray, ctWcnArray);
            if (logger.isDebugEnabled()) {
                logger.debug("About to call getRmiTunnel().process(info)" +
                        " with " + info);
            }
            // The actual index build is carried out by the tunnel call; failures surface as
            // exceptions from it.
            getRmiTunnel().process(info);
            if (logger.isDebugEnabled()) {
                logger.debug("Call getRmiTunnel().process(info) returned");
            }
        }

        return 0;
    }

    /**
     * Registers the cache ids through the admin server.
     * @param userInfo
     * @param jchemPropertiesTableName
     * @throws Exception 
     */
    private static void registerCacheIds(final UserInfo userInfo, final String jchemPropertiesTableName) throws Exception {
        // Looks up the "AdminServer" entry in RmiDirectory; it is called from the isJChemTable
        // create path and from indexRebuild, each time with the index's property table name.
        final Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
        admin.registerCacheIds(userInfo, jchemPropertiesTableName);
    }

    /**
     * Called by indexDrop once the master index table holds no rows; it drops the master table,
     * then the schema's index sequence, then jc_idx_udop, and any not-found error returns from the
     * method at that step.
     */
    private static void cleanUpMetadata(String idxSchema) throws Exception {
        String stmt = "DROP TABLE " + getMetaData().getMasterIdxTableName(idxSchema);
        try {
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() == 942) { //obj not exist
                return;
            } else {
                throw sqlE;
            }
        }

        try {
            stmt = "DROP SEQUENCE " + idxSchema + "." + IDXSEQ;
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() == 2289) { //sequence does not exist
                return;
            } else {
                throw sqlE;
            }
        }

        try {
            stmt = "drop table " + idxSchema + ".jc_idx_udop";
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() == 942) { //obj not exist
                return;
            } else {
                throw sqlE;
            }
        }
    }

    /**
     * Overload that uses the shared lazily created metadata helper.
     */
    public static void createUpdateLogTable(String idxTableQName) throws Exception {
        createUpdateLogTable(getMetaData(), idxTableQName);
    }

    /**
     * Creates "<idxTableQName>_UL" with an update_id key, an update_info text column and a cache
     * id column sized by CacheRegistrationBase.CACHE_ID_LENGTH; an existing table makes the DDL
     * fail.
     */
    public static void createUpdateLogTable(final JcMetaDataFunctions metaData,
            final String idxTableQName) throws Exception {
        String sql = "CREATE TABLE " + generateUpdateLogTableName(idxTableQName) +
                " (update_id number(10) primary key, update_info varchar2(20), " +
                CacheRegistrationBase.CACHE_ID_FIELD_NAME + " varchar2(" +
                CacheRegistrationBase.CACHE_ID_LENGTH + "))";

        metaData.execDDLStatement(sql);
    }

    /**
     * Any error other than the not-found code propagates, so dropping a table that was never
     * created is not an error.
     */
    public static void dropUpdateLogTable(String logTableName) throws Exception {
        String sql = "DROP TABLE " + logTableName;
        try {
            getMetaData().execDDLStatement(sql);
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() != 942) { //obj not exist
                throw sqle;
            }
        }
    }

    /**
     * Example: "S.IDX_T" gives "S.IDX_T_UL"; indexDrop uses this derivation when no descriptor is
     * available.
     */
    public static String generateUpdateLogTableName(String idxTableQName) {
        return idxTableQName + "_UL";
    }

    public static void createUpdateLogSequence(String idxTableQName) throws Exception {
        createUpdateLogSequence(getMetaData(), idxTableQName);
    }

    /**
     * Sequence "<idxTableQName>_USQ" starts at 1 and increments by 1.
     */
    public static void createUpdateLogSequence(final JcMetaDataFunctions metaData,
            final String idxTableQName) throws Exception {
        String sql = "CREATE SEQUENCE " + generateUpdateLogSeqName(idxTableQName) +
                " INCREMENT BY 1 START WITH 1";
        metaData.execDDLStatement(sql);
    }

    /**
     * Tolerates only the sequence-not-found code, mirroring dropUpdateLogTable.
     */
    static void dropUpdateLogSequence(String logTableSeqName) throws Exception {
        String sql = "DROP SEQUENCE " + logTableSeqName;
        try {
            getMetaData().execDDLStatement(sql);
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() != 2289) { //sequence does not exist
                throw sqle;
            }
        }
    }

    /**
     * Example: "S.IDX_T" gives "S.IDX_T_USQ".
     */
    public static String generateUpdateLogSeqName(String idxTableQName) {
        return idxTableQName + "_USQ";
    }

    /**
     * Completing an index table currently means only adding the cd_hash index.
     */
    public static void completeIndexTable(JcMetaDataFunctions metaData,
            String idxTblQName) throws Exception {
        createCdHashIndex(metaData, idxTblQName);
    }

    //creates the index on cd_hash
    public static void createCdHashIndex(JcMetaDataFunctions metaData,
            String idxTblQName) throws Exception {
        // The index is named by appending "hx" to the qualified table name, e.g. "S.T" gives
        // "S.Thx" on S.T(cd_hash); removeCdHashIndex relies on the same derivation.
        String stmt = "CREATE INDEX " + idxTblQName + "hx ON "
                + idxTblQName + "(cd_hash)";
        metaData.execDDLStatement(stmt);
    }

    public static void removeCdHashIndex(JcMetaDataFunctions metaData,
            String idxTblQName) throws Exception {
        // No error code is filtered here, so a missing index raises the SQLException to the
        // caller.
        String stmt = "DROP INDEX " + idxTblQName + "hx";
        metaData.execDDLStatement(stmt);
    }

    public static void createIdxUpdateSuspendLogTable(final String idxSchema,
            final String idxName, final String idxPartition) throws Exception {
        createIdxUpdateSuspendLogTable(getMetaData(), idxSchema, idxName, idxPartition);
    }

    /**
     * Columns: rid holds the row id as text, dmltype the operation code passed to
     * logSuspendedIdxUpdate, and jcsessionid the getJcId value that resumeIndexUpdate later
     * filters on.
     */
    public static void createIdxUpdateSuspendLogTable(final JcMetaDataFunctions metaData,
            final String idxSchema, final String idxName, final String idxPartition) throws Exception {
        String logTableName = generateSuspUpdateTableQName(
                idxSchema, idxName, idxPartition);

        String stmt = "CREATE TABLE " + logTableName + "("
                + "rid VARCHAR2(100), dmltype NUMERIC(1,0), "
                + "is_duplicate NUMERIC(1,0), jcsessionid VARCHAR2(100)"
                + ")";

        metaData.execDDLStatement(stmt);
    }

    /**
     * Not-found errors for the table and the sequence code are both swallowed; every other SQL
     * error propagates.
     */
    public static void dropIdxUpdateSuspendLogTable(String idxSchema,
            String idxName, String idxPartition) throws Exception {
        String logTableName = generateSuspUpdateTableQName(
                idxSchema, idxName, idxPartition);
        String stmt = "DROP TABLE " + logTableName;

        try {
            getMetaData().execDDLStatement(stmt);
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 942) { //obj not exist
                return;
            } else if (sqle.getErrorCode() != 2289) { //sequence does not exist
                throw sqle;
            }
        }
    }

    public static int exchangePartitions(String localIdxSchema,
            String localIdxName, String localIdxPartition,
            String globalIdxSchema, String globalIdxName) throws Exception {
        // Every call throws, whatever the arguments.
        throw new UnsupportedOperationException(
                "ALTER TABLE EXCHANGE PARTITION " +
                        "is not supported with the INCLUDING INDEXES CLAUSE");
    }

    /**
     * Removes all traces of an index: remote descriptor data, the index table and its companions
     * (unless the index sits on the base table), property rows, master rows, and finally the
     * shared metadata when no index is left; it returns 0 in each path that does not throw.
     */
    public static int indexDrop(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName) throws Exception {
        PreparedStatement ps = null;
        OracleResultSet rset = null;
        String stmt;
        boolean isJChemTable = false;

        String masterTable = getMetaData().getMasterIdxTableName(idxSchema);

        // No master table means no index was ever registered for this schema, so there is nothing
        // to drop.
        if (!(getMetaData().tableExists(masterTable))) {
            return 0;
        }

        // A null qualified index table name is taken to mean the index lives on the base table
        // itself, which is then never dropped.
        String idxTableQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition);
        if (idxTableQName == null) {
            // assume the index to be on a JChem structure table
            isJChemTable = true;
            idxTableQName = tblSchema + "." + tblName;
        }

        String jcptName = null;
        try {
            // When no property table is recorded, the remote cleanup and the property-row delete
            // are both skipped.
            jcptName = getMetaData().getPropertyTableName(idxSchema, idxName, idxPartition);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("indexDrop: jcptName=" + jcptName);
        }

        JCartIndexDescriptor idxDesc = null;
        if (jcptName != null) {
            idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, null);

            UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
            // The descriptor is sent to the tunnel with the operation code shown; the code is
            // passed through unchanged.
            MdInfo info = new MdInfo(idxDesc, uInfo, 0, 2, null);
            getRmiTunnel().process(info);
        }

        if (!isJChemTable) {
            try {
                // Each drop below tolerates its own not-found code, so a partly created index can
                // still be dropped.
                getMetaData().execDDLStatement("DROP TABLE " + idxTableQName + " CASCADE CONSTRAINTS");
                logger.warning("Index table " + idxTableQName + " has been dropped.");
            } catch (SQLException sqle) {
                if (sqle.getErrorCode() != 942) { //obj not exist
                    throw sqle;
                }
            }

            try {
                getMetaData().execDDLStatement("DROP SEQUENCE " + idxTableQName + "_SQ");
            } catch (SQLException sqle) {
                if (sqle.getErrorCode() != 2289) { //sequence does not exist
                    throw sqle;
                }
            }

            // Names come from the descriptor when one was read; otherwise they are derived from
            // the qualified table name with the _UL and _USQ suffixes.
            if (idxDesc == null) {
                dropUpdateLogTable(generateUpdateLogTableName(idxTableQName));
                dropUpdateLogSequence(generateUpdateLogSeqName(idxTableQName));
            } else {
                dropUpdateLogTable(idxDesc.getUpdateLogTableName());
                dropUpdateLogSequence(idxDesc.getUpdateLogSeqName());
            }
            dropIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
        }

        if ((jcptName != null) && (!isJChemTable)) {
            // Deletes rows about this index table, e.g. for "s.t" the patterns are
            // "%idxtable.S.T.%" and "update.S.T.%" after upper-casing.
            stmt = "DELETE " + jcptName + " WHERE prop_name LIKE ? OR prop_name LIKE ?";

            ps = JavaStoredProcSession.instance().prepareStatement(stmt);
            try {
                ps.setString(1, "%idxtable." + idxTableQName.toUpperCase() + ".%");
                ps.setString(2, "update." + idxTableQName.toUpperCase() + ".%");

                ps.execute();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Closed in finally so that a failed delete does not leak the statement.
                JavaStoredProcSession.instance().close(null, ps);
                ps = null;
            }
        }

        // drop from jc_idx master index table
        stmt = "DELETE " + masterTable + " WHERE prop_name LIKE ?";
        // Example: schema "s" and index "idx" give the pattern "S.IDX.%", covering every master
        // row of that index.
        String propNameLike = (idxSchema + "." + idxName).toUpperCase() + ".%";

        try {
            ps = JavaStoredProcSession.instance().prepareStatement(stmt);
            ps.setString(1, propNameLike);

            ps.execute();
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
            ps = null;
        }

        // look if there are other entries in the jc_idx master index table
        stmt = "SELECT count(*) FROM " + masterTable;

        try {
            ps = JavaStoredProcSession.instance().prepareStatement(stmt);
            rset = (OracleResultSet) ps.executeQuery();

            // count(*) always yields one row; a zero count means this was the last index, so the
            // schema-level metadata objects are removed.
            rset.next();
            if (rset.getInt(1) == 0) {
                cleanUpMetadata(idxSchema);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Error while dropping index");
            throw ex;
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
            ps = null;
        }
        return 0;
    }

    public static int indexTruncate(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName) throws Exception {

        // Unlike the other entry points, the session here comes from DbSessionBase.getCurrent.
        DbSession dbSession = DbSessionBase.getCurrent();
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(dbSession, idxSchema, idxName,
                idxPartition, tblSchema, tblName, null);

        // Indexes on the base table itself have no separate index table, so truncation is a no-op
        // returning 0.
        if (idxDesc.isJChemTable()) {
            return 0;
        }

        Index index = (Index) RmiDirectory.instance().getServer("IndexServer");
        // The numeric arguments are passed to IndexingInfo as given; truncation itself runs on the
        // "IndexServer".
        IndexingInfo ii = new IndexingInfo(idxDesc, dbSession.getUserInfo(), 1, null, null, 1);
        index.truncateIndex(ii);

        return 0;
    }

    public static int indexAlter(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String tblPartition,
            String colName, String params, int alterOption)
            throws Exception {
        // Pure delegation; all dispatch on alterOption happens in indexAlterUc.
        return indexAlterUc(idxSchema, idxName,
                idxPartition, tblSchema, tblName, tblPartition,
                colName, params, alterOption);
    }

    private static int indexAlterUc(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String tblPartition,
            String colName, String params, int alterOption)
            throws Exception {
        // Dispatch: 0 applies parameter changes, 2 rebuilds, 1 returns -1 without doing anything,
        // 5 and any other value throw IllegalArgumentException.
        switch (alterOption) {
            case 0:
                String[] allowedOptions = {
                        "resumeIndexUpdate",
                        "addAutoCalcCt", "delAutoCalcCt",
                        "addAutoCalcCtWcn", "delAutoCalcCtWcn",
                        "addMdDesc",
                        "delMdDesc",
                        "addMdConf",
                        "delMdConf"};
                String[] repeatableOptions = {
                        "addAutoCalcCt", "delAutoCalcCt",
                        "addAutoCalcCtWcn", "delAutoCalcCtWcn"};

                CxOptions jcOptions = new CxOptions(allowedOptions,
                        repeatableOptions, params, ",", '=');

                // The descriptor is looked up with the column name, unlike the drop path which
                // passes null.
                JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
                final UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
                int threadCount = jcOptions.getIntValue("threadCnt", 0);
                int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                String[] addCts = null;
                String[] delCts = null;
                String[] addCtsWcn = null;
                String[] delCtsWcn = null;
                List<?> l;

                l = jcOptions.getValueList("addAutoCalcCt");
                // Absent or empty lists leave the arrays null, which the receiver sees as "nothing
                // to add or delete".
                if (l != null && l.size() > 0) {
                    addCts = new String[l.size()];
                    l.toArray(addCts);
                }

                l = jcOptions.getValueList("delAutoCalcCt");
                if (l != null && l.size() > 0) {
                    delCts = new String[l.size()];
                    l.toArray(delCts);
                }

                l = jcOptions.getValueList("addAutoCalcCtWcn");
                if (l != null && l.size() > 0) {
                    addCtsWcn = new String[l.size()];
                    l.toArray(addCtsWcn);
                }

                l = jcOptions.getValueList("delAutoCalcCtWcn");
                if (l != null && l.size() > 0) {
                    delCtsWcn = new String[l.size()];
                    l.toArray(delCtsWcn);
                }

                AlterIndexInfo aii = new AlterIndexInfo(idesc, userInfo, threadCount, "true", null, insertSessionCount, delCts, addCts, delCtsWcn, addCtsWcn);
                // Order matters: the alteration is processed first, then the update log is cleared
                // and the update counter bumped, and only after that are molecular-descriptor
                // options applied.
                getRmiTunnel().process(aii);
                truncateUpdateLogTable(aii);
                incrementUpdateCounter(idesc.getIdxTableQName(), idesc.getJcptName(), false);

                // Reached only after the alteration above has been processed, so an exception
                // thrown by indexAlterMD comes after that work is done.
                indexAlterMD(idesc, params, alterOption, idesc.getJcptName(), idesc.isJChemTable(), jcOptions);

                return 0;

            case 2:

                return indexRebuild(idxSchema, idxName, idxPartition, tblSchema,
                        tblName, colName, params);

            case 1:

                return -1;

            case 5:

                throw new IllegalArgumentException("Illegal option for ALTER INDEX: AlterIndexUpdBlockRefs");

            default:

                throw new IllegalArgumentException(
                        "Illegal option for ALTER INDEX: "
                        + alterOption);
        }
    }

    private static void truncateUpdateLogTable(final IndexingInfo ii) throws Exception {
        final Index index = (Index) RmiDirectory.instance().getServer("IndexServer");
        index.truncateUpdateLogTable(ii);
    }

    /**
     * Checks ADDMDDESC, DELMDDESC, ADDMDCONF and DELMDCONF in that order and acts only on the
     * first one present; later ones in the same call are ignored, and with none present it returns
     * 0 without any action.
     */
    private static int indexAlterMD(JCartIndexDescriptor idxDesc, String params, int alterOption, String jcptName, boolean isJChemTable, CxOptions jcOptions) throws Exception {
        String optionValue;
        if (isJChemTable) {
            throw new UnsupportedOperationException("Molecular Descriptor administriation is currently not supported through this interface.");
        }
        optionValue = jcOptions.getStringValue("ADDMDDESC");
        if (optionValue != null) {
            UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
            CreateMolDescInfo info = new CreateMolDescInfo(idxDesc, uInfo, threadCount, insertSessionCount, optionValue);
            getRmiTunnel().process(info);
            return 0;
        }
        optionValue = jcOptions.getStringValue("DELMDDESC");
        if (optionValue != null) {
            UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            // The operation codes passed to MdInfo in the three branches below are forwarded
            // unchanged to the tunnel.
            MdInfo info = new MdInfo(idxDesc, uInfo, threadCount, 1, optionValue);
            getRmiTunnel().process(info);
            return 0;
        }
        optionValue = jcOptions.getStringValue("ADDMDCONF");
        if (optionValue != null) {
            UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            MdInfo info = new MdInfo(idxDesc, uInfo, threadCount, 3, optionValue);
            getRmiTunnel().process(info);
            return 0;
        }
        optionValue = jcOptions.getStringValue("DELMDCONF");
        if (optionValue != null) {
            UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
            int threadCount = jcOptions.getIntValue("threadCnt", 0);
            MdInfo info = new MdInfo(idxDesc, uInfo, threadCount, 4, optionValue);
            getRmiTunnel().process(info);
            return 0;
        }

        return 0;
    }

    /**
     * Rebuilds a non-structure-table index: parses rebuild options, decides whether data
     * recalculation may be skipped, sends an IndexRebuildInfo, optionally stores absoluteStereo,
     * then clears the update log and bumps the update counter.
     */
    private static int indexRebuild(String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, String colName, String param) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("User name: " + JavaStoredProcSession.instance().getConnection().getMetaData().getUserName()
                    + ", real user: " + JavaStoredProcSession.instance().getRealUser());
        }
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        if (idxDescriptor.isJChemTable()) {
            throw new IllegalArgumentException("ALTER INDEX REBUILD is not supported " +
                    "for JChem structure tables.");
        }

        // Cache ids are registered for the property table before any rebuild option is checked.
        registerCacheIds(JavaStoredProcSession.instance().getUserInfo(), idxDescriptor.getJcptName());

        boolean upgradeOnly = false;
        boolean skipAutoCalcCt = false;
        boolean skipRecalc = false;

        String tablespaceName = null;
        String storageClose = null;

        String[] allowedOptions = {"UPGRADEONLY", "SKIPAUTOCALCCT", "SKIPRECALC",
                "TABLESPACE", "STORAGE", "ABSOLUTESTEREO", "threadCnt", OPTNAME_INSERT_SESSION_COUNT};
        // Uses the constructor without repeatable options, so none of these names takes a list of
        // values.
        CxOptions jcOptions = new CxOptions(allowedOptions, param, ",", '=');
        String optionValue = jcOptions.getStringValue("UPGRADEONLY");

        if (optionValue != null) {
            // Only "y", in any case, turns a flag on; values like "yes" or "true" leave it false.
            upgradeOnly = optionValue.toLowerCase().equals("y");
        }
        optionValue = jcOptions.getStringValue("SKIPAUTOCALCCT");
        if (optionValue != null) {
            skipAutoCalcCt = optionValue.toLowerCase().equals("y");
        }
        optionValue = jcOptions.getStringValue("SKIPRECALC");
        if (optionValue != null) {
            skipRecalc = optionValue.toLowerCase().equals("y");
        }


        // With upgradeOnly, fingerprint-subtype indexes return 0 untouched; otherwise a
        // compatibility of 0 turns on skipRecalc, a positive value only traces, and a negative one
        // rebuilds normally.
        if (upgradeOnly) {
            if (idxDescriptor.getIdxSubType() == IDX_SUBTYPE_FINGERPRINT) {
                String skipMessage =
                        "Index " +
                                idxDescriptor.getIndexSchemaName().toUpperCase() +
                                "." +
                                idxDescriptor.getIndexName().toUpperCase() +
                                " is of fingerprint subtype is not going to be rebuilt";
                trace(skipMessage);
                return 0;
            }

            if (idxDescriptor.getIdxCompatibility() >= 0) {
                String skipMessage =
                        "Index " +
                                idxDescriptor.getIndexSchemaName().toUpperCase() +
                                "." +
                                idxDescriptor.getIndexName().toUpperCase() +
                                " is not going to be recalculated " +
                                "as the parameter 'upgradeOnly=y' has been specified " +
                                "and this index is not older than the current version.";

                trace(skipMessage);

                if (idxDescriptor.getIdxCompatibility() == 0) {
                    skipRecalc = true;
                }
            }
        }

        // Skipping recalculation needs a compatibility of exactly 0; e.g. SKIPRECALC=y on an index
        // with compatibility -1 throws, while upgradeOnly on compatibility 0 passes because it
        // forces the same flag.
        if (skipRecalc && idxDescriptor.getIdxCompatibility() != 0) {
            throw new IllegalArgumentException("Cannot skip index data recalculation due to differing table versions");
        }

        optionValue = jcOptions.getStringValue("TABLESPACE");
        if (optionValue != null) {
            tablespaceName = optionValue;
        }
        optionValue = jcOptions.getStringValue("STORAGE");
        if (optionValue != null) {
            storageClose = optionValue;
        }


        final UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
        // The table type recorded for the index table is read from metadata and sent as its
        // decimal string.
        int tableType = getMetaData().getTableType(idxDescriptor.getJcptName(),
                idxDescriptor.getIdxTableQName(), 
                false);

        IndexRebuildInfo indexRebuildInfo = new IndexRebuildInfo(idxDescriptor, userInfo, threadCount, "true", String.valueOf(tableType),
                insertSessionCount, tablespaceName, storageClose, skipRecalc, skipAutoCalcCt);
        getRmiTunnel().process(indexRebuildInfo);


        // Applied only after the rebuild has been processed, and only when ABSOLUTESTEREO was
        // given; the value is stored as "true" or "false" in the property table.
        optionValue = jcOptions.getStringValue("ABSOLUTESTEREO");
        if (optionValue != null) {
            boolean absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", false);
            getMetaData().setJChemPropertyForIndex(idxDescriptor.getJcptName(),
                    idxDescriptor.getIdxTableQName(), false, "absoluteStereo", String.valueOf(absoluteStereo));
        }

        final String idxTableQname = idxDescriptor.getIdxTableQName();
        final IndexingInfo ii = new IndexingInfo(idxDescriptor, JavaStoredProcSession.instance().getUserInfo(), 1, null, null, 1);

        // Same closing steps as a parameter alter: clear the update log, then bump the update
        // counter.
        truncateUpdateLogTable(ii);
        incrementUpdateCounter(idxTableQname, idxDescriptor.getJcptName(), false);


        return 0;
    }


    private static void checkCreateSortableFormulaColumn(JCartIndexDescriptor idxDescriptor) throws Exception {
        // The always-false condition returns no rows but still yields column metadata for the
        // table.
        String sql = "select * from " + idxDescriptor.getIdxTableQName() + " where 1 = 2";

        ResultSet rs = null;
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);

        try {
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmeta = rs.getMetaData();

            final int colCount = rsmeta.getColumnCount();

            for (int i = 1; i <= colCount; ++i) {
                // Names are compared after lower-casing, so an existing CD_SORTABLE_FORMULA column
                // is found and the method returns without DDL.
                if (rsmeta.getColumnName(i).toLowerCase().equals(
                        "cd_sortable_formula")) {
                    return;
                }
            }
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }

        sql = "alter table " + idxDescriptor.getIdxTableQName() +
                " add (" + "cd_sortable_formula" + " varchar2(500))";

        getMetaData().execDDLStatement(sql);
    }

    public static String getIndexStatistics(String idxSchema, String idxName, String idxPartition) throws Exception {
        // Uses the descriptor overload without table or column names.
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
        UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
        FetchIndexStats info = new FetchIndexStats(idxDesc, userInfo);
        // The tunnel's result is cast to String; a different result type raises
        // ClassCastException.
        return (String) getRmiTunnel().process(info);
    }


    /**
     * Marks the index as suspended for this JVM: it ensures the suspend log table exists, stores
     * userString under the upper-cased index key, commits and returns null; suspending again
     * overwrites the stored userString.
     */
    public static String suspendIndexUpdate(String idxSchema, String idxName, 
    		String idxPartition, String userString)
        throws Exception {
        if (idxSchema == null) {
            throw new NullPointerException("The index owner's schema must not be null!");
        }
        if (idxName == null) {
            throw new NullPointerException("The index name must not be null!");
        }
        // Upper-casing makes the map key and table name match however the caller typed the names.
        idxSchema = idxSchema.toUpperCase();
        idxName = idxName.toUpperCase();
        if (idxPartition != null) {
            idxPartition = idxPartition.toUpperCase();
        }

        String suspUpdTblName =
            generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
        if (!getMetaData().tableExists(suspUpdTblName)) {
            createIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
        }
        suspendedIndexList.put(getIndexName(idxSchema, idxName, idxPartition), userString);

        // Commits so that the suspend log table DDL and any pending work are made permanent.
        JavaStoredProcSession.instance().getConnection().commit();

        return null;
    }

    /**
     * Key format for suspendedIndexList, e.g. ("S","I",null) gives "S.I" and ("S","I","P1") gives
     * "S.I_P1"; callers upper-case the parts first.
     */
    public static String getIndexName(
        String idxSchema, String idxName, String idxPartition) {
        String name = idxSchema + "." + idxName;
        if (idxPartition != null) {
            name += ("_" + idxPartition);
        }
        return name;
    }

    /**
     * Answers only from the in-memory map, so it reports false in a JVM where suspendIndexUpdate
     * was not called, even when the log table exists.
     */
    public static boolean isIdxUpdateSuspended(String idxSchema, String idxName,
    		String idxPartition) throws Exception {
        if (idxSchema == null) {
            throw new NullPointerException("The index owner's schema must not be null!");
        }
        if (idxName == null) {
            throw new NullPointerException("The index name must not be null!");
        }
        idxSchema = idxSchema.toUpperCase();
        idxName = idxName.toUpperCase();
        if (idxPartition != null) {
            idxPartition = idxPartition.toUpperCase();
        }

        return suspendedIndexList.keySet().contains(
                getIndexName(idxSchema, idxName, idxPartition));
    }

    /**
     * Records one DML event against a suspended index with this session's getJcId; names are used
     * as given, not upper-cased, and is_duplicate is left unset; no commit is made here.
     */
    public static void logSuspendedIdxUpdate(String idxSchema, String idxName,
    		String idxPartition, String rid, int dmlType)
        throws Exception {
        String logTable =
            generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
        String myId = JavaStoredProcSession.instance().getJcId();
        String sql = "INSERT INTO " + logTable +
            " (rid, dmltype, jcsessionid) VALUES(?,?,?)";

        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);

        try {
            pstmt.setString(1, rid);
            pstmt.setInt(2, dmlType);
            pstmt.setString(3, myId);
            pstmt.execute();
        } finally {
            JavaStoredProcSession.instance().close(null, pstmt);
        }
    }


    /**
     * Replays the updates logged while the index was suspended: it resolves the index and base
     * table, sends an IndexUpdateInfo for the chosen session id, deletes that session's log rows,
     * forgets the suspension and commits.
     */
    public static void resumeIndexUpdate(String idxSchema, String idxName,
    		String idxPartition, String options) throws Exception {
        final String RESUME_OPT_FORCE = "forceResume";
        final String RESUME_OPT_REPPROC = "reportProcedure";

        String tblSchema = null;
        String tblName = null;
        String colName = null;
        String tblPartition = null;
        String idxTblQName;
        String jcptName;

        if (idxSchema == null) {
            throw new NullPointerException("The index owner's schema must not be null!");
        }
        if (idxName == null) {
            throw new NullPointerException("The index name must not be null!");
        }
        idxSchema = idxSchema.toUpperCase();
        idxName = idxName.toUpperCase();
        if (idxPartition != null) {
            idxPartition = idxPartition.toUpperCase();
        }

        String[] allowedOptions = {RESUME_OPT_FORCE, RESUME_OPT_REPPROC};
        // Uses the two-argument constructor, so separators come from its defaults rather than the
        // explicit "," and '=' used elsewhere.
        CxOptions jcOptions = new CxOptions(allowedOptions, options);
        String reportProcedure = jcOptions.getStringValue(RESUME_OPT_REPPROC);

        jcptName = getMetaData().getPropertyTableName(idxSchema, idxName, idxPartition);

        idxTblQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition);
        // A missing index table name means the index is unknown, and resuming stops before any
        // change.
        if (idxTblQName == null) {
            throw new IllegalArgumentException(
                    "Invalid index name: " + idxSchema + "." + idxName);
        }

        String sessionIdToResume = JavaStoredProcSession.instance().getJcId();

        // If this JVM holds no suspension for the index, a non-empty forceResume value is used as
        // the session id to resume instead; an absent or empty value throws.
        if (!isIdxUpdateSuspended(idxSchema, idxName, idxPartition)) {
            String forceResume = jcOptions.getStringValue(RESUME_OPT_FORCE);
            if (forceResume == null || forceResume.length() <= 0) {
                throw new Exception("Update of this index is not suspended in this session");
            } else {
                sessionIdToResume = forceResume;
            }
        }
        String baseTblQName = getMetaData().getBaseTableQName(idxSchema, idxName);

        // The qualified base table name is split at its first dot, e.g. "S.T" gives schema "S" and
        // table "T".
        int dotPos = baseTblQName.indexOf('.');
        tblSchema = baseTblQName.substring(0, dotPos);
        tblName = baseTblQName.substring(dotPos + 1);
        colName = getMetaData().getIndexedColName(idxSchema, idxName);

        dotPos = idxTblQName.indexOf('.');
        // Only the unqualified part of the index table name is sent on, e.g. "S.T_IDX" gives
        // "T_IDX".
        String indexTableName = idxTblQName;
        if (dotPos != -1) {
            indexTableName = idxTblQName.substring(dotPos + 1);
        }

        // Commits before the remote processing starts.
        JavaStoredProcSession.instance().getConnection().commit();


        JCartIndexDescriptor idxDescriptor =
            JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName,
                    idxPartition, tblSchema, tblName, colName);
        int duplicateFiltering = getMetaData().getDuplicateFiltering(idxDescriptor);
        final UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
        int threadCount = jcOptions.getIntValue("threadCnt", 0);
        int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
        // Null when forcing the resume of a session that was not suspended here.
        String userString = 
			(String)suspendedIndexList.get(getIndexName(idxSchema, idxName, idxPartition));
        // tblPartition is still null at this point, and the 0 is passed as given.
        IndexUpdateInfo info = new IndexUpdateInfo(tblSchema, tblName, 
                idxSchema, idxName, idxPartition, indexTableName, 
                0, jcptName, userInfo, 
				threadCount, colName, insertSessionCount, tblPartition, 
				duplicateFiltering, reportProcedure, sessionIdToResume, 
				userString);
        getRmiTunnel().process(info);
 
        String idxUpdSuspLogTblName =
            generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
        // Only rows of the resumed session are removed; rows logged by other sessions stay in the
        // table.
        String sql = "DELETE FROM " + idxUpdSuspLogTblName +
            " WHERE jcsessionid = ?";

        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            pstmt.setString(1, sessionIdToResume);
            pstmt.execute();
        } finally {
            JavaStoredProcSession.instance().close(null, pstmt);
        }

        // The suspension ends only after the remote update and the log cleanup have both
        // succeeded; an earlier exception leaves the map entry in place.
        suspendedIndexList.remove(getIndexName(idxSchema, idxName, idxPartition));

        JavaStoredProcSession.instance().getConnection().commit();
    }

    /**
     * Example: ("S","I",null) gives "S.I_jsu" and ("S","I","P") gives "S.I_P_jsu"; the create,
     * drop, log and resume paths all derive the table name this way.
     */
    public static String generateSuspUpdateTableQName(
        String idxSchema, String idxName, String idxPartition) throws Exception {
        String suspUpdateQName = idxSchema + "." + idxName;
        if (idxPartition != null) {
            suspUpdateQName = (suspUpdateQName + "_" + idxPartition);
        }
        suspUpdateQName += "_jsu";
        return suspUpdateQName;
    }

    /**
     * Overload that uses the shared lazily created metadata helper.
     */
    public static void completeIndexTable(String indexTableQName) throws Exception {
        completeIndexTable(getMetaData(), indexTableQName);
    }

}
