package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.util.HTMLTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import sqlj.runtime.RuntimeContext;

/**
 * Global JChem cartridge functions taking and returning Oracle CLOB values.
 */
public class JCFunctionsClob {

    /**
     * The class only holds static functions and is never instantiated.
     */
    private JCFunctionsClob() {
    }

    //------------------------------------------------------------------------
    // Function-level execution methods
    //------------------------------------------------------------------------

    /**
    * Executes a JChem cartridge operator (via Java) supplying the query as a character
    * CLOB object.
    * All arguments are passed to the '<code>execFunction</code>' function in the
    * {@link beldetia.jchem.cartridge.JFunctions} class.
    * @param      sqlOperator      SQL name of the operator
    * @param      target           target structure
    * @param      query            query structure
    * @param      params           options
    * @param      rid              ROWID of the target (can be <code>null</code>)
    * @param      idxSchema        name of the indextype schema
    * @param      idxName          name of the indextype
    * @param      idxPartition     name of the index partition
    * @param      idxTabSchema     name of the table schema
    * @param      idxTabName       name of the indexed table
    * @param      idxColName       name of the indexed column
    * @param      message          error message
    *
    * @return     return value
    * @see        beldetia.jchem.cartridge.JFunctions#execFunction(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
    */
    public static String execFunction(
                    String sqlOperator,
                    String target,
                    CLOB query,
                    String params,
                    String rid,
                    String idxSchema,
                    String idxName,
                    String idxPartition,
                    String idxTabSchema,
                    String idxTabName,
                    String idxColName,
                    String[] message) throws Exception {

        // The query CLOB is read fully into memory before the call, and a null CLOB is passed on
        // as null.
        return JFunctions.execFunction(sqlOperator, target, 
                                       clobToString(query),
                                       params,
                                       rid,
                                       idxSchema, idxName, idxPartition,
                                       idxTabSchema, idxTabName, idxColName,
                                       message);
    }

    /**
    * Executes a JChem cartridge operator (via Java) supplying the target as a character
    * CLOB object.
    * All arguments are passed to the '<code>execFunction</code>' function in the
    * {@link beldetia.jchem.cartridge.JFunctions} class.
    * @param      sqlOperator      SQL name of the operator
    * @param      target           target structure
    * @param      query            query structure
    * @param      params           options
    * @param      rid              ROWID of the target (can be <code>null</code>)
    * @param      idxSchema        name of the indextype schema
    * @param      idxName          name of the indextype
    * @param      idxPartition     name of the index partition
    * @param      idxTabSchema     name of the table schema
    * @param      idxTabName       name of the indexed table
    * @param      idxColName       name of the indexed column
    * @param      message          error message
    *
    * @return     return value
    * @see        beldetia.jchem.cartridge.JFunctions#execFunction(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
    */
    public static String execFunction(
                    String sqlOperator,
                    CLOB target,
                    String query,
                    String params,
                    String rid,
                    String idxSchema,
                    String idxName,
                    String idxPartition,
                    String idxTabSchema,
                    String idxTabName,
                    String idxColName,
                    String[] message) throws Exception {

        // The target CLOB is read fully into memory before the call, and a null CLOB is passed on
        // as null.
        return JFunctions.execFunction(sqlOperator,
                                       clobToString(target),
                                       query,
                                       params,
                                       rid,
                                       idxSchema, idxName, idxPartition,
                                       idxTabSchema, idxTabName, idxColName,
                                       message);
    }

    /**
    * Executes a JChem cartridge operator (via Java) supplying the target
    * and the query as character CLOB objects.
    * All arguments are passed to the '<code>execFunction</code>' function in the
    * {@link beldetia.jchem.cartridge.JFunctions} class.
    * @param      sqlOperator      SQL name of the operator
    * @param      target           target structure
    * @param      query            query structure
    * @param      params           options
    * @param      rid              ROWID of the target (can be <code>null</code>)
    * @param      idxSchema        name of the indextype schema
    * @param      idxName          name of the indextype
    * @param      idxPartition     name of the index partition
    * @param      idxTabSchema     name of the table schema
    * @param      idxTabName       name of the indexed table
    * @param      idxColName       name of the indexed column
    * @param      message          error message
    *
    * @return     return value
    * @see        beldetia.jchem.cartridge.JFunctions#execFunction(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
    */
    public static String execFunction(
                    String sqlOperator,
                    CLOB target,
                    CLOB query,
                    String params,
                    String rid,
                    String idxSchema,
                    String idxName,
                    String idxPartition,
                    String idxTabSchema,
                    String idxTabName,
                    String idxColName,
                    String[] message) throws Exception {

        // Both CLOBs are read fully into strings before the call, and each null is passed on as
        // null.
        return JFunctions.execFunction(sqlOperator,
                                       clobToString(target),
                                       clobToString(query),
                                       params,
                                       rid,
                                       idxSchema, idxName, idxPartition,
                                       idxTabSchema, idxTabName, idxColName,
                                       message);
    }

    /**
    * Executes a JChem cartridge operator (via Java) supplying the target
    * and the query as character CLOB and Binary BLOB objects respectively.
    * All arguments are passed to the '<code>execFunction</code>' function in the
    * {@link beldetia.jchem.cartridge.JFunctions} class.
    * @param      sqlOperator      SQL name of the operator
    * @param      target           target structure
    * @param      query            query structure
    * @param      params           options
    * @param      rid              ROWID of the target (can be <code>null</code>)
    * @param      idxSchema        name of the indextype schema
    * @param      idxName          name of the indextype
    * @param      idxPartition     name of the index partition
    * @param      idxTabSchema     name of the table schema
    * @param      idxTabName       name of the indexed table
    * @param      idxColName       name of the indexed column
    * @param      message          error message
    *
    * @return     return value
    * @see        beldetia.jchem.cartridge.JFunctions#execFunction(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
    */
    public static String execFunction(
                    String sqlOperator,
                    CLOB target,
                    BLOB query,
                    String params,
                    String rid,
                    String idxSchema,
                    String idxName,
                    String idxPartition,
                    String idxTabSchema,
                    String idxTabName,
                    String idxColName,
                    String[] message) throws Exception {

        // The CLOB target is read by clobToString, and the BLOB query is converted by
        // JCFunctionsBlob.blobToString.
        return JFunctions.execFunction(sqlOperator,
                                       clobToString(target),
                                       JCFunctionsBlob.blobToString(query),
                                       params,
                                       rid,
                                       idxSchema, idxName, idxPartition,
                                       idxTabSchema, idxTabName, idxColName,
                                       message);
    }

    /**
    * Executes a JChem cartridge operator (via Java) supplying the target
    * and the query as character CLOB objects.
    * The string result of the function is converted to a CLOB object.
    * All arguments are passed to the '<code>execFunction</code>' function in the
    * {@link beldetia.jchem.cartridge.JFunctions} class.
    * @param      sqlOperator      SQL name of the operator
    * @param      target           target structure
    * @param      query            query structure
    * @param      params           options
    * @param      rid              ROWID of the target (can be <code>null</code>)
    * @param      idxSchema        name of the indextype schema
    * @param      idxName          name of the indextype
    * @param      idxPartition     name of the index partition
    * @param      idxTabSchema     name of the table schema
    * @param      idxTabName       name of the indexed table
    * @param      idxColName       name of the indexed column
    * @param      message          result of the function
    *
    * @return     return value
    * @see        beldetia.jchem.cartridge.JFunctions#execFunction(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
    */
    public static String execFunctionC(
                    String sqlOperator,
                    CLOB target,
                    CLOB query,
                    String params,
                    String rid,
                    String idxSchema,
                    String idxName,
                    String idxPartition,
                    String idxTabSchema,
                    String idxTabName,
                    String idxColName,
                    CLOB[] message) throws Exception {

        // This one-element holder receives the message as a String. The caller's message array
        // holds CLOBs, so the text is copied over below.
        String[] stringMessage = new String[1];
        String result = JFunctions.execFunction(sqlOperator,
                                       clobToString(target),
                                       clobToString(query),
                                       params,
                                       rid,
                                       idxSchema, idxName, idxPartition,
                                       idxTabSchema, idxTabName, idxColName,
                                       stringMessage);
        // message[0] is set only when the call returns null. Otherwise it keeps whatever it held
        // before. A null message string leaves message[0] null and creates no CLOB.
        if (result == null) {
            message[0] = stringToTmpClob(stringMessage[0], null);
        }
        return result;
    }

    //------------------------------------------------------------------------
    // Batch execution methods
    //------------------------------------------------------------------------

    /**
    * Batch matching of molecules.
    * All arguments are passed to the <code>evaluateToAny(...)</code> method of the
    * {@link beldetia.jchem.cartridge.JFunctions} class, calculations are returned as
    * CLOB_ARRAY variables.
    * @param  target        target structure
    * @param  options       options
    * @param  rid           ROWID of the target (can be <code>null</code>)
    * @param  ownerName     name of the indextype owner
    * @param  typeName      name of the indextype
    * @param  partitionName name of the index partition
    * @param  tblOwner      name of the table schema
    * @param  tblName       name of the indexed table
    *
    * @return   specific molecules
    * @throws Exception
    * @see  beldetia.jchem.cartridge.JFunctions#evaluateToAny(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int)
    */
    public static ARRAY evaluateArr(CLOB target, String options, String rid, 
            String ownerName, String typeName, String partitionName, 
            String tblOwner, String tblName) throws Exception {
        
        // Types.CLOB is passed as the requested result type. The returned object is cast to
        // Object[], and any other runtime type throws ClassCastException.
        Object[] dataObject = (Object[]) JFunctions.evaluateToAny("t_evaluate",
                             clobToString(target), options, rid, ownerName, typeName, 
                             partitionName, tblOwner, tblName, Types.CLOB);

        String owner = JavaStoredProcSession.instance().getCartOwnerSchema();
        // The SQL collection type is qualified with the cartridge owner schema. For example, owner
        // "C1" gives "C1.CLOB_ARRAY".
        return JFunctions.convertToARRAY(dataObject, owner + ".CLOB_ARRAY");
    }

    /**
     * Calculates hit color and alignment.  
     * All arguments are passed to the <code>hitColorAlignObjecArr(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class, calculations are returned as
     * CLOB_ARRAY variables.
     * @param tblSchema     name of the table schema
     * @param tblName       name of the table
     * @param colName       name of the column
     * @param query         query structure
     * @param rids          table of rowids
     * @param params        options
     * @param advParams     hit color and alignment options
     * @return              result array
     * @throws Exception    errors if any
     */
    public static ARRAY hitColorAndAlignOptions(
                   String tblSchema, 
                   String tblName,  
                   String colName,
                   CLOB query,
                   String rids,
                   String params,
                   String advParams) throws Exception {
        // Results are requested as Types.CLOB to match the CLOB_ARRAY collection type built below.
        Object[] dataObject = JFunctions.hitColorAlignObjecArr(
        		tblSchema, tblName, colName,
        		clobToString(query), rids, params,
        		advParams, Types.CLOB);

        String owner = JavaStoredProcSession.instance().getCartOwnerSchema();
        // The collection type name is qualified with the cartridge owner schema, as in
        // evaluateArr.
        return JFunctions.convertToARRAY(dataObject, owner + ".CLOB_ARRAY");
    }

    /**
     * Calculates molecule properties of a given character CLOB structure.
     * All arguments are passed to the <code>calcValue(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     *
     * @param      query            query structure
     * @param      rid              ROWID of the target (can be <code>null</code>)
     * @param      params           options
     * @param      property         target property
     * @param      ownerName        name of the indextype owner
     * @param      typeName         name of the indextype
     * @param      partitionName    name of the index partition
     * @param      tblOwner         name of the table owner
     * @param      tblName          name of the table
     *
     * @return     calculation result
     * @throws     Exception
     * @see        beldetia.jchem.cartridge.JFunctions#calcValue(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static String calcValue(
            CLOB query,
            String rid,
            String params,
            String property,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName) throws Exception {
        // The query CLOB becomes a string first, and a null CLOB is passed on as null.
        return JFunctions.calcValue(clobToString(query), rid, params, property,
                ownerName, typeName, partitionName, tblOwner, tblName);
    }

    /**
     * Executes an index scan.
     * All arguments are passed to the <code>indexScan(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are passed as character CLOB values.
     * @param      ownerName  name of the indextype owner
     * @param      typeName   name of the indextype
     * @param      partitionName name of the index partition
     * @param      tblOwner   name of the table owner
     * @param      tblName    name of the table
     * @param      colName    name of the indexed column
     * @param      operator   name of the operator
     * @param      operFlags  operator flags
     * @param      flagTypes  predicate information
     * @param      structure  query structure
     * @param      param      options
     * @param      scanId     scan ID
     *
     * @return     list of hits
     * @throws Exception
     * @see        beldetia.jchem.cartridge.JFunctions#indexScan(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
     */
    public static String indexScan(
            String ownerName, 
            String typeName,  
            String partitionName,
            String tblOwner,
            String tblName,
            String colName,
            String operator,
            String operFlags,
            String flagTypes,
            CLOB structure,
            String param,
            long scanId) throws Exception {

        // The structure CLOB is read fully into a string before the scan starts.
        return JFunctions.indexScan(ownerName, typeName, partitionName,
                                    tblOwner, tblName, colName,
                                    operator, operFlags, flagTypes,
                                    clobToString(structure), param, scanId);
    }

    /**
     * Returns the number of hits.
     * All arguments are passed to the <code>getHitCount(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are passed as character CLOB values.
     * @param         ownerName    name of the indextype owner
     * @param         typeName     name of the indextype
     * @param         partitionName    name of the index partition
     * @param         tblOwner     name of the table owner
     * @param         tblName      name of the table
     * @param         colName      name of the indexed column
     * @param         jpName       name of the index table
     * @param         operator     name of the operator
     * @param         operFlags    operator flags
     * @param         flagTypes    predicate information
     * @param         structure    query structure
     * @param         param        options
     *
     * @return        number of hits
     * @throws        Exception. Errors if any.
     * @see           beldetia.jchem.cartridge.JFunctions#getHitCount(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static int getHitCount(
            String ownerName, 
            String typeName,  
            String partitionName,
            String tblOwner,
            String tblName,
            String colName,
            String jpName,
            String operator,
            String operFlags,
            String flagTypes,
            CLOB structure,
            String param) throws Exception {

        // The structure CLOB is read fully into a string before the hit count is taken.
        return JFunctions.getHitCount(ownerName, typeName, partitionName,
                                      tblOwner, tblName, colName, jpName,
                                      operator, operFlags, flagTypes,
                                      clobToString(structure), param);
    }

    /**
     * Calculates similarity and dissimilarity.
     * All arguments are passed to the <code>getSimilarity(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JcSimilarity} class.
     * @param      structure        query structure
     * @param      searchType       search type
     * @param      op_str           operator string
     * @param      searchOptions    options
     * @param      ownerName        name of the indextype owner
     * @param      typeName         name of the indextype
     * @param      partitionName    name of the index partition
     * @param      tblOwner         name of the table owner
     * @param      tblName          name of the table
     * @param      colName          name of the indexed column
     * @param      scanId           scan ID
     *
     * @return     similarity/unsimilarity
     * @throws      Exception. 
     * @see        beldetia.jchem.cartridge.JcSimilarity#getSimilarity(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
     */
    public static String getSimilarity (
            CLOB structure,
            String searchType,
            String op_str,
            String searchOptions,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName,
            String colName,
            long scanId) throws Exception {
        
        // The structure CLOB is read fully into a string, and a null CLOB is passed on as null.
        return JcSimilarity.getSimilarity(clobToString(structure), searchType,
                                          op_str, searchOptions, ownerName,
                                          typeName, partitionName, tblOwner,
                                          tblName, colName, scanId);
    }

    //------------------------------------------------------------------------

    /**
     * Inserts a structure into the index table.
     * All arguments are passed to the <code>insertMolIntoIndexTable(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JCartDml} class.
     * Structures are passed as character CLOB values.
     * @param         structure       the new (inserted) structure
     * @param         ownerName       name of the indextype owner
     * @param         typeName        name of the indextype
     * @param         partitionName   name of the index partition
     * @param         tblOwner        name of the table owner
     * @param         tblName         name of the table
     * @param         columnName      name of the indexed column
     * @param         rowId           the rowid of the inserted molecule
     * @exception                     Exception
     *
     * @see           beldetia.jchem.cartridge.JCartDml#insertMolIntoIndexTable(java.lang.String, beldetia.jchem.cartridge.structs.JCartIndexDescriptor, java.lang.String)
     */
    public static void insertMolIntoIndexTable(
            CLOB structure,
            String ownerName, 
            String typeName,  
            String partitionName,
            String tblOwner,
            String tblName,
            String columnName,
            String rowId) throws Exception {

        // Nothing is inserted into the index table for JChem tables.
        if (JFunctions.isJChemTable(ownerName, typeName, partitionName,
                tblOwner, tblName, false)) {
            return;
        }
        // The descriptor is built from the session and the index, table and column names, and only
        // for tables that passed the check above.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                                      ownerName, typeName, partitionName,
                                      tblOwner, tblName, columnName);

        // A null structure CLOB reaches insertMolIntoIndexTable as a null string.
        JCartDml.insertMolIntoIndexTable(clobToString(structure), idesc, rowId);
    }
        
    //------------------------------------------------------------------------

    /**
     * Updates a structure in the index table after it has been updated in the
     * molecule table.  All arguments are passed to the 
     * <code>updateMolIndexTable(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JCartDml} class.
     * Nothing is done if the structure has not changed.
     *
     * @param oldStructure     the old structure
     * @param newStructure     the new structure
     * @param ownerName        name of the indextype owner
     * @param typeName         name of the indextype
     * @param partitionName    name of the index partition
     * @param tblOwner         name of the table owner
     * @param tblName          name of the table
     * @param columnName       name of the indexed column
     * @param rowId            the rowid of the updated molecule
     * @throws                 Exception
     * 
     *
     * @see
     * beldetia.jchem.cartridge.JCartDml#updateMolIndexTable(java.lang.String, beldetia.jchem.cartridge.structs.JCartIndexDescriptor, java.lang.String)
     */
    public static void updateMolIndexTable(
            CLOB oldStructure,
            CLOB newStructure,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName,
            String columnName,
            String rowId) throws Exception {

        // Index maintenance is skipped entirely for JChem tables.
        if (JFunctions.isJChemTable(ownerName, typeName, partitionName,
                tblOwner, tblName, false)) {
            return;
        }
        String oldStr = clobToString(oldStructure);
        String newStr = clobToString(newStructure);

        // The index row is rewritten only when the structure really changed, so two equal strings
        // or two nulls return early. When exactly one side is null the update goes ahead. For
        // example, old null and new "CC" updates the index, and old "CC" and new null passes null
        // on as the new structure.
        if (oldStr != null && newStr != null) {
            if (oldStr.equals(newStr)) {
                return;
            }
        } else if (oldStr == null && newStr == null) {
            return;
        }

        // The descriptor is looked up only after the early returns, so an unchanged structure
        // costs no lookup.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                                      ownerName, typeName, partitionName,
                                      tblOwner, tblName, columnName);

        JCartDml.updateMolIndexTable(newStr, idesc, rowId);
    }
        
    //------------------------------------------------------------------------

    /**
     * Registers a molecule into the table.
     * All arguments are passed to the <code>insertMol(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JCartDml} class.
     * Structures are passed as character CLOB values.
     * @param         newStructure  structure to be processed
     * @param         tblName       name of the table
     * @param         JCPName       name of the JChemPreferences parameter file
     * @param         dupchk        duplicate checking method
     * @param         hod           hit(s) on duplicate
     * @param         consth        options
     *
     * @return        array of newly generated cd_id-s
     * @throws        Exception.    Errors if any.
     * @see           beldetia.jchem.cartridge.JCartDml#insertMol(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     *
     */
    public static ARRAY insertMol (
            CLOB newStructure, 
            String tblName, 
            String JCPName, 
            String dupchk, 
            String hod,
            String consth) throws Exception {
        
        // The structure CLOB is read fully into a string, and a null CLOB is passed on as null.
        return JCartDml.insertMol(clobToString(newStructure),
                                   tblName, JCPName, dupchk, hod, consth);
    }

    //------------------------------------------------------------------------

    /**
     * Updates a molecule in the table.
     * All arguments are passed to the <code>updateMol(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JCartDml} class.
     * Structures are passed as character CLOB values.
     * @param         newStructure  the new (modified) structure
     * @param         tableName     name of the table
     * @param         cd_id         cd_id of the structure
     * @param         fileName      name of the JChemPreferences parameter file
     * @param         options       options
     * @return        rows affected
     *
     * @throws Exception
     * @see           beldetia.jchem.cartridge.JCartDml#updateMol(java.lang.String, java.lang.String, int, java.lang.String, java.lang.String)
     */
    public static int updateMol (
            CLOB newStructure, 
            String tableName, 
            int cd_id,
            String fileName,
            String options) throws Exception {
        
        // The structure CLOB is read fully into a string, and a null CLOB is passed on as null.
        return JCartDml.updateMol(clobToString(newStructure), tableName, 
                                   cd_id, fileName, options);
    }
    
    //------------------------------------------------------------------------
    
    /**
     * Calculates molecule properties.
     * All arguments are passed to the <code>calcMolProp(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures and/or molecular properties are passed as character CLOB values.
     * @param         query          query structure
     * @param         params         property type
     * @param         rid            ROWID of the target (can be <code>null</code>)
     * @param         ownerName      name of the indextype owner
     * @param         typeName       name of the indextype
     * @param         partitionName  name of the index partition
     * @param         tblOwner       name of the table owner
     * @param         tblName        name of the table
     *
     * @return        calculation result
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#calcMolProp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static CLOB calcMolProp(
            CLOB query, 
            String params,  
            String rid,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName) throws Exception {
        
        // A null property string gives a null CLOB. Otherwise a new temporary CLOB is created,
        // which the caller owns.
        String prop = JFunctions.calcMolProp(clobToString(query),
                                          params, rid, ownerName, typeName,
                                          partitionName, tblOwner, tblName);
        return stringToTmpClob(prop, null);
    }

    //------------------------------------------------------------------------

    /**
     * Calculates molecule properties from a given ROWID.
     * All arguments are passed to the <code>calcMolPropFromRowid(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Molecular properties are returned as character CLOB values.
     *
     * @param         rid            ROWID of the target
     * @param         params         property type
     * @param         ownerName      name of the indextype owner
     * @param         typeName       name of the indextype
     * @param         partitionName  name of the index partition
     * @param         tblOwner       name of the table owner
     * @param         tblName        name of the table
     *
     * @return        calculation result
     * @throws        Exception
     */
    public static CLOB calcMolPropFromRowid(
            String   rid,
            String   params,
            String   ownerName,
            String   typeName,
            String   partitionName,
            String   tblOwner,
            String   tblName) throws Exception {

        // A null property string gives a null CLOB. Otherwise a new temporary CLOB is created,
        // which the caller owns.
        String prop = JFunctions.calcMolPropFromRowid(rid, params,
                                          ownerName, typeName,
                                          partitionName, tblOwner, tblName);
        return stringToTmpClob(prop, null);
    }

    //------------------------------------------------------------------------

    /**
     * Calculates molecular weight.
     * All arguments are passed to the <code>calcMolProp(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are passed as character CLOB values.
     * @param         query        query structure
     * @param         rid          ROWID of the target (can be <code>null</code>)
     * @param         ownerName    name of the indextype owner
     * @param         typeName     name of the indextype
     * @param         partitionName    name of the index partition
     * @param         tblOwner     name of the table owner
     * @param         tblName      name of the table
     *
     * @return        calculated molecular weight
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#calcMolProp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static String getMolweight(
            CLOB query, 
            String rid,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName) throws Exception {
        
        // The property name is fixed to "molweight". The result stays a string and is not wrapped
        // in a CLOB.
        return JFunctions.calcMolProp(clobToString(query), "molweight", rid, ownerName, typeName, 
                            partitionName, tblOwner, tblName);            
    }

    //------------------------------------------------------------------------

    /**
     * Calculates molecular formula.
     * All arguments are passed to the <code>calcMolProp(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are passed as character CLOB values.
     * @param         query          query structure
     * @param         rid            ROWID of the target (can be <code>null</code>)
     * @param         ownerName      name of the indextype owner
     * @param         typeName       name of the indextype
     * @param         partitionName  name of the index partition
     * @param         tblOwner       name of the table owner
     * @param         tblName        name of the table
     *
     * @return        calculated formula
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#calcMolProp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static String getMolformula(
            CLOB query, 
            String rid,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName) throws Exception {
        
        // The property name is fixed to "molformula". The result stays a string and is not wrapped
        // in a CLOB.
        return JFunctions.calcMolProp(clobToString(query), "molformula", rid, ownerName, typeName, 
                            partitionName, tblOwner, tblName);            
    }

    //------------------------------------------------------------------------

    /**
     * Retrieves selected molecules from the table.
     * All arguments are passed to the <code>getMolsByField(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class. 
     * The value is passed as character CLOB value.
     *
     * @param         type           type of the value
     * @param         ownerName      name of the indextype owner
     * @param         typeName       name of the indextype
     * @param         partitionName  name of the index partition
     * @param         tblOwner       name of the table owner
     * @param         tblName        name of the table
     * @param         value          string representation of the value
     * @param         jcpid          passed on as the last argument
     *
     * @return        list of hits
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#getMolsByField(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int)
     */
    public static String getMolsByField(String type,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName,
            CLOB value,
            int jcpid) throws Exception {
        
        // Only the value is read from a CLOB, and all other arguments pass through unchanged.
        return JFunctions.getMolsByField(type, ownerName, typeName, 
              partitionName, tblOwner, tblName, clobToString(value), jcpid);
    }

    //------------------------------------------------------------------------

    /**
     * Converts structure strings to structure strings in another form.
     * All arguments are passed to the <code>molconvertToBytes(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are returned as character CLOB values.
     * @param         query         query structure
     * @param         inputFormat   source format
     * @param         outputFormat  target format
     * @param         rid           ROWID of the target (can be <code>null</code>)
     * @param         ownerName     name of the indextype owner
     * @param         typeName      name of the indextype
     * @param         partitionName name of the index partition
     * @param         tblOwner      name of the table owner
     * @param         tblName       name of the table
     * @param         clob          existing character CLOB
     *
     * @return        CLOB containing the converted query
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#molconvertToBytes(byte[], java.lang.String, java.lang.String)
     */
    public static CLOB molconvertc(
            CLOB query,
            String inputFormat,
            String outputFormat,
            String rid,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName,
            CLOB clob) throws Exception {

        // This method gets its connection from the SQLJ runtime default, while stringToTmpClob
        // uses the session connection.
        Connection con = RuntimeContext.getRuntime().getDefaultConnection();
        // When no CLOB is passed in, a temporary CLOB is created with caching off. The caller owns
        // it and should release it with freeTemporary.
        if (clob == null) {
            clob = CLOB.createTemporary(con, false, 1);
        }
        // The writer is opened before the conversion. If the conversion throws, the finally block
        // still closes it and nothing is written.
        Writer writer = clob.getCharacterOutputStream(1);
        try {
            byte[] b = JFunctions.molconvertToBytes(
                                clobToByteArray(query),
                                inputFormat,
                                outputFormat);
            // The converter's bytes are decoded as US-ASCII. Any byte above 127 becomes the
            // replacement character U+FFFD.
            writer.write(new String(b, "US-ASCII"));
        } finally {
            writer.close();
        }
        // The returned CLOB is either the one passed in or the new temporary one.
        return clob;
    }

    //------------------------------------------------------------------------

    /**
     * Converts structure strings to structure files in another form.
     * All arguments are passed to the <code>molconvertToBytes(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are returned as Binary BLOB objects.
     * @param         query         query structure
     * @param         inputFormat   source format
     * @param         outputFormat  target format
     * @param         rid           ROWID of the target (can be <code>null</code>)
     * @param         ownerName     name of the indextype owner
     * @param         typeName      name of the indextype
     * @param         partitionName name of the index partition
     * @param         tblOwner      name of the table owner
     * @param         tblName       name of the table
     * @param         blob          existing binary BLOB
     *
     * @return        BLOB containing the converted query
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#molconvertToBytes(byte[], java.lang.String, java.lang.String)
     */
    public static BLOB molconvertb(
            CLOB query,
            String inputFormat,
            String outputFormat,
            String rid,
            String ownerName,
            String typeName,
            String partitionName,
            String tblOwner,
            String tblName,
            BLOB blob) throws Exception {

        // out stays null until the output stream is open, so the finally block only closes a
        // stream that exists. A failure in createTemporary or getBinaryOutputStream propagates
        // without any close attempt.
        OutputStream out = null;
        try {
            Connection con = RuntimeContext.getRuntime().getDefaultConnection();
            if (blob == null) {
                // The new temporary BLOB has caching off, and the caller owns it.
                blob = BLOB.createTemporary(con, false, 1);
            }
            out = blob.getBinaryOutputStream();
            // The query CLOB is turned into US-ASCII bytes before conversion. The converted bytes
            // are written unchanged, with no decoding step as in molconvertc.
            out.write(
              JFunctions.molconvertToBytes(
                                 clobToByteArray(query),
                                 inputFormat,
                                 outputFormat));
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return blob;
    }

    //------------------------------------------------------------------------

    /**
     * Converts structure strings to structure strings in another form
     * by rowID.
     * Structures are returned as character CLOB values.
     * @param         rowid         rowid of the table
     * @param         outputFormat  target format
     * @param         ownerName     name of the indextype owner
     * @param         typeName      name of the indextype
     * @param         partitionName name of the index partition
     * @param         tblOwner      name of the table owner
     * @param         tblName       name of the table
     * @param         clob          existing character CLOB
     *
     * @return        CLOB containing the converted structure, or <code>null</code>
     *                if the table is not a JChem table
     * @throws        Exception
     */
    public static CLOB molconvertCFromRowid(
            String           rowid,
            String           outputFormat,
            String           ownerName,
            String           typeName,
            String           partitionName,
            String           tblOwner,
            String           tblName,
            CLOB             clob) throws Exception {

        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        // For tables that are not JChem tables the method returns null at once. It runs no query
        // and leaves the passed CLOB untouched.
        boolean jcTable = JFunctions.isJChemTable(ownerName, typeName,
                                            partitionName, tblOwner, tblName,
                                            false);

        if (!jcTable) {
            return null;
        }

        // The table name is checked by sqlName before it is concatenated, while the rowid is bound
        // as a parameter. The structure is read from the cd_structure column.
        String stmt = "SELECT cd_structure FROM "+ sqlName(tblOwner + "." + tblName) +
                      " WHERE ROWID = ?";

        PreparedStatement pstat = null;
        ResultSet rset = null;

        try {
            pstat = conn.prepareStatement(stmt);
            pstat.setString(1, rowid);
            rset = pstat.executeQuery();
            // The row is looked up by ROWID, so at most one row can match.
            rset.next();
            // The structure bytes are converted with no input format given. The result is decoded
            // as US-ASCII and written into clob, or into a new temporary CLOB when clob is null.
            byte[] str_b = JFunctions.readBytes(rset, "cd_structure");

            clob = stringToTmpClob(
                              new String(
                                  JFunctions.molconvertToBytes(str_b,
                                                           null,
                                                           outputFormat),
                              "US-ASCII"), clob);

        } finally {
            // The result set and statement are released in finally, also when the conversion
            // fails.
            JavaStoredProcSession.instance().close(rset, pstat);
        }
        return clob;
    }

    //------------------------------------------------------------------------

    /**
     * Executes a reaction.
     * All arguments are passed to the <code>react(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are returned as character CLOB objects.
     * @param         reaction     reaction structure
     * @param         reactant1    reactant 1
     * @param         reactant2    reactant 2
     * @param         reactant3    reactant 3
     * @param         reactant4    reactant 4
     * @param         options      options
     * @param         tempClob     existing temporary CLOB
     * @param         oldJcReact   passed on to <code>react(...)</code>
     *
     * @return        the first product, or <code>null</code> if there is none
     * @throws Exception
     * @see           beldetia.jchem.cartridge.JFunctions#react(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    public static CLOB react (
            CLOB reaction,
            CLOB reactant1,
            CLOB reactant2, 
            CLOB reactant3,
            CLOB reactant4,
            String options,
            CLOB tempClob,
            String oldJcReact) throws Exception {

        // All five CLOBs are read fully into strings first, and null reactants are passed on as
        // null.
        String[] productsArr = JFunctions.react(
                                  clobToString(reaction),
                                  clobToString(reactant1),
                                  clobToString(reactant2),
                                  clobToString(reactant3),
                                  clobToString(reactant4),
                                  options,
                                  oldJcReact,
                                  false);

        // Only the first product is returned, and any further products are dropped. A null or
        // empty product list gives a null CLOB, and tempClob is then left untouched.
        if(productsArr == null || productsArr.length == 0){
            return null;
        }
        // A null first product also gives a null CLOB without writing tempClob.
        return stringToTmpClob(productsArr[0], tempClob);
    }

    //------------------------------------------------------------------------

    /**
     * Executes a reaction.
     * All arguments are passed to the <code>reactObjArr(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * @param         reaction     reaction structure
     * @param         reactant1    reactant 1
     * @param         reactant2    reactant 2
     * @param         reactant3    reactant 3
     * @param         reactant4    reactant 4
     * @param         options      options
     * @param         tempClob     existing temporary CLOB
     *
     * @return        array of the products
     * @throws        Exception
     */
    public static ARRAY reactArr (
            CLOB reaction, 
            CLOB reactant1, 
            CLOB reactant2, 
            CLOB reactant3, 
            CLOB reactant4, 
            String options,
            CLOB tempClob) throws Exception {
        
        Object[] objArr = JFunctions.reactObjArr(
                        clobToString(reaction),
                        clobToString(reactant1),
                        clobToString(reactant2), 
                        clobToString(reactant3), 
                        clobToString(reactant4), 
                        options,
                        "f",
                        true);
                
        String schemaName = JavaStoredProcSession.instance().getCartOwnerSchema();
        // Products go into the owner-qualified CLOB_PRODUCT_ARRAY type, not CLOB_ARRAY.
        return JFunctions.convertToARRAY(objArr, schemaName + ".CLOB_PRODUCT_ARRAY");
    }


    //------------------------------------------------------------------------

    /**
     * Standardizes a molecule.
     * All arguments are passed to the <code>standardize(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Structures are passed and returned as character CLOB objects.
     * @param         structure    structure to be standardized
     * @param         options      options
     * @param         tempClob     existing temporary CLOB
     *
     * @return        standardized structure
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#standardize(java.lang.String, java.lang.String)
     */
    public static CLOB standardize (
            CLOB structure,
            String options,
            CLOB tempClob) throws Exception {

        // A null result gives null, and tempClob is then not written.
        String result = JFunctions.standardize(clobToString(structure), options);
        return stringToTmpClob(result, tempClob);
    }
    
    //------------------------------------------------------------------------

    /**
     * Sends parameters to a user-defined function, which then returns the result
     * All arguments are passed to the <code>sendUserFunc(...)</code> method of the
     * {@link beldetia.jchem.cartridge.JFunctions} class.
     * Parameters are passed as character CLOB objects.
     * @param         callback      name of the user-defined function
     * @param         user_params   delimiter of the parameters
     * @param         params        parameters
     *
     * @return        result of the calculation
     * @throws        Exception
     * @see           beldetia.jchem.cartridge.JFunctions#sendUserFunc(java.lang.String, java.lang.String, java.lang.String)
     */
    public static CLOB sendUserFunc (
            String callback,
            String user_params,
            CLOB params) throws Exception {

        // The result always goes into a new temporary CLOB owned by the caller, unless it is null.
        return stringToTmpClob( 
                JFunctions.sendUserFunc(callback,
                                        user_params,
					clobToString(params)),null);
    }

    //------------------------------------------------------------------------

    /**
     * Converts a string to JavaScript string.
     * The result can be directly used in JavaScript context.
     * Structures are passed and returned as character CLOB objects.
     * @param         clob        structure to be converted
     * @return                    returns clob with the converted structure
     *
     * @see           beldetia.util.HTMLTools#convertForJavaScript(java.lang.String)
     */
    public static CLOB convertForJavaScript(CLOB clob) throws Exception {
        // Passing null makes the two-argument form create a new temporary CLOB.
        return convertForJavaScript(clob, null);
    }

    //------------------------------------------------------------------------

    /**
     * Converts a string to JavaScript string.
     * The result can be directly used in JavaScript context.
     * Structures are passed and returned as character CLOB objects.
     * @param         clob        structure to be converted
     * @param         tempClob    existing temporary CLOB
     *
     * @return                    returns converted structure in clob
     * @see           beldetia.util.HTMLTools#convertForJavaScript(java.lang.String)
     */
    public static CLOB convertForJavaScript(CLOB clob, CLOB tempClob) throws Exception {
        
        String jsString = HTMLTools.convertForJavaScript(clobToString(clob));
        // The converted text is written into tempClob when one is given. A null conversion result
        // gives null.
        return stringToTmpClob(jsString, tempClob);
    }

    //------------------------------------------------------------------------

    /**
     * Converts a string to JavaScript string.
     * The result can be directly used in JavaScript context.
     * Structures are passed as character CLOB objects.
     * @param         clob        structure to be converted
     *
     * @return                    returns converted structure in string
     * @see           beldetia.util.HTMLTools#convertForJavaScript(java.lang.String)
     */
    public static String convertForJavaScriptToStr (CLOB clob) throws Exception {
        // This is the same conversion as convertForJavaScript, but the result is returned as a
        // string and no temporary CLOB is created.
        return HTMLTools.convertForJavaScript(clobToString(clob));
    }

    //------------------------------------------------------------------------

    /**
     * Converts a CLOB into JAVA String
     */
    public static String clobToString(CLOB c) throws Exception {
        // A null CLOB yields null, not an empty string. An empty CLOB yields "" because the first
        // read already returns -1.
        if (c == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        // The CLOB is read in chunks of its own buffer size. The loop runs until read returns -1,
        // so a short read in the middle does not end it.
        int bufferSize = c.getBufferSize();
        char[] charArr = new char[bufferSize];
        Reader bi = c.getCharacterStream();
        try {
            int charsRead = bi.read(charArr);

            while (charsRead != -1) {
                writer.write(charArr, 0, charsRead);
                charsRead = bi.read(charArr);
            }
            writer.flush();
            return writer.toString();
        } finally {
            // The stream is closed in finally, also when a read fails.
            bi.close();
        }
    }

    //------------------------------------------------------------------------

    /**
     * Converts a CLOB into JAVA byte[]
     */
    public static byte[] clobToByteArray(CLOB c) throws Exception {
        // A null CLOB yields null, and an empty CLOB yields an empty array.
        if (c == null) {
            return null;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = c.getBufferSize();
        char[] charArr = new char[bufferSize];
        Reader bi = c.getCharacterStream();
        try {
            int charsRead = bi.read(charArr);

            while (charsRead != -1) {
                String buffer = new String(charArr, 0, charsRead);
                // Each chunk is encoded as US-ASCII, one byte per character. For example, "Cl"
                // gives bytes 67 and 108. String.getBytes replaces characters outside ASCII with
                // '?', so such content does not survive the conversion. Encoding chunk by chunk
                // gives the same bytes as encoding the whole text at once, because every character
                // maps to exactly one byte.
                byte[] b = buffer.getBytes("US-ASCII");

                bout.write(b, 0, b.length);

                charsRead = bi.read(charArr);
            }
            return bout.toByteArray();
        } finally {
            bi.close();
        }
    }

    //------------------------------------------------------------------------

    /**
     * Converts a string into temporary CLOB (tempClob)
     */
    public static CLOB stringToTmpClob(String st, CLOB tempClob) throws Exception {
        // A null string yields a null CLOB, and no temporary LOB is created. When tempClob is
        // null, a new temporary CLOB is created on the session connection. The caller then owns it
        // and can release it with freeTemporary.
        if (st == null) {
            return null;
        }
        if (tempClob == null) {
            Connection db = JavaStoredProcSession.instance().getConnection();
            // The second argument turns on caching for the new temporary LOB.
            tempClob = CLOB.createTemporary(db, true, 1);
        }
        // Writing starts at the first character of the CLOB, so a passed-in tempClob is written
        // over from its beginning.
        Writer writer = tempClob.getCharacterOutputStream();
        try {
            writer.write(st);
        } finally {
            // Closing the writer flushes the characters into the LOB, so it must finish before the
            // CLOB is returned.
            writer.close();
        }
        return tempClob;
    }

    //------------------------------------------------------------------------

    /**
     * Compares two CLOB objects
     */
    public static int equals(CLOB b1, CLOB b2) throws Exception {
        // Returns 1 when both CLOBs hold the same characters and 0 otherwise. A null on either
        // side yields 0, so two null CLOBs do not compare as equal.
        if (b1 != null && b2 != null) {
            // The same locator object counts as equal without any content being read.
            if (b1.equals(b2)) {
                return 1;
            }
            Reader b1br = b1.getCharacterStream();
            try {
                Reader b2br = b2.getCharacterStream();
                try {
                    // Both buffers use the larger of the two LOB buffer sizes, so each read call
                    // asks both streams for the same number of characters.
                    int bufferSize = Math.max(b1.getBufferSize(),
                                              b2.getBufferSize());
                    char[] b1Arr = new char[bufferSize];
                    char[] b2Arr = new char[bufferSize];

                    // Each pass fills one chunk from each stream. The contents count as equal only
                    // if every pair of chunks has the same count and the same characters, and
                    // both streams reach end of data (-1) on the same pass. For example, CLOBs of
                    // 5 and 6 characters read in one pass return counts 5 and 6, which gives 0.
                    while (true) {
                        int b1Read = readChunk(b1br, b1Arr);
                        int b2Read = readChunk(b2br, b2Arr);

                        if (b1Read != b2Read) {
                            return 0;
                        } else if (b1Read == -1) {
                            return 1;
                        } else if (!compare(b1Arr, b2Arr, b1Read)) {
                            return 0;
                        }
                    }
                } finally {
                    // The nested finally blocks close the second reader before the first. The
                    // first reader is still closed if opening the second one throws.
                    b2br.close();
                }
            } finally {
                b1br.close();
            }
        } else {
            return 0;
        }
    }

    //------------------------------------------------------------------------

    public static void insert(String tblName, String colName, String molStr, int cd_id) 
    throws Exception {
        // The row is selected FOR UPDATE because Oracle only allows writing to a LOB through a
        // locator from a locked row. The lock lasts until the surrounding transaction ends. Column
        // and table names are checked by sqlName, and cd_id is bound.
        String sqlStmt = "select " + sqlName(colName) + " from " +
                         sqlName(tblName) + " where cd_id = ? for update";
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sqlStmt);
        try {
            ps.setInt(1, cd_id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            writeStructureToClob(rs, molStr);
        } finally {
            // Only the statement is passed for closing. Under JDBC, closing a statement also
            // closes its open result set.
            JavaStoredProcSession.instance().close(null, ps);
        }
    }        

    /**
     * Overwrites the structure CLOB of the row with the given cd_id. Returns true after writing,
     * or false with a trace message when no row has that cd_id.
     */
    public static boolean update(
					String tableName,
					String colName,
					String newStructure,
					int cd_id
					) throws Exception {

	
	// This is the same locking select as in insert. The result set must hold the CLOB column
	// first, because writeStructureToClob reads column 1.
	StringBuffer updateSelect = new StringBuffer("SELECT ");
	updateSelect.append(sqlName(colName));
	updateSelect.append(" FROM ");		
	updateSelect.append(sqlName(tableName));
	updateSelect.append(" WHERE cd_id = ?");
	updateSelect.append(" FOR UPDATE");	
	PreparedStatement ps1 = JavaStoredProcSession.instance().prepareStatement(
					updateSelect.toString());
	try {
            ps1.setInt(1, cd_id);
            ResultSet rs = ps1.executeQuery();
            if (rs.next())
            {
		writeStructureToClob(rs, newStructure);
		return true;
            }
            else
            {
		JFunctions.trace("No such cd_id: " + cd_id);
		return false;
            }
        }
	finally {
            JavaStoredProcSession.instance().close(null, ps1);
	}	
    }
    
    /**
     * Checks a table or column name, which may be schema-qualified, with
     * SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME before it is concatenated into SQL text. Identifiers
     * cannot be bound as parameters. A name that is not a valid qualified SQL name makes this
     * query raise an error, so no statement is built from it. Each call costs one extra query.
     */
    private static String sqlName(String name) throws Exception {
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(
                "SELECT SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?) FROM DUAL");
        ResultSet rs = null;
        try {
            ps.setString(1, name);
            rs = ps.executeQuery();
            rs.next();
            // DBMS_ASSERT returns the name as given. It only checks the name and does not quote or
            // rewrite it.
            return rs.getString(1);
        } finally {
            JavaStoredProcSession.instance().close(rs, ps);
        }
    }

    protected static void writeStructureToClob(ResultSet rs, String molStr)
    throws Exception {
        // The CLOB is taken from the first column of the current row. The query must therefore
        // select the CLOB column first, and the cursor must already be on a row. Writing through
        // this locator needs the row to be locked, which is why the callers select it FOR UPDATE.
        CLOB oraClob = (CLOB) rs.getClob(1);
        // The new characters go into the CLOB already stored in the row. The column is not pointed
        // at a new LOB.
        Writer writer = oraClob.getCharacterOutputStream();
        try {
            writer.write(molStr);
        } finally {
            // The writer is closed in finally, so the LOB stream is released even when writing
            // fails. Closing also flushes any buffered characters into the LOB.
            writer.close();
        }
    }
    
    //-----------------------------------------------------
    
    /** Reads until the buffer is full or the stream ends; -1 when nothing is left. */
    private static int readChunk(Reader reader, char[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            int read = reader.read(buffer, count, buffer.length - count);
            if (read == -1) {
                break;
            }
            count += read;
        }
        return (count == 0) ? -1 : count;
    }

    public static boolean compare(char[] b1, char[] b2, int l) {
        // Only the first l positions are checked, so l must not exceed the length of either array
        // or an ArrayIndexOutOfBoundsException is thrown. With l of 0 the arrays count as equal.
        for (int i = 0; i < l; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    //------------------------------------------------------------------------

    /**
     * Releases the resources held by a temporary CLOB
     */
    public static void freeTemporary(CLOB clob) throws Exception {
        // Releases a CLOB created through createTemporary, such as those returned by
        // stringToTmpClob or molconvertc. The CLOB must not be used afterwards.
        CLOB.freeTemporary(clob);
    }

    //------------------------------------------------------------------------

    /**
     * Sends an error/debug message.
     * @param         message     message to be sent
     * @exception     SQLException
     * @see           beldetia.jchem.cartridge.JFunctions#trace(java.lang.String)
     *
     */
    public static void trace(String message) throws SQLException {
        JFunctions.trace(message);
    }

}
