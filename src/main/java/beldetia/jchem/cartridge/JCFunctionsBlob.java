/*
 * Adapts large-object arguments for the cartridge's SQL-callable Java functions. Each public entry
 * point reads its BLOB inputs into Strings (or raw bytes) with blobToString or blobToByteArray,
 * delegates to JFunctions, JCartDml, JcSimilarity or HTMLTools, and turns String results back into
 * temporary BLOBs through stringToTmpBlob. Object-array results are wrapped as SQL collections
 * whose type name is qualified by the cartridge owner schema from JavaStoredProcSession.
 * Lower-level helpers write bytes into a BLOB column of a row locked FOR UPDATE and compare two
 * BLOBs by content. The class keeps no state of its own, so calls can come in any order.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.util.HTMLTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;

import sqlj.runtime.RuntimeContext;

/**
 * JCartridge functions for Oracle BLOB arguments.
 * Since we use JDBC for communication with the database,
 * SQL functions employ automatic conversions between SQL and Java types.
 * Since Oracle doesn't automatically perform this conversion for
 * large objects (CLOB,BLOB) this class calls the "normal"JCartridge functions
 * (defined in JFunctions class) by converting the large objects to/from String before/after the call.
 */
public class JCFunctionsBlob {
    /**
     * Blocks instantiation; every member is static.
     */
    private JCFunctionsBlob() {
    }

    /**
     * Overload for a String target and a BLOB query: only the query is read into a String, and the
     * result array is handed on as given.
     */
    public static String
    execFunction(String sqlOperator, String target, BLOB query,
                 String options, String rid,
                 String idxSchema, String idxName, String idxPartition,
                 String tblSchema, String tblName, String colName, String[] result)
        throws Exception {
        
        return JFunctions.execFunction(sqlOperator,target,blobToString(query),
                                       options,rid,idxSchema,idxName,idxPartition,tblSchema,tblName,colName,result);
	
    }
    
    /**
     * Mirror of the previous overload, with the target as the BLOB and the query as a String.
     */
    public static String
    execFunction(String sqlOperator, BLOB target, String query,
                 String options, String rid,
                 String idxSchema, String idxName, String idxPartition,
                 String tblSchema, String tblName, String colName, String[] result)
        throws Exception {
        
        return JFunctions.execFunction(sqlOperator,blobToString(target),query,options,
                                       rid,idxSchema,idxName,idxPartition,tblSchema,tblName,colName,result);
    }
    
    /**
     * Overload in which both operands are BLOBs and both are read into Strings before delegating.
     */
    public static String
    execFunction(String sqlOperator, BLOB target, BLOB query,
                 String options, String rid,
                 String idxSchema, String idxName, String idxPartition,
                 String tblSchema, String tblName, String colName, String[] result)
        throws Exception {
        
        return JFunctions.execFunction(sqlOperator,blobToString(target),blobToString(query),options,
                                       rid,idxSchema,idxName,idxPartition,tblSchema,tblName,colName,result);
    }
    
    /**
     * Runs the same function as the String overloads but returns the function's text output as a
     * BLOB in result[0], so result must have at least one slot.
     */
    public static String
    execFunctionB(String sqlOperator, BLOB target, BLOB query, String options,
                 String rid,
                 String idxSchema, String idxName, String idxPartition,
                 String tblSchema, String tblName, String colName, BLOB[] result)
        throws Exception {
        String[] stringResult=new String[1];
        String retval=JFunctions.execFunction(sqlOperator,blobToString(target),blobToString(query),options,
                                              rid,idxSchema,idxName,idxPartition,tblSchema,tblName,colName,stringResult);
        // result[0] is set only when the delegate returns null; any non-null return leaves result
        // untouched. A null stringResult[0] yields a null BLOB, because stringToTmpBlob returns
        // null for null input.
        if(retval ==null) {
            result[0]=stringToTmpBlob(stringResult[0],null);
        }
        return retval;
    }

    public static ARRAY 
    evaluateArr(BLOB target,String options,String rid,String idxSchema,String idxName,
               String idxPartition,String tblSchema,String tblName) 
        throws Exception {
        // The delegate's return value is cast to Object[], so any other return type throws
        // ClassCastException here.
        Object[] obj=(Object[])JFunctions.evaluateToAny("t_evaluate",blobToString(target),options,rid,idxSchema,idxName,idxPartition,tblSchema,tblName,oracle.jdbc.OracleTypes.BLOB);
        String owner=JavaStoredProcSession.instance().getCartOwnerSchema();
        // Wraps the objects in the owner's collection type; an owner named X gives the type name
        // X.BLOB_ARRAY.
        return JFunctions.convertToARRAY(obj,owner+".BLOB_ARRAY");
    }

    public static ARRAY 
    hitColorAndAlignOptions(String tblSchema,String tblName,String colName,
                            BLOB query,String rowids,String options,  String hitColorAlignOptions) 
        throws Exception {
        // Only the query BLOB is converted; the row ids and both option strings pass through as
        // text, and the result is wrapped like evaluateArr's.
        Object[] obs=JFunctions.hitColorAlignObjecArr(tblSchema,tblName,colName,blobToString(query),rowids,
                                                      options,hitColorAlignOptions,oracle.jdbc.OracleTypes.BLOB);
        String owner=JavaStoredProcSession.instance().getCartOwnerSchema();
        return JFunctions.convertToARRAY(obs,owner+".BLOB_ARRAY");
    }
	
    public static String
    calcValue(BLOB query, String rid,String params,
              String property, String idxSchema, String idxName,
              String idxPartition, String tblSchema,
              String tblName) throws Exception {
        
        // The query structure is read into text; the computed value comes back as a String rather
        // than a BLOB.
        return JFunctions.calcValue(blobToString(query),rid,params,property,idxSchema,idxName,
                                    idxPartition,tblSchema,tblName);
    }
    
    public static String
    indexScan(String idxSchema,String idxName, String idxPartition,
              String tblSchema, String tblName, String colName,
              String optype, String optypeFlavor, 
              String predInfo, BLOB query, 
              String options,long scannum) throws Exception {
        
        // Index scan for a BLOB query; scannum and the other index and table coordinates are
        // forwarded unchanged.
        return JFunctions.indexScan(idxSchema,idxName,idxPartition,tblSchema,
                                    tblName,colName,optype,optypeFlavor,predInfo,
                                    blobToString(query),options,scannum);
    }

    public static int
    getHitCount(String idxSchema,String idxName, String idxPartition, String tblSchema,
                String tblName, String colName, String jpName, String optype,
                String optypeFlavor, String predInfo, BLOB query,String options) throws Exception{
        
        // Counts hits for a BLOB query; only the query is converted before delegating.
        return JFunctions.getHitCount(idxSchema,idxName,idxPartition,tblSchema,tblName,colName,jpName,
                                      optype,optypeFlavor,predInfo,blobToString(query),options);
        
    }


    public static String
    getSimilarity(BLOB query, String searchType, String op_str, String searchOptions,
                  String idxSchema, String idxName, String idxPartition, String tblSchema,
                  String tblName, String colName, long scannum) throws Exception {
        
        // Similarity goes to JcSimilarity rather than JFunctions, with the query read into a
        // String first.
        return JcSimilarity.getSimilarity(blobToString(query), searchType, op_str, searchOptions,
                                          idxSchema, idxName, idxPartition, tblSchema, 
                                          tblName, colName, scannum);
    }
    

    public static void insertMolIntoIndexTable(BLOB str,String idxSchema,
                                               String idxName, String idxPartition, String tblSchema,
                                               String tblName, String colName, String rid) throws Exception{

        // When isJChemTable reports true, the method returns before any index descriptor is loaded
        // or the index table is touched.
        if(JFunctions.isJChemTable(idxSchema,idxName,idxPartition,tblSchema,tblName,false))
            return;
	
        // The descriptor is looked up on each call from the current session and the index and
        // table coordinates.
        JCartIndexDescriptor idesc=
            JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                                     idxSchema,idxName,idxPartition, tblSchema, 
                                     tblName, colName);

        JCartDml.insertMolIntoIndexTable(blobToString(str),idesc,rid);

    }


    public static void
    updateMolIndexTable(BLOB oldValue, BLOB newValue, String idxSchema, 
                        String idxName, String idxPartition, String tblSchema,
                        String tblName, String colName, 
                        String rid) throws Exception{

        if(JFunctions.isJChemTable(idxSchema,idxName,idxPartition,tblSchema,
                                   tblName,false))
            return;	
        // Both values are read in full before the comparison, so a large BLOB costs a complete
        // read even when unchanged.
        String o=blobToString(oldValue);
        String n=blobToString(newValue);
        // Skips the update when both sides are null or hold equal text; a change from null to a
        // value, or the reverse, goes on to the update.
        if(o==null && n==null) {
            return;
        } else if(o != null && n != null) {
            if(o.equals(n))
                return;
        } 
        JCartIndexDescriptor idesc=
            JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                                     idxSchema, idxName, idxPartition, 
                                     tblSchema, tblName, colName);
	
        // Only the new value is passed on, and it may be null when the column was cleared.
        JCartDml.updateMolIndexTable(n,idesc,rid);
        return;
    }


    public static ARRAY
    insertMol(BLOB str, String tblName, String JCPName, 
              String dupChk, String hod,
              String options ) throws Exception {
        // Returns JCartDml's ARRAY unchanged; only the structure is converted.
        return JCartDml.insertMol(blobToString(str),tblName,JCPName,
                                  dupChk,hod, options);	
    }

    public static int 
    updateMol(BLOB newStr, String tblName, int id, 
              String JCPName, String options) 
        throws Exception{	
        // The row is addressed by its integer id; the returned int comes straight from JCartDml.
        return JCartDml.updateMol(blobToString(newStr),tblName, id,JCPName,options);	
    }
    
    public static BLOB 
    calcMolProp(BLOB query,String type,String rid,String idxSchema,
                String idxName,String idxPartition,String tblSchema,String tblName) throws Exception {
        // A null property string gives a null BLOB, since stringToTmpBlob allocates nothing for
        // null.
        String prop=JFunctions.calcMolProp(blobToString(query),type,rid,idxSchema,idxName,
                                           idxPartition,tblSchema,tblName);
        return stringToTmpBlob(prop,null);
    }
    
    
    public static BLOB 
    calcMolPropFromRowid(String rid,String type,String idxSchema,String idxName,
                         String idxPartition,String tblSchema,String tblName)
        throws Exception {
        // Takes no structure argument; the property is computed from the row id alone, then stored
        // in a new temporary BLOB.
        String prop=JFunctions.calcMolPropFromRowid(rid,type,idxSchema,idxName,
                                                    idxPartition,tblSchema,tblName);
        return stringToTmpBlob(prop,null);
    }
    
    public static String
    getMolweight(BLOB query, String rid,
                 String idxSchema, String idxName,
                 String idxPartition, String tblSchema, String tblName) throws Exception {
        
        // Same path as calcMolProp with the fixed property name "molweight", but the text is
        // returned without wrapping it in a BLOB.
        return JFunctions.calcMolProp(blobToString(query), "molweight", rid, idxSchema, idxName,
                                      idxPartition,tblSchema,tblName);
    }


    public static String
    getMolformula(BLOB query, String rid,
                 String idxSchema, String idxName,
                 String idxPartition, String tblSchema, String tblName) throws Exception {
        
        // Same as getMolweight, with the property name "molformula".
        return JFunctions.calcMolProp(blobToString(query), "molformula", rid, idxSchema, idxName,
				      idxPartition,tblSchema,tblName);
    }


    public static String
    getMolsByField(String type,String idxSchema,String idxName,String idxPartition,String tblSchema,
                   String tblName,BLOB param, int jcpid ) throws Exception{
        // A null param BLOB becomes a null String before the lookup.
        String p=blobToString(param);
        return JFunctions.getMolsByField(type,idxSchema,idxName,idxPartition,tblSchema,
                                         tblName,p,jcpid);
    }
    
    public static BLOB
    molconvertb(BLOB query, String inputFormat, String outputFormat,
                String rid, 
                String idxSchema, String idxName, String idxPartition, String tblSchema, 
                String tblName,BLOB tmpBlob) throws Exception {

        
        // Uses the SQLJ runtime's default connection, whereas stringToTmpBlob takes its connection
        // from JavaStoredProcSession.
        Connection conn=RuntimeContext.getRuntime().getDefaultConnection();
        // A supplied tmpBlob is reused and written from the start of its output stream; otherwise
        // a non-cached temporary is created.
        if(tmpBlob==null)
            tmpBlob=BLOB.createTemporary(conn,false,1);
        // The stream is opened before conversion, so the finally block closes it even when the
        // conversion throws.
        OutputStream os=tmpBlob.getBinaryOutputStream();
        try {
            // Works on raw bytes in both directions, so this path avoids the String round trip and
            // its default-charset decoding.
            byte[] bytes=JFunctions.molconvertToBytes(blobToByteArray(query),inputFormat,outputFormat);
            os.write(bytes);
            return tmpBlob;
        } finally {
            os.close();
        }
        
    }
    

    public static BLOB
    react(BLOB reaction,BLOB reactant1,BLOB reactant2,BLOB reactant3,BLOB reactant4,String options,BLOB tempBlob,String  oldJcReact) throws Exception{
        String[] products=JFunctions.react(blobToString(reaction), blobToString(reactant1), blobToString(reactant2),
            blobToString(reactant3), blobToString(reactant4), options,oldJcReact, false);
	// A null or empty product list returns a null BLOB; otherwise only the first product is
	// written and any further products are dropped.
	if(products==null || products.length==0) 
	    return null;
        return stringToTmpBlob(products[0],tempBlob);
	
    }

    public static ARRAY
    reactArr(BLOB reaction,BLOB reactant1,BLOB reactant2,BLOB reactant3,BLOB reactant4,String options,BLOB tempBlob) throws Exception{
        // Unlike react, the delegate is called with the flag string "f" and true, and it returns
        // objects that are wrapped into the owner's BLOB_PRODUCT_ARRAY collection.
        Object[] objs=JFunctions.reactObjArr(blobToString(reaction), blobToString(reactant1), 
            blobToString(reactant2),blobToString(reactant3), blobToString(reactant4), options, "f",true);
        String owner=JavaStoredProcSession.instance().getCartOwnerSchema();
        return JFunctions.convertToARRAY(objs,owner+".BLOB_PRODUCT_ARRAY");

    }

    public static BLOB 
    standardize(BLOB structure,String param,BLOB tempBlob) throws Exception {
        String molstr=blobToString(structure);

        // The standardized text is written into tempBlob when one is given, or into a new
        // temporary BLOB otherwise.
        String result=JFunctions.standardize(molstr,param);
        return stringToTmpBlob(result,tempBlob);
    }

    public static BLOB
    sendUserFunc(String name,String delim,BLOB params) throws Exception {
        // Passes params through as text and returns the function's String output as a new
        // temporary BLOB, or null when that output is null.
        return stringToTmpBlob(JFunctions.sendUserFunc(name,delim,blobToString(params)),null);
    } 

    public static BLOB
    convertForJavaScript(BLOB blob) throws Exception {
        // Passing null for the temporary BLOB makes stringToTmpBlob allocate a new one.
        return convertForJavaScript(blob,null);
    }

    public static BLOB
    convertForJavaScript(BLOB blob,BLOB tempBlob) throws Exception {
        String converted=HTMLTools.convertForJavaScript(blobToString(blob));
        return stringToTmpBlob(converted,tempBlob);
    }

    public static String
    convertForJavaScriptToStr(BLOB blob) throws Exception {
        // Variant that returns the converted text directly, allocating no BLOB.
        return HTMLTools.convertForJavaScript(blobToString(blob));
    }

    /**
     * Reads the whole BLOB in chunks of getBufferSize bytes and decodes it with the platform
     * default charset. A null BLOB gives null, and an empty one gives an empty String.
     */
    public static String blobToString(BLOB blob) throws Exception {
        if(blob==null) return null;
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        int len=blob.getBufferSize();
        byte[] bytes=new byte[len];
        InputStream instream=blob.getBinaryStream();
        try {
            // read returns -1 only at end of stream, so short reads are appended and the loop
            // continues.
            for(int readcount=instream.read(bytes);
                readcount != -1;
                readcount=instream.read(bytes)) {
                bout.write(bytes,0,readcount);
            }
            return new String(bout.toByteArray());
        } finally {
            instream.close();
        }
	
    }
    
    /**
     * Same chunked read as blobToString, but the bytes are returned without decoding.
     */
    public static byte[] blobToByteArray(BLOB blob) throws Exception {
        if(blob==null) return null;
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        int len=blob.getBufferSize();
        byte[] bytes=new byte[len];
        InputStream instream=blob.getBinaryStream();
        try {
            for(int readcount=instream.read(bytes);
                readcount != -1;
                readcount=instream.read(bytes)) {
                bout.write(bytes,0,readcount);
            }
            return bout.toByteArray();
        } finally {
            instream.close();
        }
    }
    
    /**
     * Encodes with the platform default charset, matching blobToString. A null string returns null
     * without allocating anything. A supplied tempBlob is overwritten from the start; otherwise a
     * cached temporary BLOB is created on the session's connection and can later be released with
     * freeTemporary.
     */
    public static BLOB stringToTmpBlob(String string,BLOB tempBlob) throws Exception {
        if(string==null)
            return null;
        
        if(tempBlob==null) {
            Connection conn=JavaStoredProcSession.instance().getConnection();        
            tempBlob=BLOB.createTemporary(conn,true,1);
        }
        OutputStream os=tempBlob.getBinaryOutputStream();
        try {
            os.write(string.getBytes());
            return tempBlob;
        } finally {
            os.close();
        }
        
    }
    
    public static int
    equals(BLOB b1,BLOB b2) throws Exception{
        // Results are ints, 1 for equal and 0 for unequal. If either argument is null the result
        // is 0, so two nulls also count as unequal.
        if(b1==null || b2==null) return 0;
        // When the two objects are equal by BLOB.equals, 1 is returned without reading either
        // stream.
        if(b1.equals(b2)) 
            return 1;
        InputStream stream1=b1.getBinaryStream();
        try {
            InputStream  stream2=b2.getBinaryStream();
            try {
                // Both buffers use the larger buffer size so that matching chunks cover the same
                // byte positions. For example, with len 8 and contents of 10 and 12 bytes, the
                // first chunks read 8 and 8 and are compared, and the second read 2 and 4, which
                // returns 0.
                int len=Math.max(b1.getBufferSize(),b2.getBufferSize());
                byte[] bytes1=new byte[len];
                byte[] bytes2=new byte[len];
                // compares both streams chunk by chunk until one differs or both end
                for(int readcount1=stream1.readNBytes(bytes1,0,len);
                    1==1;
                    readcount1=stream1.readNBytes(bytes1,0,len)) {
                    int readcount2=stream2.readNBytes(bytes2,0,len);
                    // Each chunk is filled unless its stream ends, so a differing chunk length
                    // means a differing content length and counts as unequal.
                    if(readcount1 != readcount2)
                        return 0;
                    else if(readcount1 == 0) {
                        // readNBytes returns 0 at end of stream, so equal zero counts mean both
                        // contents ended together after every earlier chunk matched.
                        return 1;
                    }else if(!compare(bytes1,bytes2,readcount1)) {
                        return 0;
                    }
                }
            } finally {
                stream2.close();
            }
        } finally {
            stream1.close();
        }
    }

    public static 
    void loadBlobContent(String tableName,String columnName,
                         byte[] structure,String rid) throws Exception{
        // Selecting FOR UPDATE locks the row so the returned BLOB locator can be written in the
        // current transaction. The names are placed in the statement text, while rid is bound as a
        // parameter.
        String q="select "+columnName+" from "+
            tableName+" where rid = ? for update";
        PreparedStatement ps=
            JavaStoredProcSession.instance().prepareStatement(q);
        try{
            ps.setString(1,rid);
            ResultSet res1=ps.executeQuery();
            res1.next();
            writeStructureToBlob(res1,structure);
        }
        finally{
            // The statement is released through the session helper whether or not the write
            // succeeded; no result set is handed to it.
            JavaStoredProcSession.instance().close(null,ps);
        }
    }

	
    public static boolean loadBlobContent(String tableName, String columnName,
                                          byte[] newStruct, int id) throws Exception {
        StringBuffer q=new StringBuffer("SELECT "+columnName+" FROM ");
        q.append(tableName);
        // The row is chosen by its cd_id column and locked for update before the write.
        q.append(" WHERE cd_id = ? FOR UPDATE");
        PreparedStatement ps=
            JavaStoredProcSession.instance().prepareStatement(q.toString());
        try{
            ps.setInt(1,id);
            ResultSet res1=ps.executeQuery();
            // When no row has this cd_id, the miss is traced and false is returned without writing
            // anything.
            if(res1.next()) {
                writeStructureToBlob(res1,newStruct);
            } else {
                JFunctions.trace("No such cd_id: "+id);
                return false;
            }
            return true;
        }finally {
            JavaStoredProcSession.instance().close(null,ps);
        }
    }
	
    protected static void writeStructureToBlob(ResultSet rs,byte[] structure)
        throws Exception {
        // Reads column 1 of the current row and casts it to the Oracle BLOB class, so the selected
        // column must be a BLOB.
        BLOB oracleblob=(BLOB)rs.getBlob(1);
        OutputStream outstream=oracleblob.getBinaryOutputStream();
        try {
            // The bytes go to the locator's output stream, which is closed in the finally block
            // even if the write fails.
            outstream.write(structure);
        } finally {
            outstream.close();
        }
    }

    /**
     * Compares only the first length bytes, so length must not exceed either array's size. For
     * example, with length 3, {1,2,3,9} and {1,2,3,7} compare as true.
     */
    public static boolean compare(byte[] b1,byte[] b2,int length) {
        for(int ix=0;ix<length;ix++)
            if(b1[ix] != b2[ix])
                return false;
        return true;
    }
    
    public static void freeTemporary(BLOB blob) throws Exception {
        // Releases a temporary BLOB, such as one created by stringToTmpBlob or molconvertb.
        BLOB.freeTemporary(blob);
    }

    public static void trace(String msg) throws SQLException {
        // Sends the message to JFunctions' trace output.
        JFunctions.trace(msg);
    }

}
