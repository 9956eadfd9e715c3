package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jcservcli.BlockingClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.oresident.nonidxscan.IdxBasedTarget;
import beldetia.jchem.cartridge.oresident.nonidxscan.NonIdxScanOperation;
import beldetia.jchem.cartridge.oresident.nonidxscan.NonIdxScanOperationFactory;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartDefaultProperties;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.Tunnel;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.util.CxOptions;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Global JChem cartridge functions called by the SQL facing wrappers
 * (JCFunctionsClob, JCFunctionsBlob) and by the other entry points.
 * Operators on single rows run through the non-index scan operations, index scans
 * through the search server, and the other structure functions through the
 * "misc" service of JChemServer, whose request is the command name followed by its
 * arguments, each preceded by MISC_SEPARATOR.
 */
public class JFunctions {

    /** Version of this cartridge, checked by the server. */
    public static final String JCHEM_VERSION = "5.0.0";

    /** Version of the JChem tables and index tables this cartridge works with. */
    public static final int TABLE_VERSION = 1;

    /** Separates the command and the arguments of a "misc" request and the items of its reply. */
    public static final char MISC_SEPARATOR = '\0';

    /** The longest string a VARCHAR2 result can hold. */
    private static final int VARCHAR2_MAX_LENGTH = 4000;

    /** Profiling session id, null when profiling is off. */
    public static Long profileId;

    /** Profile points collected during a profiling session. */
    public static List profileList = new ArrayList();

    /** The operator whose index scan evaluates a chemical term. */
    private static final String EVALUATE = "evaluate";

    /** The operators whose index scan is a structure or similarity search. */
    private static final List STRUCTURE_OPERATORS = Arrays.asList(new String[] {"contains",
        "equals", "matchcount", "compare", "similarity", "dissimilarity"});

    /** Scan results by scan number, read by the index fetch. */
    private static Map scanResults = new HashMap();

    //------------------------------------------------------------------------
    // Operators on single rows
    //------------------------------------------------------------------------

    /**
     * Runs an operator on one target and query. The result is returned as a string;
     * a result longer than a VARCHAR2 is put into message[0] and null is returned.
     */
    public static String execFunction(String sqlOperator, String target, String query,
            String params, String rid, String idxSchema, String idxName, String idxPartition,
            String idxTabSchema, String idxTabName, String idxColName, String[] message)
            throws Exception {
        Object result = executeOperation(sqlOperator, target, query, params, rid,
                idxSchema, idxName, idxPartition, idxTabSchema, idxTabName, idxColName);
        if (result == null) {
            return null;
        }
        String resultString = String.valueOf(result);
        if (resultString.length() > VARCHAR2_MAX_LENGTH) {
            message[0] = resultString;
            return null;
        }
        return resultString;
    }

    /**
     * Runs an operator that gives several values on one target. Each value is returned
     * as a temporary LOB of the requested type (Types.CLOB or OracleTypes.BLOB).
     */
    public static Object evaluateToAny(String operator, String target, String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, int sqlType) throws Exception {
        Object result = executeOperation(operator, target, null, options, rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName, null);
        Object[] values = (result instanceof Object[]) ? (Object[]) result
                : new Object[] {result};
        return toLobs(values, sqlType);
    }

    private static Object executeOperation(String sqlOperator, String target, String query,
            String options, String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName) throws Exception {
        NonIdxScanOperation operation =
            NonIdxScanOperationFactory.instance().get(sqlOperator, options);
        byte[] targetBytes = encodeDbString(target);
        byte[] queryBytes = encodeDbString(query);
        // Without an index the session's default JChem properties apply.
        if (idxName == null) {
            return operation.execute(
                    JCartDefaultProperties.getInstance(JavaStoredProcSession.instance()),
                    targetBytes, queryBytes);
        }
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        return operation.execute(new IdxBasedTarget(idesc, targetBytes, rid), queryBytes);
    }

    private static Object[] toLobs(Object[] values, int sqlType) throws Exception {
        Object[] lobs = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            String value = (values[i] == null) ? null : String.valueOf(values[i]);
            lobs[i] = (sqlType == Types.CLOB) ? (Object) JCFunctionsClob.stringToTmpClob(value, null)
                    : JCFunctionsBlob.stringToTmpBlob(value, null);
        }
        return lobs;
    }

    //------------------------------------------------------------------------
    // Index scans
    //------------------------------------------------------------------------

    /**
     * Starts a scan through a domain index and keeps its result under scanId for the fetch.
     * The structure operators (contains, equals, matchcount, compare, similarity,
     * dissimilarity) search through sendSearchInfo; "evaluate" evaluates the chemical term given
     * as its options on each structure; any other operator is a user-defined one of the index
     * schema's jc_idx_udop table, whose function gets each structure and the query as its
     * parameters. Both of the latter run on the "EvalTableScanner" server.
     *
     * @return null on success, otherwise the result of the top level error handling
     */
    public static String indexScan(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName, String operator,
            String operFlags, String predInfo, String structure, String options, long scanId)
            throws Exception {
        try {
            JCCartResultSet rset;
            if (EVALUATE.equals(operator)) {
                rset = new EarlyCdIdResultSet(createEvalChemTermInfo(idxSchema, idxName,
                        idxPartition, tblSchema, tblName, colName, predInfo, options),
                        Long.MAX_VALUE);
            } else if (STRUCTURE_OPERATORS.contains(operator)) {
                rset = sendSearchInfo(createSearchInfo(idxSchema, idxName, idxPartition,
                        tblSchema, tblName, colName, operator, predInfo, structure, options));
            } else {
                rset = new EarlyCdIdResultSet(createUserDefFuncInfo(idxSchema, idxName,
                        idxPartition, tblSchema, tblName, colName, operator, predInfo,
                        structure, options), getTermTime(options));
            }
            addScanResult(scanId, rset);
            return null;
        } catch (Exception e) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }

    /**
     * Counts the hits of a search through a domain index ("evaluate": of the chemical term
     * given as its options).
     */
    public static int getHitCount(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName, String jpName, String operator,
            String operFlags, String predInfo, String structure, String options)
            throws Exception {
        if (EVALUATE.equals(operator)) {
            EvalTableScanner scanner =
                (EvalTableScanner) RmiDirectory.instance().getServer("EvalTableScanner");
            return scanner.getHitCount(createEvalChemTermInfo(idxSchema, idxName, idxPartition,
                    tblSchema, tblName, colName, predInfo, options));
        }
        SearchInfo searchInfo = createSearchInfo(idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, operator, predInfo, structure, options);
        return getJchemSearch().getHitCount(searchInfo);
    }

    /**
     * Colours the hits of the query and aligns them to it, one structure for each rowid
     * of the list, as temporary LOBs of the requested type.
     */
    public static Object[] hitColorAlignObjecArr(String tblSchema, String tblName,
            String colName, String query, String rowids, String options,
            String hitColorAlignOptions, int sqlType) throws Exception {
        DbSession session = JavaStoredProcSession.instance();
        String[] idx = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName(
                tblSchema, tblName, colName, session.getCartOwnerSchema());
        SearchInfo searchInfo = createSearchInfo(idx[0], idx[1], null, tblSchema, tblName,
                colName, "hitColorAndAlign", null, query, options);
        String[] structures =
            getJchemSearch().hitColorAndAlign(searchInfo, rowids, hitColorAlignOptions);
        return toLobs(structures, sqlType);
    }

    private static SearchInfo createSearchInfo(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String colName,
            String operator, String predInfo, String structure, String options)
            throws Exception {
        DbSession session = JavaStoredProcSession.instance();
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(session,
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        CxOptions cxOptions = new CxOptions(options);
        return new SearchInfo(idesc, session.getUserInfo(),
                cxOptions.getIntValue("threadCnt", 0), predInfo, structure, operator,
                options, cxOptions.getBoolValue("earlyResults", false), profileId,
                getOldVsn(idxSchema, idxName, idxPartition));
    }

    /** The chemical term is the evaluation's options; the scan has no options of its own. */
    private static EvalChemTermInfo createEvalChemTermInfo(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String colName,
            String predInfo, String chemTerm) throws Exception {
        DbSession session = JavaStoredProcSession.instance();
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(session,
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        return new EvalChemTermInfo(idesc, session.getUserInfo(), 0, predInfo, chemTerm, null);
    }

    /**
     * The function and parameter delimiter of the user-defined operator come from the
     * index schema's jc_idx_udop table (op_name, class_name, delim).
     */
    private static UserDefFuncInfo createUserDefFuncInfo(String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String colName,
            String operator, String predInfo, String params, String options) throws Exception {
        DbSession session = JavaStoredProcSession.instance();
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(session,
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        PreparedStatement ps = session.prepareStatement("SELECT class_name, delim FROM "
                + idxSchema + ".jc_idx_udop WHERE upper(op_name) = upper(?)");
        ResultSet rs = null;
        try {
            ps.setString(1, operator);
            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new IllegalArgumentException("Unknown operator: " + operator);
            }
            return new UserDefFuncInfo(idesc, session.getUserInfo(),
                    new CxOptions(options).getIntValue("threadCnt", 0), predInfo,
                    rs.getString(1), rs.getString(2), params, options);
        } finally {
            session.close(rs, ps);
        }
    }

    private static JchemSearch getJchemSearch() throws Exception {
        return (JchemSearch) RmiDirectory.instance().getServer("JchemSearchServer");
    }

    /**
     * Starts the search. A duplicate search ("compare" with t:d) runs in this session
     * (JCartSearch.perfectSearchInTx). With early results the hits arrive block by block over
     * RMI, otherwise the whole hit list comes back through the tunnel as packed cd_ids.
     */
    public static JCCartResultSet sendSearchInfo(SearchInfo searchInfo) throws Exception {
        // A duplicate search looks for the query's cd_hash in the index table through this
        // session, so it also finds the rows this transaction has inserted.
        if ("compare".equals(searchInfo.getSearchType()) && "d".equalsIgnoreCase(
                new CxOptions(searchInfo.getOptions()).getStringValue("t"))) {
            return JCartSearch.perfectSearchInTx(searchInfo);
        }
        long termTime = getTermTime(searchInfo.getOptions());
        if (searchInfo.isEarlyResults()) {
            return new EarlyCdIdResultSet(searchInfo, termTime);
        }
        byte[] hits = new Tunnel().sendMessage(searchInfo);
        return CdIdResultSet.createCdIdResultSet(searchInfo, hits, termTime);
    }

    /**
     * Keeps the result of a scan until the fetch reads it.
     */
    public static void addScanResult(long scanNum, JCCartResultSet rset) {
        synchronized (scanResults) {
            scanResults.put(Long.valueOf(scanNum), rset);
        }
    }

    /**
     * Fetches the next rowids of a scan as a cursor.
     *
     * @return at most count rowids, or null when the scan has no more
     */
    public static ResultSet getRowids(long scanNum, int count) throws Exception {
        JCCartResultSet rset = getScanResult(scanNum);
        if (rset.getNrRemainingRowids() == 0) {
            return null;
        }
        return rset.getRowids(count);
    }

    /**
     * Closes a scan and forgets its result.
     */
    public static void cleanup(long scanNum) throws Exception {
        JCCartResultSet rset = getScanResult(scanNum);
        synchronized (scanResults) {
            scanResults.remove(Long.valueOf(scanNum));
        }
        rset.cleanup();
    }

    private static JCCartResultSet getScanResult(long scanNum) {
        JCCartResultSet rset;
        synchronized (scanResults) {
            rset = (JCCartResultSet) scanResults.get(Long.valueOf(scanNum));
        }
        if (rset == null) {
            throw new IllegalArgumentException("No scan result for scan number " + scanNum);
        }
        return rset;
    }

    /**
     * @return the termination time of a search: now plus its maxTime option in
     * milliseconds, or Long.MAX_VALUE without one
     */
    public static long getTermTime(String options) {
        long maxTime = OptUtil.extractMaxTime(options);
        return (maxTime <= 0) ? Long.MAX_VALUE : System.currentTimeMillis() + maxTime;
    }

    /**
     * @return the version of the index when it differs from the current one, else null
     */
    public static String getOldVsn(String idxSchema, String idxName, String idxPartition)
            throws Exception {
        JCartIndexDescriptor idesc =
            JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
        int version = idesc.getMetaDataFunctions().getTableVersion(idesc.getJcptName(),
                idesc.getIdxTableQName(), idesc.isJChemTable());
        return (version == TABLE_VERSION) ? null : String.valueOf(version);
    }

    //------------------------------------------------------------------------
    // Tables and properties
    //------------------------------------------------------------------------

    /**
     * @return true when the index is on a JChem table, which has no separate index table
     */
    public static boolean isJChemTable(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, boolean flag) throws Exception {
        return JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName,
                idxPartition, tblSchema, tblName, null).isJChemTable();
    }

    /**
     * Checks that the JChem table has the version this cartridge works with.
     *
     * @throws Exception when the table is not a JChem table or has to be regenerated
     */
    public static void checkTableVersion(DbSession session, String jcptName, String tableQName)
            throws Exception {
        int version = new JcMetaDataFunctions(session).getTableVersion(jcptName, tableQName, true);
        if (version == -1) {
            throw new IllegalArgumentException("Table '" + tableQName
                    + "' is not a JChem table of " + jcptName);
        }
        if (version != TABLE_VERSION) {
            throw new Exception("Table '" + tableQName + "' has version " + version
                    + " instead of " + TABLE_VERSION + ": regenerate it.");
        }
    }

    /**
     * Increments the update counter of an index table, so that the structure caches of
     * the server reload it.
     */
    public static void incrementUpdateCounter(String idxTableQName, String jcptName,
            boolean isJChemTable) throws Exception {
        JcMetaDataFunctions metaData = JcMetaDataFunctions.getJspInstance();
        String propertyName = (isJChemTable ? "update.table." : "update.")
            + idxTableQName.toUpperCase() + ".counter";
        String counter = metaData.getProperty(jcptName, propertyName);
        long next = (counter == null) ? 1 : Long.parseLong(counter) + 1;
        metaData.setProperty(jcptName, propertyName, String.valueOf(next));
    }

    /**
     * @return the tunnel that runs the index and table requests on the server
     */
    public static RmiTunnel getRmiTunnel() throws Exception {
        return (RmiTunnel) RmiDirectory.instance().getServer("TunnelServer");
    }

    //------------------------------------------------------------------------
    // Structure functions of the "misc" service
    //------------------------------------------------------------------------

    public static String calcValue(String query, String rid, String params, String property,
            String idxSchema, String idxName, String idxPartition, String tblSchema,
            String tblName) throws Exception {
        return callMisc("calcValue", new String[] {query, params, property});
    }

    public static String calcMolProp(String query, String propertyType, String rid,
            String idxSchema, String idxName, String idxPartition, String tblSchema,
            String tblName) throws Exception {
        return callMisc("calcMolProp", new String[] {query, propertyType});
    }

    /**
     * Calculates a property of the structure stored in a JChem table row.
     *
     * @return the property, or null when the table is not a JChem table
     */
    public static String calcMolPropFromRowid(String rid, String propertyType,
            String idxSchema, String idxName, String idxPartition, String tblSchema,
            String tblName) throws Exception {
        if (!isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false)) {
            return null;
        }
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatementNoCache(
                "SELECT cd_structure FROM " + tblSchema + "." + tblName + " WHERE ROWID = ?");
        try {
            ps.setString(1, rid);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new IllegalArgumentException("No row with ROWID " + rid);
            }
            byte[] structure = readBytes(rs, 1);
            return calcMolProp(decodeDbString(structure), propertyType, rid,
                    idxSchema, idxName, idxPartition, tblSchema, tblName);
        } finally {
            ps.close();
        }
    }

    /**
     * Looks up the molecules of the indexed table whose field has the given value.
     */
    public static String getMolsByField(String type, String idxSchema, String idxName,
            String idxPartition, String tblSchema, String tblName, String value, int jcpid)
            throws Exception {
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition, tblSchema, tblName, null);
        return callMisc("getMolsByField", new String[] {type, idesc.getIdxTableQName(),
                String.valueOf(idesc.isJChemTable()), value, String.valueOf(jcpid)});
    }

    /**
     * Converts a structure; a null input format is recognised from the structure.
     */
    public static byte[] molconvertToBytes(byte[] structure, String inputFormat,
            String outputFormat) throws Exception {
        return callMiscForBytes("molconvert",
                new String[] {decodeDbString(structure), inputFormat, outputFormat});
    }

    public static String[] react(String reaction, String reactant1, String reactant2,
            String reactant3, String reactant4, String options, String oldJcReact,
            boolean b) throws Exception {
        String products = callMisc("react", new String[] {reaction, reactant1, reactant2,
                reactant3, reactant4, options, oldJcReact});
        if (products.length() == 0) {
            return new String[0];
        }
        return products.split(String.valueOf(MISC_SEPARATOR), -1);
    }

    public static Object[] reactObjArr(String reaction, String reactant1, String reactant2,
            String reactant3, String reactant4, String options, String oldJcReact,
            boolean b) throws Exception {
        return react(reaction, reactant1, reactant2, reactant3, reactant4, options,
                oldJcReact, b);
    }

    public static String standardize(String structure, String options) throws Exception {
        return callMisc("standardize", new String[] {structure, options});
    }

    public static String sendUserFunc(String callbackName, String delimiter, String params)
            throws Exception {
        return callMisc("userFunc", new String[] {callbackName, delimiter, params});
    }

    private static String callMisc(String command, String[] args) throws Exception {
        return decodeDbString(callMiscForBytes(command, args));
    }

    private static byte[] callMiscForBytes(String command, String[] args) throws Exception {
        StringBuffer request = new StringBuffer(command);
        for (int i = 0; i < args.length; i++) {
            request.append(MISC_SEPARATOR);
            if (args[i] != null) {
                request.append(args[i]);
            }
        }
        return JcsClientImplRepos.getClient(BlockingClient.class).call("misc",
                encodeDbString(request.toString()), Integer.MAX_VALUE);
    }

    //------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------

    public static String getJChemVersion() {
        return JCHEM_VERSION;
    }

    /**
     * Writes a message to the output of the database session.
     */
    public static void trace(String message) throws SQLException {
        System.out.println(message);
    }

    public static boolean isProfiling() {
        return profileId != null;
    }

    /**
     * Records the current time as a profile point.
     */
    public static void newProfilePoint() {
        profileList.add(new StringBuffer(String.valueOf(System.currentTimeMillis())));
    }

    /**
     * Builds a SQL collection of the given type on the session's connection.
     */
    public static ARRAY convertToARRAY(Object[] elements, String sqlCollectionTypeName)
            throws SQLException {
        Connection conn = JavaStoredProcSession.instance().getConnection();
        ArrayDescriptor desc = ArrayDescriptor.createDescriptor(sqlCollectionTypeName, conn);
        return new ARRAY(desc, conn, elements);
    }

    /**
     * @return the value of a column of any character, binary or LOB type as bytes, null
     * for SQL NULL
     */
    public static byte[] readBytes(ResultSet rs, int columnIndex) throws SQLException {
        Object value = rs.getObject(columnIndex);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            value = clob.getSubString(1, (int) clob.length());
        }
        return value.toString().getBytes();
    }

    public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
        return readBytes(rs, rs.findColumn(columnName));
    }

    /**
     * @return the first column of the first row the query gives, or null
     */
    public static String getStringResult(Connection conn, String sql) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            stmt.close();
        }
    }

    /**
     * Encodes a string into the bytes stored in binary columns and sent to the server.
     */
    public static byte[] encodeDbString(String s) {
        return (s == null) ? null : s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String decodeDbString(byte[] bytes) {
        return (bytes == null) ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * @return true for a missing, blank or empty structure
     */
    public static boolean isEmptyMol(String structure) {
        return structure == null || structure.trim().length() == 0
            || structure.trim().equals(JcCartContstants.EMPTY_STRUCTURE_AS_STRING.trim());
    }

    public static boolean isEmptyMol(byte[] structure) {
        return structure == null || isEmptyMol(decodeDbString(structure));
    }

    /**
     * @return true when every byte is white space
     */
    public static boolean isSpace(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (!Character.isWhitespace((char) bytes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the number of ints that hold the given number of bits
     */
    public static int translateBitCountToIntCount(int numBits) {
        return (numBits + 31) / 32;
    }

    /**
     * @return the big-endian int at the given int index of the bytes
     */
    public static int getFingerprintInInt(byte[] data, int index) {
        int pos = index * 4;
        return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
            | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    /**
     * @return the name without its schema, "T" for "S.T"
     */
    public static String oracleObjectBaseName(String qName) {
        return qName.substring(qName.lastIndexOf('.') + 1);
    }
}
