/*
 * For one index-table row, named by a rowid string, supplies a structure and values stored in that
 * row. The structure is resolved lazily on the first getTarget or isTargetFromIndex call and
 * cached; depending on the table type and indexed column, it is either the value handed in or one
 * read from the index table. The other getters read fingerprint columns, molecular-descriptor data
 * or a chemical-term column from the same row. Each getter prepares its own statement through
 * JavaStoredProcSession and closes it there in a finally block.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.IndexTableColSuppport;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

public class IdxBasedTarget
{
	private static final JCartLogger logger = JCartLogger.getLogger(IdxBasedTarget.class);
    
    private JCartIndexDescriptor jccIdxDesc;
    private byte[] originalTarget;
    private String rid;
    private String rowidColName;
    /**
     * Identity-compared sentinel meaning "not computed yet"; once getRealTarget has assigned
     * target, even to null, it is not recomputed.
     */
    private byte[] target = JcCartContstants.UNINITIALIZED_BYTEARRAY;
    /**
     * Only meaningful after getRealTarget has run; it starts true and is cleared on the branches
     * noted there.
     */
    private boolean targetFromIndex = true;
    
    public IdxBasedTarget(JCartIndexDescriptor jccIdxDesc,
                          byte[] originalTarget,
                          String rid)
    {
        this.jccIdxDesc = jccIdxDesc;
        this.originalTarget = originalTarget;
        this.rid = rid;
        // JChem tables are keyed by the rowid pseudo-column and other index tables by a rid
        // column; every lookup below filters on this name.
        this.rowidColName = jccIdxDesc.isJChemTable() ? "rowid" : "rid";
    }
    
    public JCartIndexDescriptor getJccIdxDesc()
    {
        return(jccIdxDesc);
    }
    
    public byte[] getOriginalTarget()
    {
        return(originalTarget);
    }

    public String getRid()
    {
        return(rid);
    }
    
    public byte[] getTarget() throws Exception
    {
        if(target == JcCartContstants.UNINITIALIZED_BYTEARRAY)
        {
            target = getRealTarget();
        }
        return(target);
    }
    
    public boolean isTargetFromIndex() throws Exception
    {
        // targetFromIndex is only settled by the lazy structure lookup, so that lookup is forced
        // first.
        getTarget();
        if(logger.isDebugEnabled())
        {
            logger.debug("targetFromIndex=" + targetFromIndex);
        }
        return targetFromIndex;
    }
    
    private byte[] getRealTarget() throws Exception
    {
        int tableType = jccIdxDesc.getTableType();
        String internalStructColName =
            IndexTableColSuppport.getMiscColumnDefs(tableType)[0].colName; 
        boolean legacyJChem =
            jccIdxDesc.isJChemTable() && jccIdxDesc.getColName().equals(internalStructColName);
        
        
        if(logger.isDebugEnabled())
        {
            logger.debug("jccIdxDesc.getColName()=" + jccIdxDesc.getColName() + 
                         ", internalStructColName=" + internalStructColName);
        }
        
        if(legacyJChem) {
            // No value was passed, so the structure is read from cd_structure of the row; a null
            // there leaves the target null.
            if(this.originalTarget == null) {
                byte[] struc = getColByRowid("cd_structure");
                if(struc == null) {
                    this.target = null;
                }
                else {
                    this.targetFromIndex = false;
                    this.originalTarget = struc;
                    this.target = struc;
                }
            }
            else {
                // A single blank passed in counts as no structure.
                if(new String(this.originalTarget).equals(" ")) {
                    this.target = null;
                }
                else {
                    this.target = this.originalTarget;
                }
            }
        }
        else {
            // Non-legacy: a null input structure means there is no target at all.
            if(originalTarget == null) {
                target = null;
            }
            else if(rid != null) {
                byte[] internalStruct = getColByRowid(internalStructColName);
                if(internalStruct == null) {
                    // There is no stored internal structure, so the input value is used and marked
                    // as not coming from the index.
                    target = this.originalTarget;
                    targetFromIndex = false;
                }
                else {
                    // an empty or blank internal structure is not usable from the index table
                    if(internalStruct.length == 0 ||
                       JFunctions.isSpace(internalStruct)) {
                        target = null;
                        targetFromIndex = false;
                    }
                    else {
                        target = internalStruct;
                    }
                }
            }
        }
        return(target);
    }

    public byte[] getColByRowid(String colName) throws Exception
    {
        // Table type 4 returns null without querying, which getRealTarget handles like a missing
        // column value.
        if(jccIdxDesc.getTableType() == 4) {
            // no row lookup for table type 4
            return null;
        }
        
        // Column and table names are concatenated into the SQL; only the rowid is a bind
        // parameter.
        String sql = "SELECT " + colName +
                     " FROM " + jccIdxDesc.getIdxTableQName() +
                     " WHERE " + rowidColName + " = ?";
        if(logger.isDebugEnabled()) {
            logger.debug("getColByRowid: " + sql);
        }
        PreparedStatement ps = null;
        ResultSet rset = null;

        ps = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            byte[] str = JFunctions.readBytes(rset, 1);
            if(logger.isDebugEnabled()) {
                logger.debug("getColByRowid: returning=" + str);
            }
            return(str);
        }
        finally {
            JavaStoredProcSession.instance().close(rset, ps);
            rset = null;
            ps = null;
        }
    }
    
    public int[] getFingerprintsFromTable() throws Exception
    {
        int[] fpProps = getJccIdxDesc().getFingerPrintProps();
        // fpProps[0] is taken as the fingerprint length in bits, with 32 bits per int column: 512
        // gives 16 columns, cd_fp1 to cd_fp16, and any remainder is dropped by the integer
        // division.
        int[] fp_t = new int[fpProps[0]/32];
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("SELECT ");
        
        for(int i=0; i<fp_t.length; i++) {
            if(i>0) sbuf.append(",");
            sbuf.append("cd_fp"+(i+1));
        }
        
        sbuf.append(" FROM ");
        sbuf.append(getJccIdxDesc().getIdxTableQName());
        sbuf.append(" WHERE " + rowidColName + " = ?");

        ResultSet rset = null;
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
        try {
            ps.setString(1, rid);
            // The cast requires the Oracle JDBC driver's result set.
            rset = (OracleResultSet)ps.executeQuery();
            rset.next();

            for(int i=0; i<fp_t.length; i++) {
                fp_t[i]=rset.getInt(i+1);
            }
            return fp_t;
        }
        finally {
            JavaStoredProcSession.instance().close(rset, ps);
            rset = null;
            ps = null;
        }
    }
    
    public byte[] getMdFingerprintsFromTable(CxOptions cxOptions) throws Exception
    {
        // The descriptorName option chooses which descriptor table is joined.
        String molDescName = cxOptions.getStringValue(JcCartContstants.MDNAME_OPTNAME);
        String mdTableName = MdMetaDataSupport.getMdTableNameByMdName(
            getJccIdxDesc().getMdMetaData(), molDescName);
        String idxTblQName = getJccIdxDesc().getIdxTableQName();
        
        StringBuffer sqlBuffer = new StringBuffer("");
        // Joins the index row, found by rowid, to its descriptor row through CD_ID and reads
        // MD_DATA of the first match.
        sqlBuffer.append("SELECT ").append(mdTableName).append(".MD_DATA FROM ");
        sqlBuffer.append(idxTblQName).append(", ").append(mdTableName);
        sqlBuffer.append(" WHERE ").append(idxTblQName).append(".").append(rowidColName).append("=?");
        sqlBuffer.append(" AND ").append(idxTblQName).append(".CD_ID=");
        sqlBuffer.append(mdTableName).append(".CD_ID");
        
        ResultSet rs = null;
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            ps.setString(1, rid);
            rs = ps.executeQuery();
            if(rs.next()) {
                return JFunctions.readBytes(rs, 1);
            }
            else {
                // A row with no descriptor data is reported as an error, not returned as null.
                throw new RuntimeException("No match for " + sqlBuffer + " with " + rowidColName + " = " + rid);
            }
        }
        finally {
            JavaStoredProcSession.instance().close(rs, ps);
        }
    }

    public String getChemTermValue(String chemTermColumnName) throws Exception
    {
        String ctValue = null;

	String sql =
	    "SELECT " + 
	    chemTermColumnName + 
	    " FROM " +
	    getJccIdxDesc().getIdxTableQName() +
	    " WHERE " + rowidColName + " = ?";
	ResultSet rs = null;
	PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
	try {
	    pstmt.setString(1, this.rid);
	    rs = pstmt.executeQuery();
	    if(rs.next()) {
                // The value is produced by ColumnTypeHandler.getValue from result set position 1,
                // not read directly from rs.
                ctValue = ColumnTypeHandler.getValue(JavaStoredProcSession.instance(),
                                                     getJccIdxDesc().getIdxTableQName(),
                                                     getJccIdxDesc().getJcptName(),
                                                     getJccIdxDesc().isJChemTable(),
                                                     chemTermColumnName,
                                                     rs,
                                                     1
                                            );
	    }
	    else {
		// Exactly one row must match: none or several both raise IllegalArgumentException, which
		// handleTopLevelError numbers 105 if the exception reaches it.
		throw new IllegalArgumentException("No ROWID in " +
						   getJccIdxDesc().getIdxTableQName() + 
						   "." + rowidColName +
						   ": " +
						   this.rid);
	    }
	    if(rs.next()) {
		throw new IllegalArgumentException("Too many ROWIDs in " +
						   getJccIdxDesc().getIdxTableQName() + 
						   "." + rowidColName +
						   ": " +
						   this.rid);
	    }
	}
	finally
	{
	    // The close in finally also runs when either row check throws.
	    JavaStoredProcSession.instance().close(rs, pstmt);
	}

        return(ctValue);
    }
    
}
