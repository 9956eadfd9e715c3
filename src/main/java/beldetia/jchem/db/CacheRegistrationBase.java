package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Keeps the connection and the property table name, and derives from them the name of the table
 * holding cache registrations.
 */
public class CacheRegistrationBase {
	/**
	 * SQL filed name of the cache id in the table containing all the
	 * cache registrations data.
	 */
    public static final String CACHE_ID_FIELD_NAME = "cache_id";
    /**
     * SQL field name of the time when a cache was created in the table having
     * all the cache registrations.
     */
    public static final String CACHE_TIME_FIELD_NAME = "registration_time";
    /**
     * SQL filed name of the protected field in the table having all
     * the cache registration data.
     */
    public static final String CACHE_PROTECTED_FIELD_NAME = "is_protected";

    /**
     * Length of the cache ID in the chemical properties table.
     */
    public static final int CACHE_ID_LENGTH = 32;

    /**
     * SQL filed of the field in the table of components of a cache
     * containing update IDs.
     */
    public static final String CACHE_UPDATE_ID_FIELD_NAME = "update_id";
    public static final String CACHE_UPDATE_INFO_FIELD_NAME = "update_info";

    /**
     * Name of the property which contains the name of the table which
     * contains information about caches.
     */
    public static final String PROP_CACHE_REGISTRATION_TABLE_NAME =
        "cache.registration_table";

    /**
     * Name of the property which contains the validity time of the caches.
     */
    public static final String PROP_CACHE_VALIDITY_TIMESTAMP =
        "cache.validity_timestamp";

    protected Connection con;
    protected String propertyTable;
    protected String cacheTable;

    public CacheRegistrationBase(Connection con, String propertyTable)
    throws SQLException{
    	this.con = con;
    	this.propertyTable = propertyTable;
    	// The registration table is named after the property table plus "_CR", so "PROPS" gives
    	// "PROPS_CR".
    	cacheTable = new StringBuffer().append(propertyTable).append("_CR").toString();
    }
    
    /**
     * Retrieves all the information known about the caches from the cache
     * registration table.
     * 
     * @return an array with information about the registered caches. If there
     * are no caches in the table then a 0-length array is returned.
     * @throws SQLException if anything happens with the database while trying to
     * find some caches.
     */
    public CacheRegistrationInfo[] getCacheRegistrationInfos()
    throws SQLException{
		Statement stmt = con.createStatement();
		String sqlCaches = new StringBuffer().append("SELECT ")
			.append(CACHE_ID_FIELD_NAME).append(", ")
			.append(CACHE_PROTECTED_FIELD_NAME).append(", ")
			.append(CACHE_TIME_FIELD_NAME).append(" FROM ").append(cacheTable)
			.toString();
		ResultSet rs = null;
		ArrayList ret;
		try{
		    rs = stmt.executeQuery(sqlCaches);
		    //we get the registrations of the caches from that table.
		    ret = new ArrayList();
		    // Column positions follow the SELECT list: 1 is the cache ID, 2 is the protected flag
		    // read as an int, where any nonzero value means protected, and 3 is the registration
		    // time read as a string.
		    while(rs.next()){
		    	ret.add(new CacheRegistrationInfo(
		    			rs.getString(1),
		    			rs.getInt(2) != 0,
		    			rs.getString(3)));
		    }
		} catch (SQLException e) {
		    // rs stays null only when executeQuery failed; its error is kept as the cause.
		    if(rs != null){
			throw e;
		    }
		    throw new SQLException("Could not retrieve information" +
				" from cache registration table.", e);
		} finally {
		    if(rs != null){
			rs.close();
		    }
		    stmt.close();
		}
		// An empty registration table yields a zero-length array, never null.
		CacheRegistrationInfo[] cri = new CacheRegistrationInfo[ret.size()];
		ret.toArray(cri);
		return cri;
    }
}
