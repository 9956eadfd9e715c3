package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Functions using metadata information that can be used without a Molecule
 * argument. These can be used both cartridge and java stored procedure
 * environment.
 */
public class JcMetaDataFunctions implements JcCartContstants {
    
    private static final JCartLogger logger = 
			JCartLogger.getLogger(JcMetaDataFunctions.class);
    
    private static JcMetaDataFunctions instance = null;
    
    public static final String NAME_COLUMN = "prop_name";
    public static final String VALUE_COLUMN = "prop_value";
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";
    
    public static final String JCPROPTABLE_PREFIX_IDX = "idx";
    public static final String MASTER_METADATATABLE = "JC_IDX_PROPERTY";
    public static final String DEFAULTPROPERTIES_TIMESTAMP_KEY = "defaultProperties.validityTimestamp";
    
    private DbSession dbSession;
    
    
    /**
     * JcMetaDataFunctions constructor.
     * 
     * @param dbSession			          The DbSession.
     */
    public JcMetaDataFunctions(DbSession dbSession) {
        this.dbSession = dbSession;
    }
    
    /**
     * Returns the JcMetaDataFunctions instance.
     * @return The JcMetaDataFunctions instance.
     */
    public static JcMetaDataFunctions getJspInstance() {
        
        // The instance is created lazily and bound to the stored-procedure session.
        if (instance == null) {
            instance = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        
        // setInstance may install an instance with another session type. This getter then refuses
        // to return it.
        if (!(instance.dbSession instanceof JavaStoredProcSession)) {
            throw new IllegalStateException(
                    "dbSession is not JavaStoredProcedureSession");
        }
        
        return instance;
    }
    
    /**
     * Obtain host name and name of the current Oracle instance.
     * It relies on the V$INSTANCE table, which the user may have no
     * access to.
     * 
     * @return {host name, instance name} if successful, null otherwise
     */
    public String[] getHostAndInstanceName() throws Exception  {
        String[] retval = new String[2];
        String sql = "SELECT host_name, instance_name FROM v$instance";
        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        
        try {
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                if (logger.isWarningEnabled()) {
                    logger.warning("\"" + sql + "\" returned no rows.");
                }
            }
            retval[0] = rs.getString("host_name");
            retval[1] = rs.getString("instance_name");
            // A second row only logs a warning, and the first row's values are kept.
            if (rs.next()) {
                if (logger.isWarningEnabled()) {
                    logger.warning("Too many Oracle instances");
                }
            }
        } catch (SQLException sqle) {
            // ORA-00942: V$INSTANCE is not accessible
            if (sqle.getErrorCode() == 942 && logger.isWarningEnabled()) {
                logger.warning("Name of the connected Oracle instance could" +
                		" not be obtained.");
            }
            // Every SQLException gives null, but only ORA-00942 is logged.
            return null;
        } finally {
            dbSession.close(rs, pstmt);
        }
        
        return retval;
    }
    
    
    
    
    /**
     * Get the parameters of the duplicate filtering for the specified index
     * @param idxDescriptor the JCartIndexDescriptor
     * @return duplicate filtering flags
     */
    public int getDuplicateFiltering(JCartIndexDescriptor idxDescriptor)
                         throws Exception {
    	// Bit flags: 1 = duplicate filtering, 2 = exclusive, 4 = tautomer. Bits 2 and 4 count only
    	// when duplicateFiltering is true. For example, all three "true" gives 1|4|2 = 7, and only
    	// tautomerDuplicateFiltering "true" gives 0.
    	int duplicateFilteringFlags = IndexingInfo.DUPLICATE_FILTERING_NONE;
    	// 1. Duplicate filtering
    	boolean duplicateFiltering =
            "true".equalsIgnoreCase(getJChemPropertyForIndex(
                        idxDescriptor.getJcptName(),
                        idxDescriptor.getIdxTableQName(), false,
                        "duplicateFiltering"));
    	if (duplicateFiltering) {
    	    duplicateFilteringFlags = duplicateFilteringFlags | IndexingInfo.DUPLICATE_FILTERING_ON; 
    	}
    	// 2. TautomerDuplicateFiltering
    	boolean tautomerDuplicateFiltering =
            "true".equalsIgnoreCase(getJChemPropertyForIndex(
                        idxDescriptor.getJcptName(),
                        idxDescriptor.getIdxTableQName(), false,
                        "tautomerDuplicateFiltering"));
    	// Tautomer filtering is a refinement of duplicate filtering, so it needs bit 1 as well.
    	if (duplicateFiltering && tautomerDuplicateFiltering) {
    	    duplicateFilteringFlags = duplicateFilteringFlags | IndexingInfo.DUPLICATE_FILTERING_TAUTOMER; 
    	}
    	// 3. ExclusiveDuplicateFiltering
    	boolean exclusiveDuplicateFiltering =
            "true".equalsIgnoreCase(getJChemPropertyForIndex(
                        idxDescriptor.getJcptName(),
                        idxDescriptor.getIdxTableQName(), false,
                        "exclusiveDuplicateFiltering"));
    	// Exclusive filtering also needs bit 1. It sets bit 2, not 4.
    	if (duplicateFiltering && exclusiveDuplicateFiltering) {
    	    duplicateFilteringFlags = duplicateFilteringFlags | IndexingInfo.DUPLICATE_FILTERING_EXCLUSIVE; 
    	}
    	return duplicateFilteringFlags;
    }
    
    /**
     * Obtain the table on which the specified index was defined on.
     * @param idxSchema the schema owning the index
     * @param idxName name of the index
     * @return fully qualified base table name in the form SCHEMA.TABLE
     */
    public String getBaseTableQName(String idxSchema, String idxName)
                throws Exception {
        String[] baseTable = getBaseTableSchemaAndName(idxSchema, idxName);
                
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(baseTable[0]).append(".").append(baseTable[1]);
        
        return buffer.toString();
    }
    
    /**
     * Obtain the schema and name of base table of the specified index.
     * @param idxSchema the schema owning the index
     * @param idxName name of the index
     * @return return {schema, table}
     */
    public String[] getBaseTableSchemaAndName(String idxSchema, String idxName)
               throws Exception {
        String tblSchema = null;
        String tblName = null;
        PreparedStatement pstmt = dbSession.prepareStatement(
                "SELECT table_owner, table_name FROM all_indexes " +
                "WHERE owner = ? and index_name = ?");
        try {
            pstmt.setString(1, idxSchema);
            pstmt.setString(2, idxName);
            ResultSet rs = pstmt.executeQuery();
            // Exactly one row is required. None means the index is unknown, and more than one is
            // an error.
            if (rs.next()) {
                tblSchema = rs.getString("table_owner");
                tblName = rs.getString("table_name");
            } else {
                throw new Exception("Index not found: " + 
                                idxSchema + "." + idxName);
            }
            if (rs.next()) {
                throw new Exception("Found too many index: " + 
                        idxSchema + "." + idxName);
            }
        } finally {
            dbSession.close(null, pstmt);
        }
        return new String[]{tblSchema, tblName};
    }
    
    /**
     * Obtain the column name of the indexed column.
     * @param idxSchema the schema owning the index
     * @param idxName name of the index
     * @return the name of the indexed column
     * @throws Exception
     */
    public String getIndexedColName(String idxSchema, String idxName) 
                throws Exception {
        PreparedStatement pstmt = dbSession.prepareStatement(
                "SELECT column_name FROM all_ind_columns " +
                "WHERE index_owner = ? and index_name = ?");
        
        try {
            pstmt.setString(1, idxSchema);
            pstmt.setString(2, idxName);
            ResultSet rs = pstmt.executeQuery();
            String colName;
            // A multi-column index returns several rows and is rejected.
            if (rs.next()) {
                colName = rs.getString("column_name");
            } else {
                throw new Exception("Index not found: " + 
                        idxSchema + "." + idxName);
            }
            if (rs.next()) {
                throw new Exception("Found too many index: " + 
                        idxSchema + "." + idxName);
            }
            return colName;
        } finally {
            dbSession.close(null, pstmt);
        }
    }
    
   

    /**
    * Get the value of a JChem property from a table.
    * 
    * @param jc_name the fully qualified JCPT name
    * @param propName the name of the property to get
    * @return                     The value of the property or null if it's not found.
    * 
    * @throws Exception
    */
   String getGlobalJchemProperty(String jc_name, String propName) throws Exception {
       PreparedStatement ps = null;
       ResultSet rset = null;

       // Table names cannot be bind variables, so the name is concatenated and only the property
       // name is bound.
       String stmt = "SELECT " + VALUE_COLUMN + " FROM " +
                       jc_name + " WHERE PROP_NAME = ?";
       ps = dbSession.prepareStatement(stmt);

       try {
           // Any failure, including a missing table, yields null rather than an exception.
           try {
               ps.setString(1, propName);
               rset = ps.executeQuery();

               if (rset.next()) {
                   return rset.getString(1);
               }
           } catch (Exception e) {
               // errors are ignored, null is returned
           }
       } finally {
           dbSession.close(rset, ps);
       }

       return null;
   }
   
   /**
    * Checks whether the JCDT table structure corresponds
    * to the structure required by the current JChem Cartridge.
    * If it doesn't an exception is thrown.
    */
   public void checkMasterTable() throws Exception {
       String stmt = "SELECT count(*) FROM user_tab_columns WHERE table_name = ?";
       ResultSet rset = null;
       PreparedStatement ps = dbSession.prepareStatement(stmt);
       
       int count = -1;
        
       try {
           ps.setString(1, MASTER_METADATATABLE);
           rset = ps.executeQuery();
           rset.next();
           count = rset.getInt(1);
       
       } finally {
           dbSession.close(rset, ps);
       }
       
       // 0 columns means the table does not exist yet, which is accepted. 3 is the current layout
       // of prop_name, prop_value and prop_value_ext. Any other count is rejected.
       if ((count != 0) && (count != 3)) {
           String errMsg = "The structure of the master metadata table '"
               + MASTER_METADATATABLE + "' is incompatible with this version "
               + "of JChem Cartridge. "
               + "Please, drop all your jc_idxtype"
               + " indexes (if you have not done "
               + "so yet) and drop the table '" + MASTER_METADATATABLE + "'";
           throw new Exception(errMsg);
       }
   }    

   /**
    * Get the name of the JChemProperties table for the specified index.
    * 
    * @param idxSchema              The name of the schema that the table belongs to.
    * @param idxName                The index name.
    * @param idxPartition           The partition name.
    * 
    * @return                       The name of the JChemProperties table for the specified index.
    * 
    * @throws Exception
    */
   public String getPropertyTableName (
           String idxSchema, String idxName, String idxPartition)
               throws Exception {
       
       String idxQName = getIdxQName(idxSchema, idxName, idxPartition);
       
       PreparedStatement ps = null;
       ResultSet rset = null;

       StringBuffer buffer = new StringBuffer("SELECT ");
       buffer.append(VALUE_COLUMN).append(" FROM ");         

       buffer.append(getMasterIdxTableName(idxSchema));
       buffer.append(" WHERE ").append(NAME_COLUMN).append("= ?");
       String sql = buffer.toString();
       String bind1 = null;
       ps = dbSession.prepareStatement(sql);
       try {
           // The key is "<IDXQNAME>.JChemProperties". For example, SCOTT, MOLIDX and partition P1
           // give "SCOTT.MOLIDX_P1.JChemProperties".
           buffer = new StringBuffer(idxQName.toUpperCase());
           buffer.append(".JChemProperties");
           bind1 = buffer.toString();
           ps.setString(1, bind1);
           rset = ps.executeQuery();
           String propTableName = null;

           // If several rows match, the last one wins.
           while (rset.next()) {
               propTableName = rset.getString(1);
           }
           // An unqualified name that does not exist in the current user's schema is retried in
           // the index schema. After that it is retried in the base table's schema. If none
           // exists, the error is logged and the unqualified name is still returned.
           if (propTableName != null && propTableName.indexOf('.') == -1 &&
                   !tableExists(propTableName) && idxSchema != null) {
               String ptName1 = idxSchema + '.' + propTableName;
               if (tableExists(ptName1)) {
                   propTableName = ptName1;
               } else {
                   String ptName2 = getBaseTableSchemaAndName(
                           idxSchema, idxName)[0] + '.' + propTableName;
                   if (tableExists(ptName2)) {
                       propTableName = ptName2;
                   } else {
                       if (logger.isErrorEnabled()) {
                           logger.error("Potential internal error: " + propTableName + " is " +
                                   "registered as JChemProperties table for "
                                   + idxSchema + '.' + idxName + '.' +
                                   idxPartition + ", but neither it nor " +
                                   ptName1 + " nor " + ptName2 + " exists");
                       }
                   }
               }
           }
           if (logger.isDebugEnabled()) {
               logger.debug("Returning " + propTableName + " for " + 
                       idxSchema + "." + idxName);
           }
           return propTableName;

       } catch (SQLException e) {
           if (logger.isErrorEnabled()) {
               logger.error("Failed statement: " + sql + " [bind1=" + bind1 + ']');
           }
           throw e;
       } finally {
           dbSession.close(rset, ps);
           ps = null;
       }
   }

   /**
    * Obtains the type of the table.
    * 
    * @param jcptName               The fully qualified JChemProperties name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    * 
    * @return                       The type of the table.
    *    
    * @throws Exception
    */
   public int getTableType(
           String jcptName, String idxTblQName, boolean isJChemTable) 
               throws Exception {
       
       // The value 2 is used when no tableType property is stored. A non-numeric value throws
       // NumberFormatException.
       int dfltTableType = 2;
       String value = getJChemPropertyForIndex(
               jcptName, idxTblQName, isJChemTable, "tableType");

       if (value == null) {
          return dfltTableType; 
       }
       
       return Integer.parseInt(value);
   }

   /**
    * Get the subtype of relational index.
    * 
    * @param jcptName               The fully qualified JChemProperties name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    *    
    * @return                       The subtype of the index.
    * 
    * @throws Exception
    */
   public int getIdxSubType(String jcptName, String idxTblQName, boolean isJChemTable) 
           throws Exception {
       // The value 0 is used when no idxSubType property is stored.
       int dfltIdxSubtype = Indexing.IDX_SUBTYPE_STRUCTURE;
       String value = getJChemPropertyForIndex(
               jcptName, idxTblQName, isJChemTable, "idxSubType");
   
       if (value == null) {
           return dfltIdxSubtype; 
       }
       return Integer.parseInt(value);
   }
   
   /**
    * Gets the value of the specified JChemProperty corresponding to
    * the specified index from the specified JChemProperties
    * table. Works for proprietary JChem tables on the other hand.
    * 
    * @param jcptName               The fully qualified JChemProperties name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    * @param propertyName           The name of the requested property.
    * 
    * @return                       The value of the property or null if it's not found.
    * 
    * @throws Exception
    */
   public String getJChemPropertyForIndex(
           String jcptName, String idxTblQName, boolean isJChemTable, String propertyName)
           throws Exception {
       return getJChemPropertyForIndex(
                       jcptName, idxTblQName, isJChemTable, propertyName, false);
   }

   /**
    * Gets the value of the specified JChemProperty corresponding to
    * the specified index from the specified JChemProperties
    * table. Works for proprietary JChem tables on the other hand.
    * 
    * @param jcptName               The fully qualified JChemProperties name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    * @param propertyName           The name of the requested property.
    * @param forUpdate              Lock JChemProperties?
    * 
    * @return The value of the property or null if it's not found.
    * 
    * @throws Exception
    * 
    * @see beldetia.jchem.cartridge.JcMetaDataFunctions#setJChemPropertyForIndex(
    *          String, String, boolean, String, String)
    */
   public String getJChemPropertyForIndex(
       String jcptName, String idxTblQName, boolean isJChemTable, 
       String propertyName, boolean forUpdate) throws Exception {

       String propertyValue = null;
       String jcidxPrefix;
       ResultSet rset = null;
       idxTblQName = idxTblQName.toUpperCase();

       jcidxPrefix = "";
       if(!isJChemTable)
           jcidxPrefix = JCPROPTABLE_PREFIX_IDX; //only proprietary tables can have idx prefix in JCProperties
       
       StringBuffer buffer = new StringBuffer("SELECT ");
       buffer.append(VALUE_COLUMN).append(" FROM ");
       buffer.append(jcptName).append(" WHERE ").append(NAME_COLUMN).append(" = ?");
       if (forUpdate) {
           buffer.append(" FOR UPDATE");
       }
       String sql = buffer.toString();
       PreparedStatement ps = dbSession.prepareStatement(sql);

       // The key is "[idx]table.<UPPER-CASED idxTblQName>.<propertyName>". For example, a
       // non-JChem table scott.mols and "version" give "idxtable.SCOTT.MOLS.version". A JChem
       // table gives "table.SCOTT.MOLS.version".
       buffer = new StringBuffer(jcidxPrefix);
       buffer.append("table.").append(idxTblQName).append(".").append(propertyName);

       if (logger.isDebugEnabled()) {
           logger.debug("Executing: \"" + sql + "\" with ?1=" + buffer.toString());
       }
       ps.setString(1, buffer.toString());

       try {
           rset = ps.executeQuery();
           if (rset.next()) {
               String propValue = rset.getString("prop_value");

               // The first statement is closed before the second one is prepared. The fields are
               // nulled so the finally block does not close them again. The follow-up query has no
               // FOR UPDATE, even when forUpdate is set.
               dbSession.close(rset, ps); rset = null; ps = null;
               // Values are stored in exactly one of the two columns. A null prop_value means the
               // value lives in prop_value_ext as ASCII bytes. Only the short column's value is
               // trimmed.
               if (propValue != null) {
                   propertyValue = propValue.trim();
               } else {
                   buffer = new StringBuffer("SELECT ");
                   buffer.append(VALUE_COLUMN_EXT).append(" FROM ");
                   buffer.append(jcptName).append(" WHERE ").append(NAME_COLUMN).append(" = ? ");
                   sql = buffer.toString();
                   ps = dbSession.prepareStatement(sql);

                   buffer = new StringBuffer(jcidxPrefix);
                   buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
                   ps.setString(1, buffer.toString());
                   rset = ps.executeQuery();
                   rset.next();
                   byte[] data = (byte[])rset.getObject("prop_value_ext");
                   if (data != null) {
                       propertyValue = new String(data, "ASCII");
                   }                       
               }
           } else {
               propertyValue = null; 
           }
           if (logger.isDebugEnabled()) {
               logger.debug("Returning: " + propertyValue);
           }
           

       } catch (SQLException e) {
           // The failing statement text is invalidated in the session before the exception is
           // rethrown.
           dbSession.invalidate(sql);
           if (logger.isErrorEnabled()) {
               logger.error("JFunctions.getJChemPropertyForIndex: failing statment: " 
                       + sql + " bind#1: \'" + buffer.toString());
           }
           throw e;
       } finally {
           dbSession.close(rset, ps);
       }
       return propertyValue;
   }
   
   /**
    * Checks whether the specified JChemProperty corresponding to the specified index 
    * exists in the specified JChemProperties table. Works for 
    * proprietary JChem tables on the other hand.
    * 
    * @param jcptName               The fully qualified JChemProperties name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    * @param propertyName           The name of the property.
    * 
    * @return                       True if the specified property exists.
    *                               False otherwise.
    * 
    * @throws Exception
    * 
    * @see beldetia.jchem.cartridge.JcMetaDataFunctions#setJChemPropertyForIndex(
    *          String, String, boolean, String, String)
    */

   public boolean jChemPropertyForIndexExists(
           String jcptName, String idxTblQName, boolean isJChemTable, String propertyName) 
           throws Exception {
       
	   ResultSet rset = null;
       String jcidxPrefix;	// prefixed to the value in table.MOLTABLENAME.someproperty
       idxTblQName=idxTblQName.toUpperCase();

       jcidxPrefix = "";
       if(!isJChemTable)
    	   jcidxPrefix = JCPROPTABLE_PREFIX_IDX; //only proprietary tables can have idx prefix in JCProperties
               
       StringBuffer buffer = new StringBuffer("SELECT ");
       buffer.append(VALUE_COLUMN).append(" FROM ");
       buffer.append(jcptName).append(" WHERE ").append(NAME_COLUMN).append(" = ?");
       String sql = buffer.toString();
       PreparedStatement ps = dbSession.prepareStatement(sql);
       
       buffer = new StringBuffer(jcidxPrefix);
       buffer.append("table.").append(idxTblQName).append(".").append(propertyName);

       ps.setString(1, buffer.toString());

       try {
           rset = ps.executeQuery();                      
           if (rset.next()) {
               return true;
           }
       } catch (SQLException e) {
           if (logger.isErrorEnabled()) {
               logger.error("JFunctions.getJChemPropertyForIndex: failing statment: " 
                       + sql);
           }
           throw e;
       } finally {
           dbSession.close(rset, ps);
       }
       return false;
   }
   
   
   /**
    * Sets the JChemProperty corresponding to the specified index in 
    * the specified JChemProperties table.
    * 
    * @param jcptName               The fully qualified JChemProperties name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    * @param propertyName           The name of the property to set.
    * @param propertyValue          The value to set.
    * 
    * @throws Exception
    * 
    * @see beldetia.jchem.cartridge.JcMetaDataFunctions#getJChemPropertyForIndex(
    *          String, String, boolean, String, boolean)
    */
   public void setJChemPropertyForIndex(
           String jcptName, String idxTblQName, boolean isJChemTable, String propertyName, 
           String propertyValue) throws Exception {
       
       idxTblQName = idxTblQName.toUpperCase();
       String jcidxPrefix;	// prefixed to the value in table.MOLTABLENAME.someproperty

       // The prefix rule matches getJChemPropertyForIndex: "idx" for tables with a normal index,
       // "" for JChem tables. Read and write must build the same key.
       jcidxPrefix = JCPROPTABLE_PREFIX_IDX;
       if(isJChemTable)
    	   jcidxPrefix = "";

       boolean propertyExists = jChemPropertyForIndexExists(
               jcptName, idxTblQName, isJChemTable, propertyName);

       // This is check-then-write, with no unique-violation fallback as in setProperty.
       if (propertyExists) {
           updateJChemProperty(
                   jcptName, idxTblQName, propertyName, propertyValue, jcidxPrefix);
       } else {
           insertJChemProperty(
                   jcptName, idxTblQName, propertyName, propertyValue, jcidxPrefix);
       }
       
       /* 
        * Update the validityTimestamp property of "table.MOLTABLENAME"
        */
       updateJChemProperty(jcptName, idxTblQName, "validityTimestamp", 
               new Timestamp(System.currentTimeMillis()).toString(), jcidxPrefix); 
   }

   /**
    * Update a JChem property.
    * 
    * @param jcptName the name of JChemProperties schema object
    * @param idxTblQName the fully qualified index table name
    * @param propertyName the property name
    * @param propertyValue the property value
    * @param jcidxPrefix idxTable prefix
    */
   private void updateJChemProperty(
           String jcptName, String idxTblQName, String propertyName, String propertyValue,
           String jcidxPrefix)
                   throws Exception {
       boolean extended = false;
       // Values longer than 200 characters go to prop_value_ext as ASCII bytes and prop_value is
       // set to null. Shorter values do the reverse, so a read finds exactly one non-null column.
       // propertyValue must not be null here, because length() is called on it.
       if (propertyValue.length() > 200) {
           extended = true;
       }
       StringBuffer buffer = new StringBuffer("UPDATE ");
       buffer.append(jcptName).append(" SET ");
       buffer.append(VALUE_COLUMN).append(" = ?, "); 
       buffer.append(VALUE_COLUMN_EXT).append(" = ? "); 
       buffer.append("WHERE ").append(NAME_COLUMN).append(" = ? ");

       String sql = buffer.toString();
       PreparedStatement ps = null;
       ps = dbSession.prepareStatement(sql);

       buffer = new StringBuffer(jcidxPrefix);
       buffer.append("table.").append(idxTblQName.toUpperCase());
       buffer.append(".").append(propertyName);
       String pName = buffer.toString();
       try {
           if (extended) {
        	   ps.setString(1, null);
        	   byte[] bytes = propertyValue.getBytes("ASCII");
        	   // Above 2000 bytes the value is bound as a stream. For example, a 250-character
        	   // value is bound with setBytes, and a 3000-character value is streamed.
        	   if (bytes.length > 2000) {
        		   ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        		   ps.setBinaryStream(2, bais, bytes.length);
        	   } else {
            	   ps.setBytes(2, bytes);
        	   }
           } else {
        	   ps.setString(1, propertyValue);
        	   ps.setBytes(2, null);
           }
           ps.setString(3, pName);
           ps.execute();
       } finally {
           dbSession.close(null, ps);
       }
   }

   /**
    * Insert a JChem property.
    * 
    * @param jcptName the name of JChemProperties schema object
    * @param qualifTblName the fully qualified table name
    * @param propertyName the property name
    * @param propertyValue the property value
    * @param jcidxPrefix idxTable prefix
    */
   private void insertJChemProperty(
           String jcptName, String qualifTblName, String propertyName, String propertyValue,
           String jcidxPrefix)
                   throws Exception {
       boolean extended = false;
       if (propertyValue.length() > 200) {
           extended = true;
       }
       
       PreparedStatement ps = null;
       // Positional VALUES relies on the column order name, value, ext, as created by
       // createMasterTableSql.
       ps = dbSession.prepareStatement(
               "INSERT INTO " + jcptName + " VALUES(?, ?, ?)");
       String fullPrefix = "";
       // With a null jcidxPrefix the name is stored with no "table.<NAME>." part at all.
       // setJChemPropertyForIndex always passes "idx" or "".
       if (jcidxPrefix != null) {
           fullPrefix = jcidxPrefix + "table." + qualifTblName.toUpperCase() + ".";
       }
       try {
           ps.setString(1, fullPrefix + propertyName);
    	   if (extended) {
    		   ps.setString(2, null);
    		   byte[] bytes = propertyValue.getBytes("ASCII");
    		   ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    		   ps.setBinaryStream(3, bais, bytes.length);
    	   } else {
        	   ps.setString(2, propertyValue);
        	   ps.setBytes(3, null);
    	   }
           ps.execute();
       } finally {
           dbSession.close(null, ps);
       }
   }

   /**
    * Get a JChem property for an index and parse it as boolean.
    * 
    * @param jcpName                The fully qualified JCPROPERTES name.
    * @param idxTblQName            The qualified table name.
    * @param isJChemTable           True if idxTblQName references a JChem table. 
    *                               False if idxTblQName references a table or view
    *                               that has a normal index assigned to it.
    * @param propertyName           The name of the property to get.
    * @param defaultValue           The default value in case the property doesn't exist.
    * 
    * @return The property value.
    * 
    * @throws Exception
    */
   public boolean getJChemPropertyAsBoolean(
           String jcpName, String idxTblQName, boolean isJChemTable, String propertyName, 
           boolean defaultValue)
           throws Exception {
       
       String strValue = getJChemPropertyForIndex(
               jcpName, idxTblQName, isJChemTable, propertyName);
       if (strValue == null) {
           return defaultValue;
       }
       // Only "true" in any case gives true. Any other stored text gives false, not defaultValue.
       return strValue.equalsIgnoreCase("TRUE");
   }
   
   /**
    * 
    * @param tblName
    * @param propertyName
    * @return the property value
    * 
    * @throws SQLException
    */
   public String getProperty(String tblName, String propertyName) throws SQLException {
       return getProperty(tblName, propertyName, false);
   }

   /**
    * 
    * @param tblName
    * @param propertyName
    * @param forUpdate lock table
    * @return the property value
    * 
    * @throws SQLException
    */
   public String getProperty(String tblName, String propertyName, boolean forUpdate)
                throws SQLException {
       return getProperties(tblName, propertyName, forUpdate, null);
   }

   /**
    * 
    * @param tblName
    * @param propertyName
    * @param forUpdate lock table
    * @param like the ArrayList to return, when null returns only one
    * @return the property value
    * 
    * @throws SQLException
    */
   public String getProperties(String tblName, String propertyName, 
           boolean forUpdate, ArrayList like) throws SQLException {
       ResultSet rset = null;

       StringBuffer buffer = new StringBuffer("SELECT ");
       buffer.append(VALUE_COLUMN).append(", ").append(NAME_COLUMN).append(" FROM ");
       // LIKE mode appends '%' to the name and collects every non-null prop_value, trimmed, into
       // the list. In that mode the method returns null, or the last path's value. In exact mode
       // the first non-null value is returned.
       if (like == null) {
           buffer.append(tblName).append(" WHERE ").append(NAME_COLUMN).append(" = ?");
       } else {
           buffer.append(tblName).append(" WHERE ").append(NAME_COLUMN).append(" like ?");
           propertyName = propertyName + "%";
       }
       if (forUpdate) {
           buffer.append(" for update");
       }
       String sql = buffer.toString();
       PreparedStatement ps = dbSession.prepareStatement(sql);
       ps.setString(1, propertyName);
       
       try {
           if (logger.isDebugEnabled()) {
               logger.debug("Executing: " + sql);
           }
           rset = ps.executeQuery();
           while (true) {
               if (rset.next()) {
                   String propValue = rset.getString(VALUE_COLUMN);
                   if (propValue != null) {
                       if (like == null) {
                           return propValue.trim();
                       } else {
                           like.add(propValue.trim());
                           continue;
                       }
                   }

                   // When prop_value is null, the value is re-read from prop_value_ext of the same
                   // row through a second cursor. After that the loop continues on the first one.
                   buffer = new StringBuffer("SELECT ");
                   buffer.append(VALUE_COLUMN_EXT).append(" FROM ");
                   buffer.append(tblName).append(" WHERE ").append(NAME_COLUMN).append(" = ? ");
                   PreparedStatement extPs = dbSession.prepareStatement(buffer.toString());
                   ResultSet extRset = null;
                   try {
                       extPs.setString(1, rset.getString(NAME_COLUMN));
                       extRset = extPs.executeQuery();
                       extRset.next();
                       byte[] data = (byte[])extRset.getObject(VALUE_COLUMN_EXT);
                       if (data != null) {
                           try {   
                               propValue = new String(data, "ASCII");
                               if (like != null) {
                                   like.add(propValue); continue;
                               }
                               return propValue;
                           } catch (UnsupportedEncodingException uee) {
                               // ignored, the loop goes on
                           }
                       }
                       // In exact mode a second matching row in the follow-up query is an error.
                       if (like == null && extRset.next()) {
                           throw new RuntimeException("Too many rows returned");
                       }
                   } finally {
                       dbSession.close(extRset, extPs);
                   }
                   continue;
               }
               break;
           }
       } catch (SQLException e) {
           // ORA-00942: table or view does not exist
           if (e.getErrorCode() == 942) {
               // When the property table is missing from the index
               dbSession.invalidate(sql);                    
           }
           throw e;
       } finally {
           dbSession.close(rset, ps);
       }
       return null;
   }

   /**
    * 
    * @param tblName
    * @param propertyName
    * @param propertyValue
    * @throws Exception
    */
   public void setProperty(String tblName, String propertyName, String propertyValue) throws Exception {

       // Read first to choose UPDATE or INSERT. Between the read and the insert another session
       // may insert the same name. The unique prop_name column then raises ORA-00001, which falls
       // back to an update.
       String old = getProperty(tblName, propertyName);
       if (old != null) {
           updateProperty(tblName, propertyName, propertyValue);
       } else {
           try {
               insertProperty(tblName, propertyName, propertyValue);
           } catch (SQLException sqlE) {
               // ORA-00001: unique constraint violated
               if (sqlE.getErrorCode() == 1) {
                   updateProperty(tblName, propertyName, propertyValue);
               } else {
                   throw sqlE;
               }
           }
       }
   }

   /**
    * 
    * @param tblName
    * @param propertyName
    * @param propertyValue
    * @throws Exception
    */
   private void updateProperty(String tblName, String propertyName, String propertyValue)
               throws Exception {

       boolean extended = false;
       // A null propertyValue is allowed here and stores null in both columns.
       if (propertyValue != null && propertyValue.length() > 200) {
           extended = true;
       }
       
       PreparedStatement ps = null;
       String sql = new StringBuffer()
               .append("UPDATE ").append(tblName)
               .append(" SET ")
               .append(VALUE_COLUMN).append(" = ?, ")
               .append(VALUE_COLUMN_EXT).append(" = ? ")
               .append("WHERE ").append(NAME_COLUMN).append(" = ? ")
               .toString();
               
       ps = dbSession.prepareStatement(sql);

       try {
           if (extended) {
        	   ps.setString(1, null);
        	   byte[] bytes = propertyValue.getBytes("ASCII");
        	   if (bytes != null && bytes.length > 2000) {
        		   ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        		   ps.setBinaryStream(2, bais, bytes.length);
        	   } else {
            	   ps.setBytes(2, bytes);
        	   }
           } else {
        	   ps.setString(1, propertyValue);
        	   ps.setBytes(2, null);
           }
           ps.setString(3, propertyName);           
           ps.execute();
           
           
       } catch (SQLException sqlE) {
           if (logger.isErrorEnabled()) {
               logger.error("Failing statement: " + sql);
           }
           dbSession.invalidate(sql);
           throw sqlE;
       } finally {
           dbSession.close(null, ps);
       }
   }

   /**
    * 
    *  Insert a property.
    * 
    * @param tblName
    * @param propertyName
    * @param propertyValue
    * 
    * @throws Exception
    */
   private void insertProperty(String tblName, String propertyName, String propertyValue) 
               throws Exception {

       boolean extended = false;
       if (propertyValue != null && propertyValue.length() > 200) {
           extended = true;
       }
       PreparedStatement ps = null;
       
       ps = dbSession.prepareStatement("INSERT INTO " + tblName + " VALUES(?, ?, ?)");

       try {
           ps.setString(1, propertyName);
           if (extended) {
        	   ps.setString(2, null);
        	   byte[] bytes = propertyValue.getBytes("ASCII");
        	   // The stream threshold here is 50 bytes, not the 2000 used by the update paths.
        	   // Extended values are over 200 characters, so they are normally streamed.
        	   if (bytes != null && bytes.length > 50) {
        		   ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        		   ps.setBinaryStream(3, bais, bytes.length);
        	   } else {
            	   ps.setBytes(3, bytes);
        	   }
           } else {
        	   ps.setString(2, propertyValue);
        	   ps.setBytes(3, null);
           }
           ps.execute();
           
       } catch (SQLException e) {
           if (logger.isErrorEnabled()) {
               logger.error("Problem with inserting: name=" + propertyName +
                       ", value=" + propertyValue);
           }
           throw e;
       } finally {
           dbSession.close(null, ps);
       }
   }

   /**
    * 
    * @param idxSchema
    * @param propertyName
    * @param propertyValue
    * @throws Exception
    */
   public void setMasterProperty(String idxSchema, String propertyName, String propertyValue) 
          throws Exception {

       String pv = null;
       
       // A missing master table (ORA-00942) is created on the spot and the read is retried. Any
       // other SQLException is rethrown by createMasterTableMaybe. If the table already existed,
       // pv stays null and an insert is tried.
       try {
           pv = getProperty(getMasterIdxTableName(idxSchema), propertyName);
       } catch (SQLException e) {
           if (createMasterTableMaybe(idxSchema, e)) {
               pv = getProperty(getMasterIdxTableName(idxSchema), propertyName);
           }
       }
       
       // The same ORA-00001 fallback as setProperty covers a concurrent insert of the same name.
       if (pv == null) {
           try {
               insertMasterProperty(idxSchema, propertyName, propertyValue);
           } catch (SQLException sqlE) {
               // ORA-00001: unique constraint violated
               if (sqlE.getErrorCode() == 1) {
                   updateMasterProperty(idxSchema, propertyName, propertyValue);
               } else {
                   throw sqlE;
               }
           }
       } else if (!pv.equals(propertyValue)) {
           updateMasterProperty(idxSchema, propertyName, propertyValue);
       }
       
   }
   
   /**
    * Used to automatically create the master table 
    * even after dropping it at runtime.
    */
   private boolean createMasterTableMaybe(String idxSchema,
           SQLException dontHandle)
                   throws Exception {
       
       // A null dontHandle means there is no triggering error, and creation is attempted directly.
       // Any error other than ORA-00942 is rethrown unchanged.
       if (dontHandle != null) { 
           // ORA-00942: table or view does not exist
           if (dontHandle.getErrorCode() != 942) {
               throw dontHandle;
           }
       }
       
       String masterTable = getMasterIdxTableName(idxSchema); 
       if (!tableExists(masterTable)) {
           execDDLStatement(createMasterTableSql(masterTable));
           if (logger.isDebugEnabled()) {
               logger.debug(masterTable + " has been created.");
           }
           // Returns true only when the table was created by this call.
           return true;
       }
       
       return false;
   }
   
   /**
    * Builds the statement that creates the master table.
    */
   private String createMasterTableSql(String masterTable) {
       // prop_name is unique, which is what makes the ORA-00001 fallbacks work. The column order
       // is name, value, ext. initMetadataMaybe builds the same DDL inline, so keep the two in
       // step.
       return new StringBuffer().append("CREATE TABLE ").append(masterTable)
       .append("(").append(NAME_COLUMN).append(" VARCHAR2(").append(VARCHAR_PROPNAME_LENGTH).append(") unique, ")
       .append(VALUE_COLUMN).append(" VARCHAR2(").append(200).append("), ") 
       .append(VALUE_COLUMN_EXT).append(" LONG RAW)").toString();
   }
   
   
   /**
    * 
    * Inserts a property.
    * 
    * @param idxSchema
    * @param propertyName
    * @param propertyValue
    * 
    * @throws Exception
    */
   private void insertMasterProperty(
           String idxSchema, String propertyName, String propertyValue) throws Exception {

       if (!masterTableStructureChecked) {
           checkMasterTableStructure(idxSchema);
       }
       insertProperty(getMasterIdxTableName(idxSchema), propertyName, propertyValue);
   }
   
   /**
    * Returns the timestamp of the last change to the JCDT default properties 
    * or null if it is not set.
    * 
    * @return the timestamp string
    * 
    * @throws Exception
    */
   public String getMasterPropertyTimestamp() throws Exception {
       return getProperty(getMasterIdxTableName(null), 
               DEFAULTPROPERTIES_TIMESTAMP_KEY);
   }
   
   /** 
    * Widens the prop_name column of the master table if it is shorter
    * than 4000, or creates the master table if it is missing.
    * @param idxSchema
    * @throws Exception
    */
   void checkMasterTableStructure(String idxSchema) throws Exception {
       // The owner is bound as given, without upper-casing. A null owner matches no row and leads
       // to the create path, which then resolves the schema from the real user.
       String sql = "SELECT data_length FROM all_tab_cols WHERE owner = ? " +
       		"AND table_name = ? AND column_name = '" + 
       		NAME_COLUMN.toUpperCase() + '\'';
       PreparedStatement ps = dbSession.prepareStatement(sql);
       ResultSet rs = null;
       try {
           ps.setString(1, idxSchema);
           ps.setString(2, MASTER_METADATATABLE);
           rs = ps.executeQuery();
           if (rs.next()) {
               String mtName = new StringBuffer().append(idxSchema)
               .append('.').append(MASTER_METADATATABLE).toString();
               
               int dataLength = rs.getInt(1);
               // Only widens the column, never narrows it. For example, a data_length of 2000
               // triggers ALTER ... VARCHAR2(4000), and 4000 does nothing.
               if (dataLength < VARCHAR_PROPNAME_LENGTH) {
                   String sqlAlter = "ALTER TABLE " + mtName +
                           " MODIFY(" + NAME_COLUMN + " VARCHAR2(" + 
                           VARCHAR_PROPNAME_LENGTH + "))";
                   execDDLStatement(sqlAlter);
                   if (logger.isInfoEnabled()) {
                       logger.info(NAME_COLUMN + " column in " + mtName + 
                               " has been increased.");
                   }
               }
           } else {
               // No dictionary row means the table is missing or not visible.
               // createMasterTableMaybe creates it only if tableExists reports it missing.
               createMasterTableMaybe(idxSchema, null);
           }
       } finally {
           dbSession.close(rs, ps);
       }
       masterTableStructureChecked = true;
   }
   
   /**
    * Static, so the structure check runs at most once per class load, for whichever schema comes
    * first, and is shared by all instances. It is set only after checkMasterTableStructure
    * finishes without an exception.
    */
   private static boolean masterTableStructureChecked = false;
   
   /**
    * 
    * @param idxSchema
    * @param propertyName
    * @param propertyValue
    * 
    * @throws Exception
    */
   private void updateMasterProperty(String idxSchema, String propertyName, String propertyValue) 
               throws Exception {
       updateProperty(getMasterIdxTableName(idxSchema), propertyName, propertyValue);
   }


   /**
    * The metadata default properties belonging to the specified schema.
    * 
    * @param idxSchema
    *         The (schema) owner of the index.
    * @param propertyName
    *         The name of the property to read.
    * @return
    *         The requested property.   
    *         The caller should handle these properly as there is no default whatsoever: 
    *         assume null values.
    * 
    * @throws Exception
    */
   public String getMasterProperty(String idxSchema, String propertyName) 
               throws Exception {
       
       String masterIdxTblName = null;
       
       try {
           masterIdxTblName = getMasterIdxTableName(idxSchema);
           return getProperty(masterIdxTblName, propertyName);
       } catch (SQLException sqlE) {
           // ORA-00942: table or view does not exist
           if (sqlE.getErrorCode() == 942) {
               /*
                * The master table of the cartridge owner is not visible
                * to the connected user.
                */
               if (idxSchema != null) {
                   idxSchema = idxSchema.toUpperCase();
                   String currUserSchema = dbSession.getRealUser().toUpperCase();
                   String cartOwnerSchema = dbSession.getCartOwnerSchema();
                   if (idxSchema.equals(cartOwnerSchema) && 
                           !idxSchema.equals(dbSession.getRealUser())) {
                       throw new Exception(masterIdxTblName + 
                               " is not visible in schema " + currUserSchema);
                   }
               }

               return null;
           } else {            
               throw sqlE;
           }
       }
   }
   
   
   
   /**
    * 
    * @param idxSchema
    * @return the lower case qualified name of the master table
    * @throws SQLException
    */
   public String getMasterIdxTableName(String idxSchema) throws SQLException {
       String schema = idxSchema;
       // A null schema means the connected real user. The result is lower-cased, for example
       // "SCOTT" gives "scott.jc_idx_property".
       if (idxSchema == null) {        
           schema = dbSession.getRealUser();
       }
       StringBuffer buffer = new StringBuffer(schema);
       buffer.append(".").append(MASTER_METADATATABLE);
       return buffer.toString().toLowerCase();
   }
   
   public String[] getIdxSchemaAndName(
           String tableSchema, String tableName, String tableCol, String opSchema) 
               throws Exception {
       
       // All inputs are upper-cased to match dictionary names, and none may be null.
       tableSchema = tableSchema.toUpperCase();
       tableName = tableName.toUpperCase();
       tableCol = tableCol.toUpperCase();
       opSchema = opSchema.toUpperCase();
       String[] idxSchemaAndName = new String[2];
       
       /* Remove the " character that appears when called from the database. */
       tableCol = tableCol.replace('"', ' ');
       tableCol = tableCol.trim();
       
       ResultSet rset = null;
       String sql = 
           "select all_ind_columns.index_owner, all_ind_columns.index_name " + 
           "from all_ind_columns, all_indexes " + 
           "where all_ind_columns.table_owner = ? " + 
           "and all_ind_columns.table_name = ? " + 
           "and all_ind_columns.column_name = ? " + 
           "and all_indexes.owner = all_ind_columns.index_owner " + 
           "and all_indexes.index_name = all_ind_columns.index_name " +  
           "and all_indexes.ityp_owner = ? " + 
           "and all_indexes.ityp_name = 'JC_IDXTYPE'";
       
       PreparedStatement pstmt = dbSession.prepareStatement(sql);
       
       try {
           pstmt.setString(1, tableSchema);
           pstmt.setString(2, tableName);
           pstmt.setString(3, tableCol);
           pstmt.setString(4, opSchema);
           rset = pstmt.executeQuery();
           // Only the first matching index is used, and any further rows are ignored.
           if (rset.next()) {
               idxSchemaAndName[0] = rset.getString(1);
               idxSchemaAndName[1] = rset.getString(2);
           } else {
               throw new Exception("No index found for " + tableSchema + "." + tableName + 
                       "." + tableCol + " for indextype owner=" + opSchema);
           }
           
       } finally {
           dbSession.close(rset, pstmt);
       }
       
       return idxSchemaAndName;
   }
   

   /**
    * Get table type version.
    * 
    * @param jpName                 The fully qualified properties table name.
    * @param tableName              The qualified table name.
    * @param isJChemTable           Is JChem table?
    * 
    * @return the version as an int
    * 
    * @throws Exception
    */
   public int getTableVersion(String jpName, String tableName, boolean isJChemTable) 
           throws Exception {

       String versionString = null;
       tableName = tableName.toUpperCase();
       
       versionString = getJChemPropertyForIndex(
               jpName, tableName, isJChemTable, "version");

       int version = 0;
       // A missing version property yields -1. A non-numeric value throws NumberFormatException.
       if (versionString == null) {
           version = -1;
       } else {
           version = Integer.parseInt(versionString);
       }
       
       return version;
   }
   
   /**
    *  
    * @param propertyName
    * @return the property value or null if not found
    * 
    * @throws Exception
    */
   public String getDefaultProperty(String propertyName) throws Exception {

       // The connected user's master table takes precedence. The cartridge owner's table is the
       // fallback.
       String sconf = getMasterProperty(null, propertyName);
       if (sconf == null) {
           sconf = getMasterProperty(dbSession.getCartOwnerSchema(), propertyName);
       }
       return sconf;
   }
   
   /**
    * 
    * @param propertyName
    * @param propertyValue
    * 
    * @throws Exception
    */
   public void setDefaultProperty(String propertyName, String propertyValue) 
           throws Exception {

       setMasterProperty(null, propertyName, propertyValue);
       // The timestamp key is refreshed after every default change, so getMasterPropertyTimestamp
       // shows that defaults were modified.
       setDefaultPropertiesTimeStamp();
   }

   /**
    * Update the timestamp of the last modification to the JCDT default props.
    */
   private void setDefaultPropertiesTimeStamp() throws Exception {
       String propertyName = DEFAULTPROPERTIES_TIMESTAMP_KEY;
       String propertyValue = new Timestamp(System.currentTimeMillis()).toString();
       setProperty(getMasterIdxTableName(null), propertyName, propertyValue);
   }
   

   /**
    * Checks whether the given table exists.
    * @param qualifTblName which table exists
    * @return true if table exists otherwise false
    * @throws SQLException
    */
   public boolean tableExists(String qualifTblName) throws SQLException {
       String owner = null;
       String tableName = null;
       int dotPos = qualifTblName.indexOf('.');
       // An unqualified name resolves against the real user. Only the first dot splits owner from
       // table. all_tables lists tables only, so a view yields false.
       if (dotPos == -1) {
           owner = dbSession.getRealUser().toUpperCase();
           tableName = qualifTblName.toUpperCase();
       } else {
           owner = qualifTblName.substring(0, dotPos).toUpperCase();
           tableName = qualifTblName.substring(dotPos + 1).toUpperCase();
       }
       
       String stmt = "SELECT count(*) FROM all_tables WHERE " +
               "owner=? AND table_name = ?";
       ResultSet rset = null;
       // An uncached statement is closed directly rather than through dbSession.close.
       PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
       try {
           ps.setString(1, owner);
           ps.setString(2, tableName);
           rset = ps.executeQuery();
           if (rset.next()) {
               int c = rset.getInt(1);
               return c > 0;
           }
       } catch (SQLException sqlE) {
           if (logger.isErrorEnabled()) {
               logger.error("Failed statement: " + stmt);
           }
           throw sqlE;
       } finally {
           ps.close();
       }
       return false;
   }
   
   /**
    * Initialize the JChem metadata if it's not yet done.
    * 
    * @param idxSchema the schema in which the metadata is to be initialized;
    *                  Can be null,
    *                  in which case the current schema is used.
    */
   public void initMetadataMaybe(String idxSchema) throws Exception {
       
       
       
       if (idxSchema == null) {
           idxSchema = dbSession.getRealUser();
       }
       
       String masterTable = getMasterIdxTableName(idxSchema);
       
       //create the master table, if necessary
       if (!tableExists(masterTable)) {
           String stmt = new StringBuffer().append("CREATE TABLE ")
           .append(masterTable).append("(").append(NAME_COLUMN).append(" VARCHAR2(")
           .append(VARCHAR_PROPNAME_LENGTH).append(") unique, ")
           .append(VALUE_COLUMN).append(" VARCHAR2(")
           .append(200).append("), ") 
           .append(VALUE_COLUMN_EXT).append(" LONG RAW)").toString();
           execDDLStatement(stmt);
       } else {
           checkMasterTableStructure(idxSchema);
       }
       
       //create the sequence
       if (!sequenceExists(idxSchema, "JCHEMIDX_SEQ")) {
           String stmt = new StringBuffer().append("CREATE SEQUENCE ").append(idxSchema)
                   .append(".").append("JCHEMIDX_SEQ")
                   .append(" INCREMENT BY 1" + " START WITH 1").toString();
           execDDLStatement(stmt);
       }
       
       //create the operator def table
       String opudt = idxSchema + '.' + "jc_idx_udop";
       if (!tableExists(opudt)) {
           String stmt = new StringBuffer().append("CREATE TABLE ").append(opudt)
           .append("(op_name VARCHAR2(").append(4000).append("), class_name VARCHAR2(")
           .append(4000).append("), ")
           .append("delim VARCHAR2(").append(4000).append("), ")
           .append("param_list VARCHAR2(").append(4000).append("))")
           .toString();        
           execDDLStatement(stmt);
       }
   }
   
   /**
    * 
    * @param seqOwner
    * @param seqName
    * @return true if the sequence exists
    * @throws SQLException
    */
   boolean sequenceExists(String seqOwner, String seqName) throws SQLException {
       // A null owner means the real user. Both names are upper-cased for the dictionary lookup.
       if (seqOwner == null) {
           seqOwner = dbSession.getRealUser();
       }
       String stmt = "SELECT last_number FROM all_sequences " + 
               " WHERE sequence_owner = ? AND sequence_name = ?";
       ResultSet rset = null;
       PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
       try {
           ps.setString(1, seqOwner.toUpperCase());
           ps.setString(2, seqName.toUpperCase());
           rset = ps.executeQuery();
           if (rset.next()) {
               return true;
           }
       } finally {
           ps.close();           
       }
       return false;
   }
   
   /**
    * Execute a DDL statement
    * @param stmt
    * @throws Exception
    */
   public void execDDLStatement(String stmt) throws Exception {
       // DDL statements run once, so they are prepared without the session cache.
       PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
       try {
           ps.execute();
       } catch (Exception e) {
           if (logger.isErrorEnabled()) {
               logger.error("Failing statement: " + stmt);
           }
           throw e;
       } finally {
           ps.close();
           ps = null;
       }
   }
   
   
   /**
    * 
    * @param idxSchema
    * @param propertyName
    * @return the table name stored in the master property, or null if that table doesn't exist
    * @throws Exception
    */
   public String getIdxTblQName(String idxSchema, String propertyName) throws Exception {
       
       String qualifTblName = getMasterProperty(idxSchema, propertyName);
       // Null is returned both when the property is missing and when the named table does not
       // exist.
       if (qualifTblName == null || !tableExists(qualifTblName)) {
           return null;
       }
       return qualifTblName;
   }
   
   /**
    * 
    * @param idxSchema
    * @param idxName
    * @param idxPartition
    * @return the upper case qualified index name
    * @throws Exception
    */
   public String getIdxQName(String idxSchema, String idxName, String idxPartition)
                                 throws Exception {
       
       StringBuffer buffer = new StringBuffer(idxSchema);             
       buffer.append(".").append(idxName);
       
       // The partition is joined with '_' and the result upper-cased. For example, scott, molidx
       // and p1 give "SCOTT.MOLIDX_P1". idxSchema must not be null, because the StringBuffer is
       // built from it.
       if (idxPartition != null) {
           buffer.append("_").append(idxPartition);
       }
       
       return buffer.toString().toUpperCase();
   }


   /**
    * Get fully qualified name of full data jc cartridge type index table. 
    * @param idxSchema the owner schema of the index
    * @param idxName the name of the index
    * @param idxPartition the partition name of the index
    * @return the full qualified name of full data jc cartridge type index table
    * @throws Exception
    */
   public String getIdxTableQNameForJcTable(
           String idxSchema, String idxName, String idxPartition) 
                   throws Exception {
       
       String sql = "select table_owner, table_name from all_indexes " +
               "where owner = ? and index_name = ?";
       ResultSet rs = null;
        
       PreparedStatement pstmt = dbSession.prepareStatement(sql);
       try {
           pstmt.setString(1, idxSchema.toUpperCase());
           pstmt.setString(2, idxName.toUpperCase());
           rs = pstmt.executeQuery();
           // This returns "OWNER.TABLE" of the indexed table, or null when the index is not found.
           if (rs.next()) {
               String tableOwner = rs.getString(1);
               String tableName = rs.getString(2);
               return tableOwner + "." + tableName;
           }
       } finally {
           dbSession.close(rs, pstmt);
       }
       return null;
   }

   /**
    * Get fully qualified name of index table
    * @param idxSchema the owner schema of the index
    * @param idxName the name of the index
    * @param idxPartition the partition name of the index
    * @param evenIfJChemTable if true You can get the qualified name of either a molecule table
    *                         or the index table, whoever is in the current schema.
    *                         IF false you will get only index table otherwise null 
    * @return fully qualified name of table
    * @throws Exception
    */
   public String getIdxTableQName(String idxSchema, String idxName, String idxPartition,
                                  boolean evenIfJChemTable)
              throws Exception {

       if (logger.isDebugEnabled()) {
           logger.debug("idxSchema=" + idxSchema + ", idxName=" + idxName +
                   ", idxPartition=" + idxPartition + ", evenIfJChemTable=" + evenIfJChemTable);
       }
       
       // The master property key is "<IDXQNAME>.idxTable", for example "SCOTT.MOLIDX.idxTable".
       String masterPropName = getIdxQName(idxSchema, idxName, idxPartition) + ".idxTable";
       if (logger.isDebugEnabled()) {
           logger.debug("masterPropName=" + masterPropName);
       }
       String idxTblQName = getMasterProperty(idxSchema, masterPropName);
       if (logger.isDebugEnabled()) {
           logger.debug("idxTblQName=" + idxTblQName);
       }
       
       // The base table from all_indexes is used only when no index table is registered and the
       // caller allows it.
       if ((idxTblQName == null) && (evenIfJChemTable)) {
           idxTblQName = getIdxTableQNameForJcTable(idxSchema, idxName, idxPartition);
       }
       
       return idxTblQName;
   }

   
   /**
    * Get name of index table
    * @param idxSchema the owner schema of the index
    * @param idxName the name of the index
    * @param idxPartition the partition name of the index
    * @param evenIfJChemTable if true You can get the qualified name of either a molecule table
    *                         or the index table, whoever is in the current schema.
    *                         IF false you will get only index table otherwise null 
    * @return fully qualified name of table
    * @throws Exception
    */
   public String getIdxTableQName(String idxSchema, String idxName, String idxPartition,
                                  int evenIfJChemTable)
              throws Exception {
       
       // Any non-zero value means true.
       return getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable != 0);
   }

   /**
    * 
    * @param idxSchema
    * @param idxName
    * @param idxPartition
    * @return fully qualified name of the index table, or null
    * @throws Exception
    */
   public String getIdxTableQName(String idxSchema, String idxName, String idxPartition)
                                 throws Exception {

       return getIdxTableQName(idxSchema, idxName, idxPartition, false);
   }
   

   /**
    * Checks whether it is possible that the specified table was created by
    * the JChem cartridge.
    * 
    * @param jcptName               The fully qualified properties table name.
    * @param qualifTblName          The qualified table name.
    * 
    * @return                       True if there is a table named qualifTblName and
    *                               it seems to be a JChem table.
    * 
    * @throws SQLException
    */
   public boolean isJChemTable(String jcptName, String qualifTblName) 
           throws SQLException {
       
       PreparedStatement ps = null;
       ResultSet rset = null;       
       try {
           ps = dbSession.prepareStatement(
                   "SELECT " + VALUE_COLUMN + " FROM " + 
                   jcptName + " WHERE " + NAME_COLUMN + " = ? ");
           // A JChem table is recognised by the presence of its fingerprint.numberOfBits key in
           // the properties table.
           ps.setString(1, "table." + qualifTblName.toUpperCase() + ".fingerprint.numberOfBits");
           rset = ps.executeQuery();
           if (rset.next()) {
               return true;
           }
           dbSession.close(null, ps);
           // The existence check goes through the stored-procedure singleton, not this instance's
           // dbSession. A missing table raises an SQLException with no ORA-00942 code, so it
           // propagates.
           if (!getJspInstance().tableExists(qualifTblName.toUpperCase())) {
               throw new SQLException("Table or view '" + qualifTblName + "' does not exists.");
           }
           return false;
       } catch (SQLException sqlE) {
           // ORA-00942: table or view does not exist
           if (sqlE.getErrorCode() == 942) {
               return false;
           } else {
               throw sqlE;
           }
       } finally {  
           dbSession.close(rset, ps);
           ps = null;
       }       
   }

   
   /**
    * Set the instance of the jmdf.
    * @param jmdf 
    */
   public static void setInstance(JcMetaDataFunctions jmdf) {
      // This replaces the shared instance returned by getJspInstance. The session type is checked
      // there, not here.
      instance = jmdf;
   }
   
}
