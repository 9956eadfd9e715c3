/*
 * Keeps a chemical structure index table in step with inserts, updates and deletes, and also
 * serves procedures that insert, update and delete rows of a structure table directly. Each entry
 * point resolves a JCartIndexDescriptor and fills the shared static requestData. It then asks the
 * Dml server from getDml for computed properties, which land in the shared static responseData.
 * From those it builds an INSERT or UPDATE whose columns and placeholders grow with the
 * fingerprint count and the extra name/value columns, and binds values in that same order. LOB
 * content is written after the row exists, keyed by cd_id or rid, and each successful change ends
 * with storeUpdate.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.dml.UpdateLogProcessor;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.UpdateLogCache;
import beldetia.util.CxOptions;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.sql.ArrayDescriptor;

/**
 *  JCartDml class provides methods for update index tables.
 *
 */
public class JCartDml implements Debug {
    private static JCartLogger logger;
    /**
     * Codes passed to Indexing.logSuspendedIdxUpdate to record which kind of change was held back
     * while updates of an index are suspended.
     */
    public static final int DML_TYPE_INSERT = 0;
    public static final int DML_TYPE_UPDATE = 1;
    public static final int DML_TYPE_DELETE = 2;
    /**
     * Maps an index table's qualified name to the java.sql.Types code of its cd_structure column.
     * getCdStructColType fills it lazily, and it is emptied only by clearCdStructColTypeCache or
     * delCdStructColTypeCacheEntry, so a changed column type is seen only after one of those
     * calls.
     */
    private static Hashtable cdStructColTypeCache;
    /**
     * Single request and response objects shared by every call in this class. A DML method resets
     * or replaces them, fills requestData, and then reads the computed molecule properties from
     * responseData while building SQL, so the steps of one operation must not interleave with
     * another's. responseData is package-private and is often replaced by the object the Dml
     * server returns rather than filled in place.
     */
    private static InsertReqData requestData;
    private static InsertFpReqData fpRequestData;
    static InsertRespData responseData;
    /**
     * Receives every change recorded through storeUpdate, together with the session connection.
     */
    private static UpdateLogProcessor updateLogProcessor;

    /**
     * Only static methods are offered; the private constructor keeps instances from being made.
     */
    private JCartDml() {
    }


    /**
     * Returns type of column <var>cd_structure</var> in the internal
     * table associated with <var>idxDescriptor</var>.
     *
     * @param idxDescriptor Index information.
     * @return Type of column <var>cd_structure</var> in the internal
     * table associated with <var>idxDescriptor</var>. 
     * @exception Exception Every exception is propagated further.
     */
    private static int getCdStructColType(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        // On a cache miss the query selects cd_structure from the table, but only the result set
        // metadata is read and no row is fetched. The type of that first column is stored as an
        // Integer under the qualified name. If the query fails, nothing is cached and the
        // exception propagates after the finally closes the statement.
        String idxTableQName = idxDescriptor.getIdxTableQName();
        Integer t = (Integer)cdStructColTypeCache.get(idxTableQName);
        if (t == null) {
            ResultSet rset = null;
            PreparedStatement pstmt = 
                JavaStoredProcSession.instance().prepareStatement(
                    "select cd_structure from " + idxTableQName);
            try {
                rset = pstmt.executeQuery();
                t = new Integer(rset.getMetaData().getColumnType(1));
                cdStructColTypeCache.put(idxTableQName, t);
            } finally {
                JavaStoredProcSession.instance().close(rset, pstmt);
            }
        }
        return t.intValue();
    }


    /**
     * Clears cache of column <var>cd_structure</var> type.
     */
    public static void clearCdStructColTypeCache() {
        cdStructColTypeCache.clear();
    }


    /**
     * Deletes from cache an element associated with <var>idxTableQName</var>. 
     * If the given element is not in the cache, nothing happens. 
     * @param idxTableQName Name of an index table.
     */
    public static void delCdStructColTypeCacheEntry(String idxTableQName) {
        // Removing one table's entry makes its cd_structure type be read again from the database
        // on the next getCdStructColType call.
        cdStructColTypeCache.remove(idxTableQName);
    }


    /**
     * Performs perfect search for duplicated structures. For
     * parameters, refer to <code>perfectSearchForIdxTable</code>
     * method.
     *
     * @param idxDescriptor Index information useful for choosing the proper
     * database table.
     * @return cd_id of the first occurrence of a perfect hit.
     * Returns -1 if there is no such hit.
     * @exception Exception Every exception is propagated further.
     */
    private static int perfectSearchForDuplicates(
            JCartIndexDescriptor idxDescriptor)
            throws Exception {
        // The search uses the structure and hash already computed into responseData, so this must
        // run after getMolProps or createInsertData has filled it; requestData is only logged
        // here.
        if (logger.isDebugEnabled()) {
            logger.debug("requestData.structure=" + requestData.structure);
            logger.debug("responseData.structure=" + responseData.structure);
            logger.debug("responseData.smilesOrSmarts="
                         + responseData.smilesOrSmarts);
        }
        // With no structure in responseData nothing is searched, and -1 tells callers there is no
        // duplicate.
        if (responseData.structure == null)
            return -1;
        int res[] = null;
        TableScan perfectScanResult =
            new LocalPerfectSearchResult(idxDescriptor, responseData.structure,
                                         responseData.smilesOrSmarts, 1,
                                         responseData.genericTautomer,
                                         null, responseData.hashCode);
        // dispose runs in finally, so the scan is released even if fetching hits throws. Only the
        // first element of the first batch is used, e.g. hits {17, 42} give 17.
        try {
            res = perfectScanResult.getNextHits();
        } finally {
            perfectScanResult.dispose();
        }
        if (res == null || res.length == 0)
            return -1;
        return res[0];
    }


    /**
     * Returns "empty_blob()" if the internal structure of a query index
     * is longer than 4000 characters or a Markush index has Markush
     * data, so the value has to be loaded separately. Returns "?"
     * otherwise. For other indexes a SMILES too long for the
     * <var>cd_smiles</var> column is dropped.
     *
     * @param idxDescriptor Index information.
     * @exception Exception Every exception is propagated further.
     */
    private static String getInternalStructPlaceHolder(
            JCartIndexDescriptor idxDescriptor) throws Exception {
        // The returned text is put verbatim into the VALUES or SET list. When it is not "?",
        // callers skip binding this column and later call updateInternalStructBlob to write the
        // content. Example: a query index whose SMARTS has 4500 characters gets "empty_blob()",
        // while one of exactly 4000 characters still gets "?".
        String internalStructPlaceHolder = "?";
        // Without a response there is nothing to inspect, so the plain bind placeholder is used.
        if (responseData == null)
            return internalStructPlaceHolder;
        if (isQueryIndex(idxDescriptor)) {
            if (responseData.smilesOrSmarts != null
                && responseData.smilesOrSmarts.length() > 4000)
                internalStructPlaceHolder = "empty_blob()";
        } else if (isMarkushIndex(idxDescriptor)) {
            if (logger.isDebugEnabled()) {
                logger.debug("responseData.markushData(.length)="
                             + (responseData.markushData == null
                                ? "null"
                                : String.valueOf(
                        responseData.markushData.length)));
            }
            if (responseData.markushData != null)
                internalStructPlaceHolder = "empty_blob()";
        } else {
            // This call changes responseData, replacing an over-long SMILES by null. Callers must
            // therefore get the placeholder before setInternalStructValue binds the value, or the
            // long SMILES would be bound.
            responseData.smilesOrSmarts = checkSmiles(
                responseData.smilesOrSmarts, idxDescriptor.getIdxTableQName());
        }
        return internalStructPlaceHolder;
    }


    private static String getInternalStructColName(
            JCartIndexDescriptor idxDescriptor) throws Exception {
        // Picks the column for the computed internal form by table type: cd_smarts for type 4,
        // cd_markush for type 3, cd_smiles otherwise. The choice must agree with
        // getInternalStructPlaceHolder, setInternalStructValue and updateInternalStructBlob, which
        // test the same two types in the same order.
        String internalStructColName = "cd_smiles";
        if (isQueryIndex(idxDescriptor))
            internalStructColName = "cd_smarts";
        else if (isMarkushIndex(idxDescriptor))
            internalStructColName = "cd_markush";
        return internalStructColName;
    }


    private static void setInternalStructValue(
            JCartIndexDescriptor idxDescriptor, PreparedStatement ps,
            int paramIdx) throws Exception {
        // Binds one parameter at paramIdx; callers call it only when the placeholder is "?" and
        // advance paramIdx themselves. The SMARTS is bound as bytes from
        // JFunctions.encodeDbString, Markush data as raw bytes, and the SMILES as a string, which
        // may be null after checkSmiles dropped it.
        if (isQueryIndex(idxDescriptor))
            ps.setBytes(paramIdx,
                        JFunctions.encodeDbString(responseData.smilesOrSmarts));
        else if (isMarkushIndex(idxDescriptor))
            ps.setBytes(paramIdx, responseData.markushData);
        else
            ps.setString(paramIdx, responseData.smilesOrSmarts);
    }


    /** 
     * Inserts a new record of the indexed table into the index table.
     * Errors are passed to
     * <code>JavaStoredProcExceptionHandler.handleTopLevelError</code>
     * and its result is returned.
     *
     * @param structure Structure of the molecule.
     * @param idxSchema Schema name of of index.
     * @param idxName Name of index.
     * @param idxPartition Partition name.
     * @param tblSchema Schema name of indexed table.
     * @param tblName Name of indexed table.
     * @param colName Name of indexed column.
     * @param rid Data reference of new record.
     * @return <code>null</code> on success, the error handler's result
     * otherwise.
     */
    public static String insertMolIntoIndexTable(
            String structure, 
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName, 
            String rid) throws Exception {
        // The descriptor is looked up from all six names. When it reports isJChemTable() the
        // method returns null without inserting, and the package-level overload repeats that check
        // for its own callers.
        try {
            JCartIndexDescriptor idesc = 
                JCartIndexDescriptor.get(
                        JavaStoredProcSession.instance(),
                        idxSchema, idxName, idxPartition,
                        tblSchema, tblName, colName);
            if (idesc.isJChemTable())
                return null;
            insertMolIntoIndexTable(structure, idesc, rid);
            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(
                    exception);
        }
    }

    
    /** 
     * Inserts a new record of the indexed table into the index table
     * described by <var>idxDescriptor</var>.
     *
     * @param structure Structure of the molecule.
     * @param idxDescriptor Index information.
     * @param rid Data reference of new record.
     * @exception Exception Every exception is propagated further.
     */
    static void insertMolIntoIndexTable(
            String structure, JCartIndexDescriptor idxDescriptor,
            String rid) throws Exception {
        // Profiling points are recorded around the property computation, the SQL build and the log
        // step only when profiling is on.
        if (JFunctions.isProfiling())
            JFunctions.newProfilePoint();
        if (idxDescriptor.isJChemTable())
            return;
        // While updates of this index or partition are suspended, only the rid and DML_TYPE_INSERT
        // are logged; no sequence value is drawn and no row is written here.
        if (Indexing.isIdxUpdateSuspended(
                    idxDescriptor.getIndexSchemaName(),
                    idxDescriptor.getIndexName(),
                    idxDescriptor.getIndexPartitionName())) {
            Indexing.logSuspendedIdxUpdate(
                    idxDescriptor.getIndexSchemaName(),
                    idxDescriptor.getIndexName(),
                    idxDescriptor.getIndexPartitionName(),
                    rid, DML_TYPE_INSERT);
            return;
        }
        responseData.reset();
        // For the fingerprint subtype the structure argument is taken as a fingerprint bit string
        // sent to the server; other subtypes take a molecule and get full properties.
        if (idxDescriptor.getIdxSubType() == Indexing.IDX_SUBTYPE_FINGERPRINT) {
            // A null bit string yields a fresh response whose fps has numOfBits / 32 zero ints,
            // numOfBits being the first fingerprint property. For example, 1024 bits gives 32
            // columns, cd_fp1 to cd_fp32, and the other fields keep their defaults.
            if (structure == null) {
                responseData = new InsertRespData();
                int numOfBits = idxDescriptor.getFingerPrintProps()[0];
                responseData.fps = new int[numOfBits / 32];
            } else {
                fpRequestData.fpAsBitString = structure;
                responseData = getDml().createInsertData(fpRequestData);
            }
        } else {
            // haltOnBadFormat is forced on here, so a badly formatted structure makes this single
            // insert fail rather than be skipped.
            requestData.reset();
            requestData.structure = structure;
            requestData.haltOnBadFormat = true;
            fillInCommonRequestData(idxDescriptor, requestData);
            if (JFunctions.isProfiling())
                JFunctions.newProfilePoint();
            // empty mol handling
            if (JFunctions.isEmptyMol(structure))
                responseData.setFpsEmpty(requestData);
            else
                responseData = getMolProps(idxDescriptor, requestData);
            if (JFunctions.isProfiling())
                JFunctions.newProfilePoint();
            // When the index's duplicateFiltering property is true, a duplicate throws
            // DuplicateStructureException here, before any sequence value is drawn or row written.
            duplicateFilteringMaybe(idxDescriptor);
        }
        // get cd_id
        int cdId = -1;
        // The new cd_id comes from the sequence named after the index table plus _SQ, e.g. table
        // S.IDX uses S.IDX_SQ.nextval. The single row of that query is read without checking
        // next().
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(idxDescriptor.getIdxTableQName());
        buffer.append("_SQ.nextval FROM dual");
        String sql = buffer.toString();
        PreparedStatement ps = 
                JavaStoredProcSession.instance().prepareStatement(sql);
        ResultSet rset = null;
        try {
            rset = ps.executeQuery();
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
        // build statement
        String internalStructPlaceHolder = 
            getInternalStructPlaceHolder(idxDescriptor);
        // The placeholder was computed first because it may null an over-long SMILES; the column
        // name depends only on the table type.
        String internalStructColName = getInternalStructColName(idxDescriptor);
        StringBuffer colList = new StringBuffer();
        // Fixed columns come first: cd_id, rid, the internal structure column, cd_formula,
        // cd_sortable_formula, cd_molweight, cd_hash and cd_flags. They are followed by
        // cd_fp1..cd_fpN and finally the extra ct columns whose names come from the response.
        colList.append("cd_id, rid, " + internalStructColName
                       + ", cd_formula, cd_sortable_formula, cd_molweight, "
                       + "cd_hash, cd_flags");
        for (int i = 0; i < responseData.fps.length; i++)
            colList.append(", cd_fp" + (i + 1));
        addColumnsToColumnList(responseData.ctColNamesAndValues, colList);
        StringBuffer stmt_buf = new StringBuffer();
        stmt_buf.append("INSERT INTO ").append(idxDescriptor.getIdxTableQName()).append(" (").append(colList.toString()).append(") VALUES(").append("?,");
        // After the leading "?," for cd_id, 7 more fixed placeholders plus one per fingerprint are
        // emitted, position 1 holding the internal-structure placeholder. Example: with 2
        // fingerprints molPropCount is 9, giving 10 values for the 10 listed columns before the ct
        // columns.
        int molPropCount = 7 + responseData.fps.length; 
        for (int i = 0; i < molPropCount; ++i) {
            if (i > 0) stmt_buf.append(",");
            if (i == 1)
                stmt_buf.append(internalStructPlaceHolder);
            else
                stmt_buf.append(" ?");
        }
        // One "?" per ct column, in the same order as addColumnsToColumnList above and
        // setValuesOnPstmt below.
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, stmt_buf); 
        stmt_buf.append(")");
        ps = JavaStoredProcSession.instance().prepareStatement(
                stmt_buf.toString());
        try {
            int paramIdx = 1;
            // Binding follows the column list exactly. The internal structure is bound only when
            // its placeholder is "?"; otherwise paramIdx is not advanced, because the SQL literal
            // takes no parameter.
            ps.setInt(paramIdx, cdId);
            ++paramIdx;
            ps.setString(paramIdx, rid);
            ++paramIdx;
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                ++paramIdx;
            }
            ps.setString(paramIdx, responseData.formula);
            ++paramIdx;
            ps.setString(paramIdx, null); // cd_sortable_formula
            ++paramIdx;
            // A missing mass is written as SQL NULL of type FLOAT, not as 0.
            if (responseData.mass == null)
                ps.setNull(paramIdx, java.sql.Types.FLOAT);
            else
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            ++paramIdx;
            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;
            String flags = responseData.flags;
            ps.setString(paramIdx, flags);
            ++paramIdx;
            for (int ix = 0; ix < responseData.fps.length; ++ix) {
                ps.setInt(paramIdx, responseData.fps[ix]);
                ++paramIdx;
            }
            if (JFunctions.isProfiling())
                JFunctions.newProfilePoint();
            // setValuesOnPstmt returns the index after the last ct value; nothing else is bound
            // afterwards.
            paramIdx = setValuesOnPstmt(idxDescriptor,
                                        responseData.ctColNamesAndValues, ps,
                                        paramIdx);
            ps.executeUpdate();
            // The LOB content is keyed by cdId, so it is written only after executeUpdate has
            // inserted the row holding the empty_blob().
            if (!internalStructPlaceHolder.equals("?"))
                updateInternalStructBlob(idxDescriptor, cdId);
        } finally {
            // The statement is closed through the session even when binding or execution fails.
            JavaStoredProcSession.instance().close(null, ps);
            ps = null;
        }
        // MD rows use the new cd_id, and the update log is written last, after the main row and
        // its LOB succeeded; an exception in either step propagates after the main row has been
        // inserted.
        insertMds(idxDescriptor, cdId);
        if (JFunctions.isProfiling())
            JFunctions.newProfilePoint();
        storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_INSERT, cdId);
        if (JFunctions.isProfiling())
            JFunctions.newProfilePoint();
    }


    private static void updateInternalStructBlob(JCartIndexDescriptor idxDescriptor, int cdId)
            throws UnsupportedEncodingException, Exception {
        // Fills the LOB left by empty_blob(): the SMARTS as US-ASCII bytes for table type 4, or
        // the Markush bytes for type 3. Other types never get that placeholder, so nothing is done
        // for them. This overload finds the row by cd_id.
        if (isQueryIndex(idxDescriptor)) {
            JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(),
                                            "cd_smarts",
                                            responseData.smilesOrSmarts.getBytes("US-ASCII"),
                                            cdId);
        } else if (isMarkushIndex(idxDescriptor)) {
            JCFunctionsBlob.loadBlobContent(
                    idxDescriptor.getIdxTableQName(), "cd_markush",
                    responseData.markushData, cdId);
        }
    }


    private static void updateInternalStructBlob(JCartIndexDescriptor idxDescriptor, String rowid)
            throws UnsupportedEncodingException, Exception {
        // Same as the cd_id overload but finds the row by rid, as used by the index update path,
        // which has no cd_id at that point.
        if (isQueryIndex(idxDescriptor)) {
            JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(),
                                            "cd_smarts",
                                            responseData.smilesOrSmarts.getBytes("US-ASCII"),
                                            rowid);
        } else if (isMarkushIndex(idxDescriptor)) {
            JCFunctionsBlob.loadBlobContent(
                    idxDescriptor.getIdxTableQName(), "cd_markush",
                    responseData.markushData, rowid);
        }
    }


    /**
     * Performs perfect search. If there is a perfect hit, an exception
     * of class
     * <code>beldetia.jchem.cartridge.rmi.DuplicateStructureException</code>
     * containing the ROWID of the hit is thrown.
     *
     * @param idxDescriptor Index information useful for choosing the proper
     * database table.
     * @exception Exception Every exception is propagated further.
     */
    private static void perfectSearchForIdxTable(
            JCartIndexDescriptor idxDescriptor) throws Exception {
        // Any duplicate ends the operation: the hit's cd_id is mapped to the rid stored in the
        // index table, and that value is reported in the exception message.
        if (logger.isDebugEnabled())
            logger.debug("perfectSearchForIdxTable(...): BEGIN");
        int dupId = perfectSearchForDuplicates(idxDescriptor);
        if (dupId > -1) {
            String firstRowid = getRowidForCdId(idxDescriptor, dupId);
            throw createDupStructExceptionRowid(firstRowid);
        }
    }


    /**
     * Builds but does not throw the exception; e.g. a rowid of AAAB gives the message "Structure
     * is a duplicate of structure with ROWID AAAB".
     */
    public static Exception createDupStructExceptionRowid(String firstRowid) {
        return new DuplicateStructureException(
                MessageFormat.format("Structure is a duplicate of structure "
                                     + "with {0}",
                                     new Object[] {"ROWID " + firstRowid}));
    }


    /**
     * The cd_id must exist in the index table, since the first row is read without checking
     * next().
     */
    private static String getRowidForCdId(
            JCartIndexDescriptor idxDescriptor, int cdId) throws Exception {
        String sql = "select rid from " + idxDescriptor.getIdxTableQName()
                + " where cd_id = ?";
        ResultSet rs = null;
        PreparedStatement pstmt =
            JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            pstmt.setInt(1, cdId);
            rs = pstmt.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }


    /**
     * Table type 4 is what this class routes to cd_smarts and to the SMARTS length test.
     */
    private static boolean isQueryIndex(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        return idxDescriptor.getTableType() == 4;
    }


    /**
     * Table type 3 routes the internal structure to cd_markush and to the Markush LOB handling.
     */
    private static boolean isMarkushIndex(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        return idxDescriptor.getTableType() == 3;
    }


    /**
     * Inserts one or more molecules into a JChem table. Errors are
     * passed to
     * <code>JavaStoredProcExceptionHandler.handleTopLevelError</code>
     * and <code>null</code> is returned.
     *
     * @param molStructure Structure of the molecule, or a SELECT statement
     * returning the structures to insert.
     * @param tblName Name of the indexed table.
     * @param jcptName Name of the propert table.
     * @param dupChk If 'TRUE' then perfect search is performed.
     * @param hod If 'TRUE', a duplicated structure causes an exception;
     * otherwise its negated cd_id is returned.
     * @param options Options string with the keys <code>flags</code>,
     * <code>haltOnBadFormat</code> and <code>userDefColMap</code>.
     * @return <code>oracle.sql.ARRAY</code> of identifiers (cd_id values).
     */
    public static oracle.sql.ARRAY insertMol(String molStructure, String tblName,
                                      String jcptName, String dupChk,
                                      String hod, String options)
            throws Exception {
        // Unlike the index entry points, the handler's result is discarded and null is returned to
        // the SQL caller when anything fails.
        try {
            return insertMolUc(molStructure, tblName, jcptName, dupChk, hod,
                               options);
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }


    /**
     * Does insertMol's work without translating errors. It validates the table, copies the options
     * into requestData, and inserts either the rows of a SELECT or a single input that may yield
     * several molecules. It logs the change once, as INSERT with the id when exactly one id
     * results and as INSERTS with 0 otherwise. The ids are returned as a CD_ID_ARRAY of the
     * cartridge owner schema.
     */
    private static oracle.sql.ARRAY insertMolUc(String molStructure, String tableName, String jcptName,
                                      String dupChk, String hod, String options)
            throws Exception {
        if (logger.isDebugEnabled())
            logger.debug("insertMol: str=" + molStructure + ", tableName="
                         + tableName + ", jcptName=" + jcptName
                         + ", dupChk=" + dupChk + ", hod=" + hod
                         + ", options=" + options);
        int[] cdIdArray = null;
        int cdId = -1;
        // Chunk size for collecting ids when the number of selected rows is not known in advance.
        final int ARRAY_SIZE = 4096;

        JCartIndexDescriptor idxDescriptor = 
            JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), tableName, jcptName);
        // The shared request and response are reset first so nothing from an earlier call leaks
        // in; requestData.structure is set again after fillInCommonRequestData.
        requestData.reset();
        requestData.structure = molStructure;
        responseData.reset();

        // first check if table already exists
        JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(),
                             idxDescriptor.getIdxTableQName().toUpperCase());
        // The version check runs on the upper-cased name before the existence test and on the name
        // as given after it. A missing table ends the call with IllegalArgumentException before
        // any work.
        if (!(JcMetaDataFunctions.getJspInstance().tableExists(idxDescriptor.getIdxTableQName())))
            throw new IllegalArgumentException("Table '"
                                               + idxDescriptor.getIdxTableQName()
                                               + "' does not exists");
        JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(),
                             idxDescriptor.getIdxTableQName());

        // vars for array
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        // The result array type is resolved as <owner schema>.CD_ID_ARRAY on the session
        // connection before any row is inserted.
        Connection conn = JavaStoredProcSession.instance().getConnection();
        ArrayDescriptor arraydesc =
            ArrayDescriptor.createDescriptor(installSchema + ".CD_ID_ARRAY",
                                             conn);

        // options
        String flags = null;
        boolean haltOnBadFormat = true;
        String userDefColMapString = null;
        String allowedOptions[] = {
            "flags", "haltOnBadFormat", "userDefColMap"
        };
        // The three listed keys are passed as allowed; haltOnBadFormat defaults to true when
        // absent, and flags and userDefColMap stay null.
        CxOptions jcOptions = new CxOptions(allowedOptions, options);
        flags = jcOptions.getStringValue("flags");
        haltOnBadFormat = jcOptions.getBoolValue("haltOnBadFormat", true);
        userDefColMapString = jcOptions.getStringValue("userDefColMap");

        // fill in requestData
        fillInCommonRequestData(idxDescriptor, requestData);
        requestData.structure = molStructure;
        requestData.haltOnBadFormat = haltOnBadFormat;
        requestData.userDefinedColMap = userDefColMapString;
        // The request is complete here. The input is treated as a query only if its upper-cased
        // text starts with SELECT, so leading blanks make it a single structure.
        requestData.flags = flags;

        // branch on whether argument is a sql statement or a single molecule
        if (molStructure != null
            && molStructure.toUpperCase().startsWith("SELECT")) {
            // sql statement handling
            ArrayList arrayList = null;
            int intArray[] = null;
            int arrayIx = 0;
            PreparedStatement ps = null;
            ResultSet rset = null;
            try {
                // The caller's SELECT is prepared and run as given; its first column must hold the
                // structures.
                ps = JavaStoredProcSession.instance().prepareStatement(molStructure);
                // With duplicate checking, rows are inserted one by one here. Without it,
                // insertMolPropsInBatch runs the same statement and inserts each row without any
                // duplicate check.
                if (dupChk != null && dupChk.equalsIgnoreCase("TRUE")) {
                    rset = ps.executeQuery();
                    try {
                        ResultSetMetaData rsmd = rset.getMetaData();
                        // A query with more than one selected column is rejected before any row is
                        // read.
                        if (rsmd.getColumnCount() > 1)
                            throw new RuntimeException("The select statement "
                                                       + "defined at the first parameter of the insert_mol "
                                                       + "procedure should contain only the structure column.");
                        arrayList = new ArrayList();
                        intArray = new int[ARRAY_SIZE];
                        arrayIx = 0;
                        String structure;
                        boolean isEmptyMol;
                        // Each structure is read as bytes and decoded as ASCII; a null column
                        // gives a null structure, which isEmptyMol then judges.
                        while (rset.next()) {
                            byte[] bytes =
                                JFunctions.readBytes(rset, 1);
                            structure = null;
                            if (bytes != null)
                                structure = new String(bytes, "ASCII");
                            isEmptyMol =
                                JFunctions.isEmptyMol(structure);
                            // Only errors with a StructureFormatException in their cause chain can
                            // be skipped, and only when haltOnBadFormat is false; a skipped row
                            // gets no entry in the result. Every other error ends the whole call.
                            try {
                                responseData.reset();
                                if (isEmptyMol) {
                                    responseData.setFpsEmpty(requestData);
                                } else {
                                    requestData.structure = structure;
                                    responseData = getMolProps(idxDescriptor, requestData);
                                }
                            } catch (Exception e) {
                                if (JavaStoredProcExceptionHandler.getFirstCauseOfType(
                                            e,
                                            StructureFormatException.class) != null) {
                                    if (haltOnBadFormat)
                                        throw e;
                                    else
                                        continue;
                                } else {
                                    throw e;
                                }
                            }
                            // dupChk "false" for an empty molecule prevents multiple perfect
                            // search on it; the next rows are checked again.
                            cdId = insertSingleMol(idxDescriptor, isEmptyMol ? "false" : dupChk, hod);
                            // A chunk is stored only when the next id arrives. For example, 5000
                            // rows leave one full chunk in arrayList and 904 ids in intArray,
                            // while exactly 4096 rows leave arrayList empty and arrayIx at 4096.
                            if (arrayIx == ARRAY_SIZE) {
                                arrayList.add(intArray);
                                intArray = new int[ARRAY_SIZE];
                                arrayIx = 0;
                            }
                            intArray[arrayIx++] = cdId;
                        }
                    } finally {
                        // Both references are nulled so the outer finally does not close them a
                        // second time.
                        JavaStoredProcSession.instance().close(rset, ps);
                        rset = null;
                        ps = null;
                    }
                    // Chunks are copied back in order into an array of exactly fullArrayCount *
                    // 4096 + arrayIx ids, e.g. 1 * 4096 + 904 = 5000.
                    int fullArrayCount = arrayList.size();
                    cdIdArray
                        = new int[fullArrayCount * ARRAY_SIZE + arrayIx];
                    for (int ix = 0; ix < fullArrayCount; ++ix) {
                        int[] source = (int[])arrayList.get(ix);
                        System.arraycopy(source, 0, cdIdArray, ix * ARRAY_SIZE, ARRAY_SIZE);
                    }
                    System.arraycopy(intArray, 0, cdIdArray,
                                     fullArrayCount * ARRAY_SIZE, arrayIx);
                } else {
                    // insertMolPropsInBatch executes the statement itself and returns an exactly
                    // sized id array.
                    cdIdArray = insertMolPropsInBatch(idxDescriptor, ps, flags);
                }
            } finally {
                JavaStoredProcSession.instance().close(rset, ps);
            }
        } else {
            // single molecule handling
            if (!haltOnBadFormat)
                throw new IllegalArgumentException(
                                                   "Will always abort on badly formatted structures when"
                                                   + " inserted one-by-one.");
            // A single input must halt on bad format, so haltOnBadFormat=false was rejected above.
            // insertMolMulti can still return several ids when the server returns several
            // responses for the input.
            cdIdArray = insertMolMulti(idxDescriptor, molStructure,
                                       idxDescriptor.getJcptName(),
                                       dupChk, hod);
        }

        // inserted information about valid CD
        if (cdIdArray.length == 1)
            storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_INSERT, cdIdArray[0]);
        else
            storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_INSERTS, 0);

        // array creation and return
        return new oracle.sql.ARRAY(arraydesc, conn, cdIdArray);
    }


    /**
     * Relies on requestData already holding the structure and options set by the caller; the
     * structure argument only decides whether the input is empty. Otherwise each response from
     * createMultiInsertData becomes the shared responseData in turn and is inserted, so ids come
     * back in the server's order, e.g. three responses give three ids.
     */
    public static int[] insertMolMulti(JCartIndexDescriptor idxDescriptor,
            String structure, String jcptName, String dupChk, String hod)
            throws Exception {
        int[] cdIdArray = null;
        responseData.reset();
        boolean isEmptyMol = JFunctions.isEmptyMol(structure);
        int cdId;
        if (isEmptyMol) {
            dupChk = "false";  //dupChk set false prevents multiple perfect search
            responseData.setFpsEmpty(requestData);
            cdId = insertSingleMol(idxDescriptor, dupChk, hod);
            return new int[]{cdId};
        }
        // A one-element holder makes getMolProps use the multi-molecule call and hand the array
        // back through holder[0]; its return value is null in that mode.
        InsertRespData[][] holder = new InsertRespData[1][];
        getMolProps(idxDescriptor, requestData, holder);
        InsertRespData[] resp = holder[0];
        cdIdArray = new int[resp.length];
        for (int i = 0; i < resp.length; i++) {
            responseData = resp[i];
            cdId = insertSingleMol(idxDescriptor, dupChk, hod);
            cdIdArray[i] = cdId;
        }
        return cdIdArray;
    }


    /**
     * Works on the current shared responseData. With dupChk equal to TRUE in any case, a perfect
     * search runs first. A hit throws DuplicateStructureException when hod is TRUE; otherwise it
     * is traced and returned negated, e.g. a duplicate of cd_id 25 returns -25 and nothing is
     * inserted.
     */
    public static int insertSingleMol(JCartIndexDescriptor idxDescriptor,
            String dupChk, String hod) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("insertSingleMol: smiles="
                         + responseData.smilesOrSmarts + ", dupChk=" + dupChk
                         + ", hod=" + hod);
        }
        if (dupChk != null && dupChk.equalsIgnoreCase("TRUE")) {
            int dupId = perfectSearchForDuplicates(idxDescriptor);
            if (dupId > -1) {
                String message = MessageFormat.format("Structure is a duplicate of structure with {0}",
                                                      "cd_id " + dupId);
                if (hod != null && hod.compareToIgnoreCase("TRUE") == 0)
                    throw new DuplicateStructureException(message);
                else
                {
                	JFunctions.trace(message);
                	return -1 * dupId;
                }
            }
        }
        return insertMolIntoJCTable(idxDescriptor);
    }


    /**
     * Inserts the current responseData as a new row, with cd_id drawn from the table's _SQ
     * sequence. cd_structure is handled by the column type read, and cached, through
     * getCdStructColType.
     */
    public static int insertMolIntoJCTable(JCartIndexDescriptor idxDescriptor) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        byte cdStructureBytes[];
        int cdStructColType = getCdStructColType(idxDescriptor);

        if (logger.isDebugEnabled()) {
            StringBuffer logBuffer = new StringBuffer("insertMolIntoJCTable(...): ");
            logBuffer.append("qualifTblName=");
            logBuffer.append(idxDescriptor.getIdxTableQName());
            logBuffer.append(", flags=").append(responseData.flags);
            logger.debug(logBuffer.toString());
        }

        // get cd_id
        int cdId = -1;
        // The structure returned by the server is what gets stored; when it is null,
        // cdStructureBytes stays null and the empty-structure constant is bound instead.
        cdStructureBytes = null;
        if (responseData.structure != null)
            cdStructureBytes = responseData.structure.getBytes("ASCII");
        String stmt = "SELECT " + idxDescriptor.getIdxTableQName() + "_SQ.nextval FROM dual";
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            rs = ps.executeQuery();
            rs.next();
            cdId = rs.getInt(1);
        } finally {
            JavaStoredProcSession.instance().close(rs, ps); 
        }

        // build statement
        String internalStructPlaceHolder =
            getInternalStructPlaceHolder(idxDescriptor);
        // The placeholder is fetched before any binding, since it may null an over-long SMILES.
        String internalStructColName = getInternalStructColName(idxDescriptor);

        StringBuffer colList = new StringBuffer();
        // Fixed columns are cd_id, cd_structure, the internal column, cd_formula, cd_molweight,
        // cd_hash, cd_flags and cd_timestamp. Fingerprints follow, then the x columns, then the ct
        // columns, and both the placeholders and the bindings below keep this order.
        colList.append("cd_id, cd_structure, " + internalStructColName + ", ")
            .append("cd_formula, cd_molweight, cd_hash, ")
            .append("cd_flags, cd_timestamp");
        for (int i = 0; i < responseData.fps.length; i++)
            colList.append(", cd_fp" + (i + 1));

        addColumnsToColumnList(responseData.xColNamesAndValues, colList);
        addColumnsToColumnList(responseData.ctColNamesAndValues, colList);

        String qTableName = idxDescriptor.getIdxTableQName();
        StringBuffer sbuf = new StringBuffer("INSERT INTO ");
        sbuf.append(qTableName).append(" (")
            .append(colList.toString()).append(") ");

        // For CLOB and BLOB columns with content, cd_structure gets an empty LOB literal instead
        // of a parameter, and its content is written after the insert. With no content a parameter
        // is used even for LOB columns, so the empty-structure bytes can be bound.
        if (cdStructColType == java.sql.Types.CLOB
                && cdStructureBytes != null)
            sbuf.append(" VALUES(?, empty_clob(), ");
        else if (cdStructColType == java.sql.Types.BLOB
                && cdStructureBytes != null)
            sbuf.append(" VALUES(?, empty_blob(), ");
        else
            sbuf.append(" VALUES(?, ?, ");
        sbuf.append(internalStructPlaceHolder);
        // cd_timestamp takes SYSDATE in SQL and so needs no parameter.
        sbuf.append(", ?, ?, ?, ?, SYSDATE");
        for (int i = 0; i < responseData.fps.length; i++)
            sbuf.append(", ?");

        addPlaceHoldersToValueList(responseData.xColNamesAndValues, sbuf);
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, sbuf);

        sbuf.append(")");

        ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
        try {
            int paramIdx = 1;
            ps.setInt(paramIdx, cdId);
            ++paramIdx;

            // Binding of cd_structure: CHAR and VARCHAR take the text, LOB types bind nothing
            // because of the literal above, and any other type takes bytes, streamed when longer
            // than 2000. For example, a 2500-byte structure goes through setBinaryStream and a
            // 1500-byte one through setBytes.
            if (cdStructureBytes != null) {
                switch (cdStructColType) {
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                    ps.setString(paramIdx++, responseData.structure);
                    break;
                case java.sql.Types.CLOB:
                case java.sql.Types.BLOB:
                    // intentionally empty
                    break;
                default:
                    if (cdStructureBytes.length > 2000) {
                        ByteArrayInputStream bais =
                            new ByteArrayInputStream(cdStructureBytes);
                        ps.setBinaryStream(paramIdx++, bais, cdStructureBytes.length);
                    } else {
                        ps.setBytes(paramIdx++, cdStructureBytes);
                    }
                }
            } else {
                ps.setBytes(paramIdx++, JcCartContstants.EMPTY_STRUCTURE_AS_BYTES);
            }

            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                ++paramIdx;
            }

            String cdFormula = responseData.formula;
            ps.setString(paramIdx, cdFormula);
            ++paramIdx;

            if (responseData.mass == null)
                ps.setNull(paramIdx, java.sql.Types.FLOAT);
            else
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            ++paramIdx;

            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;

            ps.setString(paramIdx, responseData.flags);
            ++paramIdx;

            for (int ix = 0; ix < responseData.fps.length; ++ix)
                ps.setInt(paramIdx++, responseData.fps[ix]);

            // x values are bound before ct values, the same order in which their names and
            // placeholders were appended.
            paramIdx = setValuesOnPstmt(idxDescriptor,
                                        responseData.xColNamesAndValues,
                                        ps, paramIdx);
            paramIdx = setValuesOnPstmt(idxDescriptor,
                                        responseData.ctColNamesAndValues,
                                        ps, paramIdx);

            ps.executeUpdate();
            // Once the row exists, the LOB content is written by cdId: the bytes for BLOB, the
            // structure text for CLOB. Other column types were already bound.
            if (cdStructureBytes != null) {
                switch (cdStructColType) {
                case java.sql.Types.BLOB:
                    JCFunctionsBlob.loadBlobContent(qTableName,
                                                    "cd_structure",
                                                    cdStructureBytes, cdId);
                    break;
                case java.sql.Types.CLOB:
                    JCFunctionsClob.insert(qTableName, "cd_structure",
                                           responseData.structure, cdId);
                    break;
                default:
                    // intentionally empty
                    break;
                }
            }
            if (!internalStructPlaceHolder.equals("?"))
                updateInternalStructBlob(idxDescriptor, cdId);
            // MD rows are written inside the try, so their failure is also reported with this
            // statement's text.
            insertMds(idxDescriptor, cdId);
        } catch (Throwable tbl) {
            // Every failure, Errors included, is rethrown as an SQLException whose message carries
            // the original message, the structure and the statement text; the original exception
            // is not attached as cause. For SQLExceptions the statement text is also passed to the
            // session's invalidate.
            tbl.printStackTrace();
            if (tbl instanceof java.sql.SQLException) {
                JavaStoredProcSession.instance().invalidate(sbuf.toString());
            }
            throw new SQLException(tbl.getMessage()
                                   + " for " + responseData.structure
                                   + " [Failed statement: `"
                                   + sbuf.toString() + "`]");
        } finally {
            // Close errors are printed and dropped so they do not replace the outcome of the
            // insert.
            try {
                JavaStoredProcSession.instance().close(null, ps);
            } catch (Throwable tblx) {
                tblx.printStackTrace();
            }
        }
        return cdId;
    }


    /**
     * Binds each (name, value) pair from paramIdx upward through ColumnTypeHandler.setValue,
     * together with the descriptor's session and table names, and returns the next free index. For
     * example, starting at 12 with 3 pairs it returns 15. A null array binds nothing and returns
     * paramIdx unchanged.
     */
    private static int setValuesOnPstmt(JCartIndexDescriptor idxDescriptor,
            String colNamesAndValues[][], PreparedStatement ps, int paramIdx)
        throws Exception
    {
        if (colNamesAndValues != null) {
            for (int ix = 0; ix < colNamesAndValues.length; ++ix) {
                String colName = colNamesAndValues[ix][0];
                String stringValue = colNamesAndValues[ix][1];
                ColumnTypeHandler.setValue(
                        idxDescriptor.getDbSession(),
                        idxDescriptor.getIdxTableQName(),
                        idxDescriptor.getJcptName(),
                        idxDescriptor.isJChemTable(),
                        colName, stringValue, ps, paramIdx++);
            }
        }
        return paramIdx;
    }


    /**
     * Appends one ", ?" per pair, and nothing for null; used for INSERT value lists, while
     * addPlaceHoldersToSetList builds the UPDATE form.
     */
    private static void addPlaceHoldersToValueList(
            String colNamesAndValues[][], StringBuffer sbuf) {
        if (colNamesAndValues != null) {
            for (int i = 0; i < colNamesAndValues.length; i++)
                sbuf.append(", ?");
        }
    }


    /**
     * Appends ", name" for each pair from element [0]; the values are not read here.
     */
    private static void addColumnsToColumnList(
            String colNamesAndValues[][], StringBuffer colList) {
        if (colNamesAndValues != null) {
            for (int ix = 0; ix < colNamesAndValues.length; ++ix)
                colList.append(", " + colNamesAndValues[ix][0]);
        }
    }

    
    /**
     * Writes one (CD_ID, MD_DATA) row per MD descriptor, pairing the i-th descriptor with
     * responseData.mdFps[i], so mdFps must have at least as many entries as getMdMetaData(). The
     * table is looked up by descriptor name. A null mdFps writes nothing.
     */
    private static void insertMds(JCartIndexDescriptor idxDescriptor, int cdId)
            throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("insertMds(" + idxDescriptor + ", " + cdId + ")" );
        }
        if (responseData.mdFps == null)
            return;
        MdMetaData mdmda[] = idxDescriptor.getMdMetaData();
        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            byte[] mdData = responseData.mdFps[i];
            String mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                    idxDescriptor.getMdMetaData(), mdName);
            String sql =
                "INSERT INTO " + mdTable
                + " ( CD_ID, MD_DATA ) VALUES ( ?, ? )";
            if (logger.isDebugEnabled()) {
                logger.debug("insertMds: sql=" + sql);
            }
            PreparedStatement ps =
                JavaStoredProcSession.instance().prepareStatement(sql);
            try {
                ps.setInt(1, cdId);
                ps.setObject(2, mdData);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }

    
    /**
     * Pairs descriptors and mdFps as insertMds does, but updates MD_DATA of the row whose cd_id is
     * found by rid through a subquery, so the index row for rid must exist. An MD table with no
     * row for that cd_id is left unchanged.
     */
    private static void updateMds(JCartIndexDescriptor idxDescriptor,
            String rid) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("updateMds: responseData=" + responseData);
        }
        if (responseData.mdFps == null)
            return;
        String subSelect =
            "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName()
            + " WHERE rid = ?";
        MdMetaData mdmda[] = idxDescriptor.getMdMetaData();
        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            byte[] mdData = responseData.mdFps[i];
            String mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                    idxDescriptor.getMdMetaData(), mdName);
            String sql =
                "UPDATE " + mdTable + " SET md_data = ? WHERE cd_id = ("
                + subSelect + ")";
            if (logger.isDebugEnabled()) {
               logger.debug("updateMds: sql=" + sql
                            + ", mdData=" + mdData + ", rid=" + rid);
            }
            PreparedStatement ps =
                JavaStoredProcSession.instance().prepareStatement(sql);
            try {
                ps.setObject(1, mdData);
                ps.setString(2, rid);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }


    /**
     * Fills common parts of <var>requestData</var> derived from
     * information in <var>idxDescriptor</var>.
     */
    public static void fillInCommonRequestData(
            JCartIndexDescriptor idxDescriptor, InsertReqData requestData)
            throws Exception {
        // Copies only the fingerprint properties and the structural fingerprint column count; the
        // table, user and MD fields are added by getMolProps.
        requestData.fingerPrintProps =
            idxDescriptor.getFingerPrintProps();
        requestData.structuralFpColCount = 
            idxDescriptor.getStructuralFpColCount();
    }


    /**
     * Single-molecule shorthand: passing no holder returns the server's response directly.
     */
    static InsertRespData getMolProps(JCartIndexDescriptor idxDescriptor,
            InsertReqData reqData) throws Exception {
        return getMolProps(idxDescriptor, reqData, null);
    }


    public static InsertRespData getMolProps(
            JCartIndexDescriptor idxDescriptor, InsertReqData reqData,
            InsertRespData multiMolHolder[][]) throws Exception
    {
        // Each call refreshes these request fields from the session and descriptor before
        // contacting the server, so the same requestData can serve different tables in turn.
        reqData.userInfo =
            JavaStoredProcSession.instance().getUserInfo();
        reqData.tableName =
            idxDescriptor.getIdxTableQName();
        reqData.isJChemTable =
            idxDescriptor.isJChemTable();
        reqData.propTableName =
            idxDescriptor.getJcptName();
        reqData.tableTimeStamp =
            idxDescriptor.getValidityTimestamp();
        reqData.mdMetaData =
            idxDescriptor.getMdMetaData();
        // Without a holder, createInsertData returns one response. With one,
        // createMultiInsertData's array is stored in holder[0] and null is returned, so callers
        // must read the holder.
        if (multiMolHolder == null) {
            InsertRespData respData = getDml().createInsertData(reqData);
            if (logger.isDebugEnabled()) {
                logger.debug("reqData.structure=" + reqData.structure);
                logger.debug("respData.structure=" + respData.structure);
                logger.debug("respData.smilesOrSmarts="
                             + respData.smilesOrSmarts);
                logger.debug("respData.mdFps=" + respData.mdFps);
            }
            return respData;
        } else {
            InsertRespData r[] = getDml().createMultiInsertData(reqData);
            if (logger.isDebugEnabled()) {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < r.length; i++) {
                    InsertRespData data = r[i];
                    b.append("smiles[").append(i).append("]=")
                        .append(data.smilesOrSmarts).append(";");
                    logger.debug(b.toString());
                }
            }
            multiMolHolder[0] = r;
            return null;
        }
    }


    /**
     * Executes the caller's statement and inserts each row through insertSingleMol with duplicate
     * checking off, so ids are never negated here. ids starts with room for 2, add() grows it by
     * 4096 when full, and at the end it is cut to count. Rows skipped for format errors take no
     * slot.
     */
    private static int[] insertMolPropsInBatch(JCartIndexDescriptor idxDescriptor,
            PreparedStatement pstmt, String flags) throws Exception {
        int count = 0;
        int[] ids = new int[2];
        ResultSet rs = pstmt.executeQuery();

        while (rs.next()) {
            responseData.reset();

            byte[] struct = JFunctions.readBytes(rs, 1);
            // Empty structures get empty fingerprints from requestData, which the caller prepared
            // through fillInCommonRequestData.
            if (JFunctions.isEmptyMol(struct)) {
                responseData.setFpsEmpty(requestData);
            } else {
                try {
                    requestData.structure = new String(struct, "US-ASCII");
                    responseData = getMolProps(idxDescriptor, requestData);
                } catch (Exception e) {
                    // haltOnBadFormat here is the option value that insertMolUc copied into
                    // requestData.
                    if (JavaStoredProcExceptionHandler.getFirstCauseOfType(
                                e,
                                StructureFormatException.class) != null) {
                        if (requestData.haltOnBadFormat)
                            throw e;
                        else
                            continue;
                    } else {
                        throw e;
                    }
                }
            }
            int i = insertSingleMol(idxDescriptor, "false", "false");

            ids = add(ids, count++, i);
        }

        // Trimming example: 3 rows leave ids with length 4098 after one growth, and the copy
        // returns exactly 3. With no rows, count is 0 and the length-2 array is cut to an empty
        // one.
        if (ids.length != count) {
            int[] newIds = new int[count];
            System.arraycopy(ids, 0, newIds, 0, count);
            ids = newIds;
        }

        return ids;
    }


    /**
     * Stores i at position count, first growing the array by 4096 slots when count has reached its
     * length. Callers must keep the returned array, since it may be a new one.
     */
    private static int[] add(int ids[], int count, int i) {
        final int ARRAY_SIZE = 4096;

        if (ids.length == count) {
            int[] newIds = new int[ids.length + ARRAY_SIZE];
            System.arraycopy(ids, 0, newIds, 0, count);
            ids = newIds;
        }
        ids[count] = i;

        return ids;
    }


    // returns smiles column length; if it cannot be determined
    // (e.g. the smiles col is not added) its length is set to 1000
    private static int getSmilesColLength(String qualifTblName)
            throws SQLException 
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append("cd_smiles").append(" FROM ");
        // WHERE 1 = 2 selects no rows, so only the metadata is used, and the display size of
        // cd_smiles is taken as its length.
        buffer.append(qualifTblName).append(" WHERE 1 = 2");
        String sql = buffer.toString();
        pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            return rsmd.getColumnDisplaySize(1);
        } catch (SQLException sqlE) {
            // usually the column does not exists
            if (sqlE.getErrorCode() == 904) // unresolvable column name
                return 1000;
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
        // Any other SQLException is swallowed by the catch and also ends here, so every failure
        // yields 1000.
        return 1000;
    }


    /** 
     * Updates the index table record of a changed record of the indexed
     * table. Nothing happens if the structure did not change. Errors are
     * passed to
     * <code>JavaStoredProcExceptionHandler.handleTopLevelError</code>
     * and its result is returned.
     *
     * @param oldValue Old structure of the molecule.
     * @param newValue New structure of the molecule.
     * @param idxSchema Schema name of of index.
     * @param idxName Name of index.
     * @param idxPartition Partition name.
     * @param tblSchema Schema name of indexed table.
     * @param tblName Name of indexed table.
     * @param colName Name of indexed column.
     * @param rid Data reference of the record.
     * @return <code>null</code> on success, the error handler's result
     * otherwise.
     */
    public static String updateMolIndexTable(
            String oldValue, String newValue,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
            String rid) throws Exception {
        // Both null, or equal values, mean the indexed structure did not change, so no descriptor
        // lookup is done; a change from or to null still goes through.
        if (oldValue == null && newValue == null)
            return null;
        if (oldValue != null && newValue != null && oldValue.equals(newValue))
            return null;
        try {
            JCartIndexDescriptor idesc = 
                JCartIndexDescriptor.get(
                        JavaStoredProcSession.instance(),
                        idxSchema, idxName, idxPartition,
                        tblSchema, tblName, colName);
            // Only the new value is used further; the old one served just for the change test.
            updateMolIndexTable(newValue, idesc, rid);
            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(
                    exception);
        }
    }


    /** 
     * Updates the record with data reference <var>rid</var> in the index
     * table described by <var>idxDescriptor</var>.
     *
     * @param newValue New structure of the molecule.
     * @param idxDescriptor Index information.
     * @param rid Data reference of the record.
     * @exception Exception Every exception is propagated further.
     */
    public static void updateMolIndexTable(
            String newValue, JCartIndexDescriptor idxDescriptor,
            String rid) throws Exception {
        // Descriptors with isJChemTable() are skipped, and suspended updates are logged as in the
        // insert path, here with DML_TYPE_UPDATE.
        if (idxDescriptor.isJChemTable())
            return;
        if (Indexing.isIdxUpdateSuspended(
                    idxDescriptor.getIndexSchemaName(),
                    idxDescriptor.getIndexName(),
                    idxDescriptor.getIndexPartitionName())) {
            Indexing.logSuspendedIdxUpdate(
                    idxDescriptor.getIndexSchemaName(),
                    idxDescriptor.getIndexName(),
                    idxDescriptor.getIndexPartitionName(),
                    rid, DML_TYPE_UPDATE);
            return;
        }
        responseData.reset();
        // Unlike the insert path, a null bit string for a fingerprint index is not replaced by
        // zero fingerprints; it is sent to the server as is.
        if (idxDescriptor.getIdxSubType() == Indexing.IDX_SUBTYPE_FINGERPRINT) {
            fpRequestData.fpAsBitString = newValue;
            responseData = getDml().createInsertData(fpRequestData);
        } else {
            requestData.reset();
            requestData.structure = newValue;
            fillInCommonRequestData(idxDescriptor, requestData);
            // empty mol handling
            if (JFunctions.isEmptyMol(newValue))
                responseData.setFpsEmpty(requestData);
            else
                responseData = getMolProps(idxDescriptor, requestData);
            // Duplicate filtering runs on the new structure before the row changes, so a hit
            // aborts the update.
            duplicateFilteringMaybe(idxDescriptor);
        }

        // build statement

        // str is not updated as the id of the selected table row is
        // already given in rid.
        String internalStructPlaceHolder =
            getInternalStructPlaceHolder(idxDescriptor);
        // The placeholder was taken first for the same reason as in insert: it may null an
        // over-long SMILES before it is bound.
        String internalStructColName = getInternalStructColName(idxDescriptor);

        StringBuffer stmt_buf = new StringBuffer();
        // The SET list names neither rid nor cd_structure. With 2 fingerprints and one ct column
        // it reads "<col> = ?, cd_formula = ?, cd_molweight = ?, cd_hash = ?, cd_flags = ?, cd_fp1
        // = ?, cd_fp2 = ?, name = ?" followed by WHERE rid = ?.
        stmt_buf.append("UPDATE ").append(idxDescriptor.getIdxTableQName())
            .append(" SET ").append(internalStructColName).append(" = ")
            .append(internalStructPlaceHolder)
            .append(", cd_formula = ?, cd_molweight = ?, ");
        stmt_buf.append("cd_hash = ?, cd_flags = ?");
        for (int i = 0; i < responseData.fps.length; ++i)
            stmt_buf.append(", cd_fp").append(i + 1).append(" = ?");

        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, stmt_buf); 

        stmt_buf.append(" WHERE rid = ?");

        PreparedStatement ps = null;
        ps = JavaStoredProcSession.instance().prepareStatement(stmt_buf.toString());
        try {
            int paramIdx = 1;
            // Parameters follow the SET order, and the rid for the WHERE clause is bound last.
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                ++paramIdx;
            }
            ps.setString(paramIdx, responseData.formula);
            ++paramIdx;

            if (responseData.mass == null)
                ps.setNull(paramIdx, java.sql.Types.FLOAT);
            else
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            ++paramIdx;
            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;

            String flags = responseData.flags;
            ps.setString(paramIdx, flags);
            ++paramIdx;

            for (int ix = 0; ix < responseData.fps.length; ++ix) {
                ps.setInt(paramIdx++, responseData.fps[ix]);
            }

            paramIdx = setValuesOnPstmt(idxDescriptor,
                                        responseData.ctColNamesAndValues,
                                        ps, paramIdx);
            ps.setString(paramIdx++, rid);

            ps.execute();
            // The LOB and MD updates locate the row by rid, since cd_id is not known yet at this
            // point.
            if (!internalStructPlaceHolder.equals("?"))
                updateInternalStructBlob(idxDescriptor, rid);
            updateMds(idxDescriptor, rid);
        } catch (Exception exc) {
            // The statement text is traced and the original exception rethrown unchanged; unlike
            // insert, the statement is not passed to invalidate.
            JFunctions.trace("Statement " + stmt_buf + " failed.");
            throw exc;
        } finally {
            try {
                JavaStoredProcSession.instance().close(null, ps);
            } catch (Exception x) {
                // supress found exception
            }
        }
        // get cd_id of the updated record
        int cdId = -1;
        ResultSet rset = null;

        // cd_id is read back by rid only for the update log. The statement is prepared through
        // prepareStatementNoCache and closed directly, and the row is read without checking
        // next().
        ps = JavaStoredProcSession.instance().prepareStatementNoCache(
            "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName()
            + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            ps.close();
        }
        storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_UPDATE, cdId);
    }


    /**
     * Does perfect search if duplication checking is ON for the JCP
     * associated with <var>idxDescriptor</var>. If a perfect hit is
     * found, a
     * <code>beldetia.jchem.cartridge.rmi.DuplicateStructureException</code>
     * is thrown. If boolean property
     * <code>exclusiveDuplicateFiltering</code> of the JCP is
     * <code>true</code>, the master index table row of the index is
     * locked before the search.
     *
     * @param idxDescriptor Index information.
     * @exception Exception Every exception is propagated further.
     */
    private static void duplicateFilteringMaybe(
            JCartIndexDescriptor idxDescriptor) throws Exception {
        // Both properties are read on each call for the descriptor's JCP and table and compared
        // case-insensitively with "true"; any other value, including null, means off.
        boolean dupFilt = "true".equalsIgnoreCase(JcMetaDataFunctions.getJspInstance().getJChemPropertyForIndex(
                idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName(), false,
                "duplicateFiltering"));
        if (dupFilt) {
            boolean exclusiveDupFilter =
                "true".equalsIgnoreCase(JcMetaDataFunctions.getJspInstance().getJChemPropertyForIndex(
                    idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName(), false,
                    "exclusiveDuplicateFiltering"));
            // The lock comes before the search, so another session running the same locking select
            // waits until this transaction commits or rolls back instead of searching at the same
            // time.
            if (exclusiveDupFilter)
                dupFilterLock(idxDescriptor);
            perfectSearchForIdxTable(idxDescriptor);
        }
    }


    private static void dupFilterLock(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        // Selects the master index table row named <index schema>.<index name>.idxTable FOR
        // UPDATE, e.g. S.I.idxTable; the row lock lasts until the transaction ends even though the
        // result set is closed at once. No row is read, and if none matches nothing is locked and
        // no error is raised.
        String sql = "select prop_value from "
            + JcMetaDataFunctions.getJspInstance().getMasterIdxTableName(
                idxDescriptor.getIndexSchemaName())
            + " where prop_name = ? for update";
        String param = null;
        ResultSet rset = null;
        PreparedStatement pstmt =
            JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            param = idxDescriptor.getIndexSchemaName() + "."
                    + idxDescriptor.getIndexName() + ".idxTable";
            pstmt.setString(1, param);
            rset = pstmt.executeQuery();
        } catch (SQLException sqlException) {
            // On failure the statement and its bound name are traced before the exception is
            // rethrown.
            JFunctions.trace("Failing statement: `" + sql
                             + "` ?1 =" + param);
            throw sqlException;
        } finally {
            JavaStoredProcSession.instance().close(rset, pstmt);
        }
    }


    /**
     * Appends ", name = ?" per ct pair for UPDATE statements; setValuesOnPstmt later binds the
     * values in the same order.
     */
    private static void addPlaceHoldersToSetList(
            String ctColNamesAndValues[][], StringBuffer stmt_buf) {
        if (ctColNamesAndValues != null) {
            for (int i = 0; i < ctColNamesAndValues.length; i++) {
                String nv[] = ctColNamesAndValues[i];
                stmt_buf.append(", ").append(nv[0]).append(" = ?");
            }
        }
    }


    /**
     * Updates a record in table <code>tblName</code> whose cd_id
     * equals to <code>id</code>. 
     * 
     * @return 0 on success, 1 if the structure could not be loaded into
     * the LOB column.
     */
    public static int updateMol(String newStr, String tblName, int id,
                                String JCPName, String options)
            throws Exception {
        return updateMol(newStr, tblName, id, JCPName, options, false);
    }


    /**
     * Updates the row whose cd_id is id: it recomputes properties for newStr and writes them with
     * cd_structure and cd_timestamp = SYSDATE, then fills any LOB column and records the change.
     * It returns 1 without logging when a LOB load reports failure and 0 otherwise; errors are
     * traced and rethrown.
     */
    public static int updateMol(String newStr, String tableName, int id,
                                String jcpName, String options,
                                boolean blob)
            throws Exception {
        JCartIndexDescriptor idxDescriptor = 
            JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), tableName, jcpName);
        // first check if table already exists
        JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(),
                             idxDescriptor.getIdxTableQName().toUpperCase());
        // Only the flags option is allowed here; the shared request is reset and filled before the
        // server is called.
        requestData.reset();
        requestData.structure = newStr;
        fillInCommonRequestData(idxDescriptor, requestData);
        // options
        String flags = null;
        String allowedOptions[] = {
            "flags"
        };
        CxOptions jcOptions = new CxOptions(allowedOptions, options);
        flags = jcOptions.getStringValue("flags");
        jcOptions.getStringValue("userDefColMap");
        requestData.flags = flags;

        // get properties from chemistry
        responseData.reset();
        // Empty input gets empty fingerprints; otherwise the server's result replaces the shared
        // response.
        if (JFunctions.isEmptyMol(newStr))
         responseData.setFpsEmpty(requestData);
          else
         responseData = getMolProps(idxDescriptor, requestData);

        // build statement
        String internalStructPlaceHolder =
            getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);

        StringBuffer sbuf = new StringBuffer("UPDATE ");
        sbuf.append(idxDescriptor.getIdxTableQName())
            .append(" SET cd_timestamp = SYSDATE, ")
            .append(internalStructColName).append(" = ")
            .append(internalStructPlaceHolder).append(", ");

        int cdStructColType = getCdStructColType(idxDescriptor);
        // For CLOB and BLOB, cd_structure is set to an empty LOB and filled after the update; any
        // other type gets a parameter.
        if (cdStructColType == java.sql.Types.CLOB)
            sbuf.append(" cd_structure = empty_clob(), ");
        else if (cdStructColType == java.sql.Types.BLOB)
            sbuf.append(" cd_structure = empty_blob(), ");
        else // CHAR, VARCHAR
            sbuf.append(" cd_structure = ?, ");

        sbuf.append("cd_formula = ?, cd_molweight = ?, ");
        sbuf.append("cd_hash = ?, ");
        sbuf.append("cd_flags = ?");
        int fpCount = responseData.fps.length;
        for (int i = 0; i < fpCount; ++i)
            sbuf.append(", cd_fp").append(i + 1).append(" = ?");

        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, sbuf); 

        sbuf.append(" WHERE cd_id = ?");

        PreparedStatement ps = null;
        ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
        try {

            int paramIdx = 1;

            // Parameter order: the internal structure when its placeholder is "?", cd_structure
            // unless it is a LOB, formula, molweight, hash, flags, fingerprints, ct values and
            // finally the cd_id of the WHERE clause.
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                ++paramIdx;
            }

            // The structure returned by the server, when present, replaces newStr for
            // cd_structure, for the CLOB update and for the trace message on failure.
            String comprStructure = responseData.structure;
            if (comprStructure != null)
                newStr = comprStructure;
            byte newStructBytes[] = newStr.getBytes("ASCII");
            switch (cdStructColType) {
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
                ps.setString(paramIdx++, newStr);
                break;
            case java.sql.Types.CLOB:
            case java.sql.Types.BLOB:
                // intentionally empty
                break;
            default:
                // Non-text, non-LOB columns get bytes, streamed above 2000 bytes, as in
                // insertMolIntoJCTable.
                if (newStructBytes.length > 2000) {
                    ByteArrayInputStream bais =
                        new ByteArrayInputStream(newStructBytes);
                    ps.setBinaryStream(paramIdx++, bais, newStructBytes.length);
                } else {
                    ps.setBytes(paramIdx++, newStructBytes);
                }
            }

            ps.setString(paramIdx, responseData.formula);
            ++paramIdx;

            if (responseData.mass == null)
                ps.setNull(paramIdx, java.sql.Types.FLOAT);
            else
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            ++paramIdx;

            ps.setInt(paramIdx, responseData.hashCode);
            ++paramIdx;

            flags = responseData.flags;
            ps.setString(paramIdx, flags);
            ++paramIdx;

            for (int ix = 0; ix < responseData.fps.length; ++ix)
                ps.setInt(paramIdx++, responseData.fps[ix]);

            paramIdx = setValuesOnPstmt(idxDescriptor,
                                        responseData.ctColNamesAndValues,
                                        ps, paramIdx);
            ps.setInt(paramIdx++, id); // cd_id is used as where condition

            ps.executeUpdate();
            // LOB loads run after the row update and report success as a boolean. On false the
            // method returns 1 at once, skipping the internal-structure LOB and the update log,
            // while the executed row update remains.
            switch (cdStructColType) {
            case java.sql.Types.BLOB:
                if (!JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(),
                        "cd_structure", newStructBytes, id)) {
                    return 1;
                }
                break;
            case java.sql.Types.CLOB:
                if (!JCFunctionsClob.update(idxDescriptor.getIdxTableQName(),
                        "cd_structure", newStr, id)) {
                    return 1;
                }
                break;
            default:
                // intentionally empty
                break;
            }
            if (!internalStructPlaceHolder.equals("?"))
                updateInternalStructBlob(idxDescriptor, id);
        } catch (Exception e) {
            // Every failure is traced with its inputs; SQL failures also pass the statement text
            // to the session's invalidate before the exception is rethrown.
            JFunctions.trace("Statement " + sbuf + " failed: newStr=" + newStr
                             + ", tblName=" + idxDescriptor.getIdxTableQName() + ", id=" + id
                             + ", JCPName=" + idxDescriptor.getJcptName());
            if (e instanceof java.sql.SQLException) {
                JavaStoredProcSession.instance().invalidate(sbuf.toString());
            }
            throw e;
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
        }
        storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_UPDATE, id);
        return 0;
    }


    /**
     * Removes the index row belonging to a deleted row of the indexed table, found by rid,
     * together with its MD rows. Descriptors with isJChemTable() are skipped, and errors propagate
     * to the caller.
     */
    public static void deleteMolFromIndexTable(String idxSchema, String idxName,
                                        String idxPartition, String tblSchema,
                                        String tblName, String rid)
            throws Exception {
        JCartIndexDescriptor idxDescriptor = 
            JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), idxSchema, idxName,
                    idxPartition, tblSchema, tblName, null);
        if (idxDescriptor.isJChemTable())
            return;
        // get cd_id of the deleted record
        int cdId = -1;
        PreparedStatement ps = null;
        ResultSet rset = null;

        ps = JavaStoredProcSession.instance().prepareStatementNoCache(
            "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName()
            + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            // An unknown rid ends the call quietly: the finally still closes the statement, and
            // nothing is deleted or logged.
            if (rset.next()) {
                cdId = rset.getInt(1);
            } else {
                return;
            }
        } finally {
            ps.close();
        }

        // MD rows go first because deleteMds finds their cd_id through the index row by rid; once
        // that row is deleted, the lookup would match nothing.
        deleteMds(idxDescriptor, rid);
        ps = JavaStoredProcSession.instance().prepareStatementNoCache(
            "DELETE FROM " + idxDescriptor.getIdxTableQName() + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            ps.execute();
        } finally {
            try {
                ps.close();
            } catch (Exception x) {
                // supress found exception
            }
        }
        // The cd_id read before the delete is what the update log receives.
        storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_DELETE, cdId);
    }

    
    /**
     * One DELETE per MD descriptor, each resolving cd_id by rid through a subquery, so the index
     * row for rid must still exist.
     */
    private static void deleteMds(JCartIndexDescriptor idxDescriptor, String rid)
            throws Exception {
        String subSelect =
        "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName()
        + " WHERE rid = ?";
        MdMetaData mdmda[] = idxDescriptor.getMdMetaData();
        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            String mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                    idxDescriptor.getMdMetaData(), mdName);
            String sql =
                "DELETE FROM " + mdTable
                + " WHERE cd_id = (" + subSelect + ")";
            PreparedStatement ps =
                JavaStoredProcSession.instance().prepareStatement(sql);
            try {
                ps.setString(1, rid);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }

    /**
     * Deletes rows of a structure table, appending condition verbatim after the table name. The
     * caller therefore passes the whole clause, for example "WHERE cd_id = 5", and an empty
     * condition deletes every row. Returns 0 on success.
     */
    public static int deleteMol(String tblName, String condition, 
                                String jcptName) throws Exception {
        JCartIndexDescriptor idxDescriptor = 
            JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), tblName, jcptName);
        // first check if table already exists
        JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(),
                             idxDescriptor.getIdxTableQName().toUpperCase());
        StringBuffer sbuf = new StringBuffer("DELETE " + idxDescriptor.getIdxTableQName() + " " + condition);
        PreparedStatement ps = null;
        ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
        try {
            ps.execute();
        } catch (SQLException sqlE) {
            // The failing text is passed to the session's invalidate, and logged when error
            // logging is on, before the exception is rethrown.
            JavaStoredProcSession.instance().invalidate(sbuf.toString());
            if (logger.isErrorEnabled())
                logger.error("Failing statement: " + sbuf.toString());
            throw sqlE;
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
        }
        // The change is logged as a multi-row delete with cd_id -1, since the affected ids are not
        // collected.
        storeUpdate(idxDescriptor, UpdateLogCache.CACHE_TYPE_DELETES, -1);
        return 0;
    }


    /**
     * Register concept dictionary and MD table update that has to be
     * applied lately to Indexing. The corresponding update table is
     * filled in.
     */
    static void storeUpdate(JCartIndexDescriptor idxDescriptor,
                            byte updateType, int cdId) throws Exception {
        // Passes the descriptor, update type and id to the shared UpdateLogProcessor with the
        // session connection; multi-row operations pass 0 or -1 as the id.
        updateLogProcessor.addLog(
                JavaStoredProcSession.instance().getConnection(),
                idxDescriptor, updateType, cdId);
    }


    /**
     * Returns null when the SMILES is longer than the column, e.g. 1200 characters against a
     * length of 1000. A null SMILES is returned without querying the column.
     */
    private static String checkSmiles(String smiles, String qTableName)
            throws Exception {
        if (smiles != null
            && smiles.length() > getSmilesColLength(qTableName))
            return null;
        return smiles;
    }


    /**
     * Looks up the server registered as DmlServer on each call; every property computation in this
     * class goes through it.
     */
    private static Dml getDml() throws Exception {
        return (Dml)RmiDirectory.instance().getServer("DmlServer");
    }


    /**
     * Standalone check of MessageFormat. It formats the duplicate message with a pattern that has
     * no {0}, then parses a prefixed copy with a pattern of the same text and prints the first
     * parsed element. A mismatch surfaces as ParseException.
     */
    public static void main(String args[]) throws ParseException {
        String message
            = MessageFormat.format("Structure is a duplicate of structure "
                                   + "with", "cd_id adf");
        MessageFormat mf
            = new MessageFormat("Structure is a duplicate of structure "
                                + "with");
        System.out.println(mf.parse("asdfasd " + message)[0]);
    }

    
    static
    {
        // Created once when the class loads and shared by every call, which is why each DML method
        // resets the request and response before use.
        logger = JCartLogger.getLogger(JCartDml.class);
        cdStructColTypeCache = new Hashtable();
        requestData = new InsertReqData();
        fpRequestData = new InsertFpReqData();
        responseData = new InsertRespData();
        updateLogProcessor = new UpdateLogProcessor();
    }
}
