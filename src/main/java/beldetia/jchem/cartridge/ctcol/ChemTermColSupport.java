package beldetia.jchem.cartridge.ctcol;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CTColumnPropUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.sql.ARRAY;

/**
 * Looks up chemical term column registrations stored as rows of an index property table. Each
 * row's name starts with a table-specific prefix and ends in ".<column>", and its value is the
 * registered expression.
 */
public class ChemTermColSupport {
    private static final JCartLogger logger = JCartLogger.getLogger(ChemTermColSupport.class);
    private DbSession dbSession;

    /**
     * Binds to the shared stored-procedure session, so the static entry points reuse its statement
     * cache.
     */
    private static ChemTermColSupport createInstance() {
        return new ChemTermColSupport(JavaStoredProcSession.instance());
    }

    public ChemTermColSupport(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * Returns the chemical term column expressions associated with the specified structure index.
     * @param idxSchema the schema of the structure index
     * @param idxName the name of the structure index
     * @param idxPartition the partition name of the structure index or null
     * @return the chemical term columna/expressions associated with the specified table or column
     */
    public static ARRAY getAutoCalcCtsARR(String idxSchema, String idxName, String idxPartition)
            throws Exception {
        ChemTermColSupport instance = ChemTermColSupport.createInstance();
        String installSchema = instance.dbSession.getCartOwnerSchema();
        // CHAR_ARRAY is resolved in the cartridge owner's schema, not the caller's, so the SQL
        // type name must carry that prefix.
        return JFunctions.convertToARRAY(instance.getAutoCalcCts(idxSchema, idxName, idxPartition),
                                         installSchema + ".CHAR_ARRAY");
    }


    /**
     * Returns the chemical term column expressions associated with the specified column.
     * @param tableSchema the schema of the structure table
     * @param tableName the name of the structure table
     * @param colName the name of the column referencing JChem data
     * @return the chemical term columna/expressions associated with the specified table or column
     */
    public static ARRAY getAutoCalcCtsByColARR(String tableSchema, String tableName, String colName)
            throws Exception {
        ChemTermColSupport instance = ChemTermColSupport.createInstance();
        String installSchema = instance.dbSession.getCartOwnerSchema();
        // Element 0 is the index schema and element 1 the index name. No partition is known from a
        // column, so null is passed.
        String[] idxSchemaAndName = JcMetaDataFunctions.getJspInstance()
            .getIdxSchemaAndName(tableSchema, tableName, colName, installSchema);
        return JFunctions.convertToARRAY(
                   instance.getAutoCalcCts(idxSchemaAndName[0], idxSchemaAndName[1], null),
                   installSchema + ".CHAR_ARRAY");
    }

    /**
     * Returns the chemical term column expressions associated with the specified
     * structure index.
     * @param idxSchema the schema of the structure index
     * @param idxName the name of the structure index
     * @param idxPartition the partition name of the structure index or null
     * @return the chemical term columna/expressions associated with the specified
     * table or column
     */
    public String[] getAutoCalcCts(String idxSchema, String idxName, String idxPartition) throws Exception {        
        // The descriptor is always read through the singleton session, not through this instance's
        // dbSession.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
        // The flag is inverted here and the overload hands it straight to the prefix helper.
        // getChemTermColumn also passes the helper the negation of its flag, so both lookups build
        // the same kind of prefix.
        return getAutoCalcCts(idesc.getJcptName(), idesc.getIdxTableQName(), !idesc.isJChemTable());
    }


    /**
     * Returns the chemical term column expressions associated with the specified
     * structure index.
     * @param jcptName the name of the index property table
     * @param idxTableQName the qualified names of the table referenced by the
     *            index
     * @return the chemical term columna/expressions associated with the specified
     *         table or column
     */

    public String[] getAutoCalcCts(String jcptName, String idxTableQName, boolean isJChemTable) throws Exception {
        // find all jcptable entries whose key starts with the chemical term column prefix
        String ctcolpfx = CTColumnPropUtil.getChemTermColumnPropNamePfx(idxTableQName, isJChemTable);
        // A table name cannot be a bind variable, so it is concatenated into the SQL. Only the
        // prefix is bound.
        String sql = "SELECT prop_name, prop_value, prop_value_ext FROM " + jcptName
                + " WHERE prop_name LIKE ?";

        // the value of the property is the chem term columns
        ArrayList alist = new ArrayList();
        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            // The appended '%' turns LIKE into a prefix match on the property name.
            pstmt.setString(1, ctcolpfx + "%");
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // When the short value column is null, the value is taken from the long value
                // column (prop_value_ext) of the same row.
                String value = rs.getString(2);
                if (value == null) {
                    byte[] barray = JFunctions.readBytes(rs, 3);
                    if (barray == null) {
                        if (logger.isWarningEnabled()) {
                            logger.warning("Both prop_value and prop_value_ext are null");
                        }
                    }
                    // Bytes are decoded as US-ASCII, so any byte outside 0-127 becomes a
                    // replacement character.
                    value = new String(barray, "US-ASCII");
                }
                // The query has no ORDER BY, so the order of the returned expressions is
                // unspecified.
                alist.add(value);
            }
        } finally {
            // With the caching session this leaves the statement open for reuse.
            dbSession.close(rs, pstmt);
        }

        // Returns an empty array, never null, when no property matches.
        String[] autoCalcCts = new String[alist.size()];
        alist.toArray(autoCalcCts);
        return autoCalcCts;
    }

    /**
     * Returns the chemical term column value on which the specified chemical
     * term expression was registered.
     * @param evalInfo the expression whose registered column name is needed
     * @return the name of the column on which the specified chemical term
     *         expression was registered, null if the expression was not
     *         registered on any column.
     */
    public String getChemTermColumn(EvalChemTermInfo evalInfo) throws Exception {
        return getChemTermColumn(evalInfo.getJcpropTableName(), evalInfo.getIndexTableQName(), 
                evalInfo.isJChemTable(), evalInfo.getEvalOptions());
    }
    
    
    /**
     * Returns the chemical term column value on which the specified chemical
     * term expression was registered.
     * @param jcptName the name of the index property table
     * @param tableName the table referenced by the index
     * @param expression the expression whose registered column name is needed
     * @return the name of the column on which the specified chemical term
     *         expression was registered, null if the expression was not
     *         registered on any column.
     */
    public String getChemTermColumn(String jcptName, String tableName, boolean jchemTable, String expression) 
    throws Exception {
        // The prefix is built from the upper-case name, so a mixed-case table name yields the same
        // prefix as its upper-case form.
        tableName = tableName.toUpperCase();
        // find all jcptable entries whose key starts with the chemical term column prefix
        String ctcolpfx = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableName, !jchemTable);
        String sql = "SELECT prop_name, prop_value, prop_value_ext FROM " + jcptName
                + " WHERE prop_name LIKE ?";

        // the value of the property is the chem term expressions
        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, ctcolpfx + "%");
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String ctColPropName = rs.getString(1);
                String value = rs.getString(2);
                if (value == null) {
                    byte[] barray = JFunctions.readBytes(rs, 3);
                    if (barray == null) {
                        if (logger.isWarningEnabled()) {
                            logger.warning("Both prop_value and prop_value_ext are null");
                        }
                    }
                    value = new String(barray, "US-ASCII");
                }
                // The comparison is exact and case-sensitive. The first matching row wins and the
                // remaining rows are not read.
                if (value.equals(expression)) {
                    // The column is the text after the last dot, e.g. "PFX.LOGP" gives "LOGP".
                    // With no dot, lastIndexOf is -1 and the whole name is returned.
                    int lastDotPos = ctColPropName.lastIndexOf('.');
                    return ctColPropName.substring(lastDotPos + 1);
                }
            }
            // null signals that the expression is registered on no column.
            return null;
        } finally {
            dbSession.close(rs, pstmt);
        }
    }
} // end of class ChemTermColSupport
