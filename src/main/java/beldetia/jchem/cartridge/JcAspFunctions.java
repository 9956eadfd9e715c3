/*
 * Rewrites BLOB content held in a temporary table whose name is checked with dbms_assert before it
 * is concatenated into SQL. encode decodes a BLOB as US-ASCII and re-encodes it with a chosen
 * charset. It then takes a new id from a sequence, inserts an empty_blob row under that id, writes
 * the bytes and returns the id. recode reads the row for an id, keeps only the bytes at even
 * positions, empties the BLOB and writes the shorter data back. All statements are prepared and
 * closed through the JavaStoredProcSession instance.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class JcAspFunctions {	
	public static void recode(DbSession dbSession, String tmpBlobTblName, long blobId  ) throws Exception {
		trace("JcAspFunctions.recode BEGIN");

		// Passing the name through dbms_assert means an invalid SQL name fails here rather than
		// reaching the concatenated statements.
		tmpBlobTblName = qualifiedSqlName(tmpBlobTblName);
		PreparedStatement psSelectBlob = JavaStoredProcSession.instance().prepareStatement(
			"SELECT blob_loc FROM " + tmpBlobTblName + " WHERE id = ?"
		);
		
		ResultSet rs = null;
		try {
			psSelectBlob.setLong(1, blobId);
			rs = psSelectBlob.executeQuery(); rs.next();
			byte[] bytes = JFunctions.readBytes(rs, 1);
			// keep every second byte only
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Only even indices are kept, so for bytes [a,b,c,d,e] the result is [a,c,e]; n bytes
			// become (n+1)/2.
			int ix = 0;
			while (ix < bytes.length) {
				bout.write(bytes[ix]);
				ix += 2;
			}
			bytes = bout.toByteArray();
			
			close(rs, psSelectBlob); rs = null;
			
			// make blob empty
			{
				// The stream below writes from the start without truncating, so emptying first
				// stops the shorter recoded data from leaving the old tail behind.
				PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(
					"UPDATE " + tmpBlobTblName + " SET blob_loc = empty_blob() WHERE id = ?"
				);
				
				try {
					ps.setLong(1, blobId);
					ps.execute();
				}finally {
					JavaStoredProcSession.instance().close(null, ps); 
				}
			}
			
			// write the recoded bytes back
			rs = psSelectBlob.executeQuery(); rs.next();
			{
				// The row is selected again to obtain the locator of the now-empty BLOB; the
				// nested finally blocks close the stream before the BLOB.
				BLOB oraBlob = (BLOB)rs.getBlob(1);
				oraBlob.open(BLOB.MODE_READWRITE);
				
				try{
					OutputStream outstream = oraBlob.getBinaryOutputStream();
					try{
						oraBlob.getBufferSize();
						if(bytes != null){
							outstream.write(bytes);							
						}
					} finally {
						outstream.close();
					}
				} finally {
					oraBlob.close();
				}
			}
		} finally {
			close(rs, psSelectBlob); 
		}
	}
	
	public static long encode(BLOB blob, String encoding, String tmpBlobTblName, String tmpBlobSeqName)
		throws Exception 
	{
		byte[] bytes;
		{
			// The whole BLOB is read into one array starting at position 1, the first byte in BLOB
			// positions.
			bytes = blob.getBytes(1L, (int)blob.length());
			trace("length of \"raw\" bytes: " + bytes.length);
			// Bytes are read as US-ASCII and then re-encoded; a null encoding uses the platform
			// default. For example, "AB" is 2 bytes and becomes 4 with UTF-16LE, and the trace
			// lines show such length changes.
			String str = new String(bytes, "US-ASCII");						
			trace("length of US-ASCII decoded string: " + str.length());
			if (encoding == null) {
				bytes = str.getBytes();
			} else {
				bytes = str.getBytes(encoding);
			}
			trace("length of " + encoding + " encoded bytes: " + bytes.length);			
		}
			
		tmpBlobTblName = qualifiedSqlName(tmpBlobTblName);
		tmpBlobSeqName = qualifiedSqlName(tmpBlobSeqName);

		// create Blob location
		long blob_id = -1;
		PreparedStatement ps;
		ResultSet rs = null;
		{
			// The sequence's nextval provides the id that keys the new row and that is returned to
			// the caller.
			ps = JavaStoredProcSession.instance().prepareStatement(
					"SELECT " + tmpBlobSeqName + ".nextval FROM dual"
			);
			try {
				rs = ps.executeQuery(); rs.next();
				blob_id = rs.getLong(1);
			}finally {
				JavaStoredProcSession.instance().close(rs, ps); 
			}
		}

		rs = null;
		ps = null;
		// create BLOB
		{
			// VALUES has no column list, so the table's columns must be ordered as id, then BLOB.
			ps = JavaStoredProcSession.instance().prepareStatement(
				"INSERT INTO " + tmpBlobTblName + " VALUES(?, empty_blob())"
			);

			try {
				ps.setLong(1, blob_id);
				ps.execute();
			}finally {
				JavaStoredProcSession.instance().close(null, ps); // will release statement used
			}
		}

		ps = null;
		// get BLOB for update
		PreparedStatement psSelectBlob = JavaStoredProcSession.instance().prepareStatement(
			"SELECT blob_loc FROM " + tmpBlobTblName + " WHERE id = ?"
		);
		{
			try { 
				psSelectBlob.setLong(1, blob_id);
				rs = psSelectBlob.executeQuery(); rs.next();
				BLOB oraBlob = (BLOB)rs.getBlob(1);
				oraBlob.open(BLOB.MODE_READWRITE);
				
				try{
					OutputStream outstream = oraBlob.getBinaryOutputStream();
					try{
						oraBlob.getBufferSize();
						if(bytes != null) {
							outstream.write(bytes);
						}
					} finally {
						outstream.close();
					}
				} finally {
					oraBlob.close();
				}
			} finally {
				close(rs, psSelectBlob); 
			}
		}
		
		return blob_id;
	}
	
	public static void close(ResultSet rs, PreparedStatement ps) throws Exception {
		JavaStoredProcSession.instance().close(rs, ps);
	}

	/**
	 * Asks the database to validate the name; dbms_assert raises an error for a name that is not a
	 * valid qualified SQL name and otherwise returns it.
	 */
	private static String qualifiedSqlName(String name) throws Exception {
		PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(
			"SELECT sys.dbms_assert.qualified_sql_name(?) FROM dual"
		);
		ResultSet rs = null;
		try {
			ps.setString(1, name);
			rs = ps.executeQuery(); rs.next();
			return rs.getString(1);
		} finally {
			close(rs, ps);
		}
	}

	public static void trace(String msg) throws SQLException {
		JFunctions.trace(msg);
	}
}
