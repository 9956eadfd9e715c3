package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Keeps the most recent 10000 updates as type and row ID pairs in a ring buffer. Index i of both
 * arrays describes one update.
 */
public class UpdateLogCache {
	/**
	 * Size of the update log cache.
	 */
	private static final int UPDATE_LOG_CACHE_SIZE = 10000;
	public static final String LOG_TEXT_UPDATE = "Update:";
	public static final String LOG_TEXT_UPDATES = "Updates";
	public static final String LOG_TEXT_DELETE = "Deleted:";
	public static final String LOG_TEXT_DELETES = "Deletes";
	public static final String LOG_TEXT_INSERT = "Insert:";
	public static final String LOG_TEXT_INSERTS = "Inserts";
	public static final byte CACHE_TYPE_UPDATE = 0;
	public static final byte CACHE_TYPE_UPDATES = 1;
	public static final byte CACHE_TYPE_DELETE = 2;
	public static final byte CACHE_TYPE_DELETES = 3;
	public static final byte CACHE_TYPE_INSERT = 4;
	public static final byte CACHE_TYPE_INSERTS = 5;

	private byte[] updateTypeCache = new byte[UPDATE_LOG_CACHE_SIZE];
	private int[] updateIDCache = new int[UPDATE_LOG_CACHE_SIZE];
	private int cacheIndex = 0;
	private int cachedUpdates = 0;

	public void storeUpdate(byte type, int id){
		updateTypeCache[cacheIndex] = type;
		updateIDCache[cacheIndex] = id;
		// The index wraps to 0 after 9999, so once the buffer is full the oldest entry is
		// overwritten. cachedUpdates stops growing at 10000.
		cacheIndex = (cacheIndex + 1) % UPDATE_LOG_CACHE_SIZE;
		if(cachedUpdates < UPDATE_LOG_CACHE_SIZE){
			++cachedUpdates;
		}
	}

	/**
	 * The statement must take the info text as parameter 1 and the cache ID as parameter 2.
	 */
	public void logsForNewCaches(ArrayList caches, PreparedStatement pstmt)
	throws SQLException{
		for(int i = 0; i < cachedUpdates; i++){
			// Oldest first: once the buffer has wrapped, the oldest entry is at cacheIndex.
			int ix = (cacheIndex - cachedUpdates + i + UPDATE_LOG_CACHE_SIZE) % UPDATE_LOG_CACHE_SIZE;
			// supportDelete is false here, so delete entries give null and are not written.
			String updateInfo = createLogInfo(updateTypeCache[ix], updateIDCache[ix], false);
			if(updateInfo == null){
				continue;
			}
			pstmt.setString(1, updateInfo);
			// Each cached update is written once per cache, so 3 updates and 2 caches cause 6
			// executions.
			for(int j = 0; j < caches.size(); j++){
				pstmt.setString(2, (String) caches.get(j));
				pstmt.execute();
			}
		}
	}

	/**
	 * Creates an information text for the update info table.
	 * @param updateCode an update code describing the update type.
	 * @param cdID ID of the table's row which was modified.
	 * @param supportDelete <code>true</code> if delete operations are
	 * supported.
	 * @return a string to describe an update. Null if this update type is
	 * not supported.
	 */
	public static String createLogInfo(byte updateCode, int cdID,
			boolean supportDelete){
		String ret = null;
		// Single-row codes append the row ID, so (CACHE_TYPE_INSERT, 42) gives "Insert:42". Plural
		// codes give fixed text without an ID. Unknown codes return null.
		switch(updateCode){
		case CACHE_TYPE_UPDATE:
			ret = new StringBuffer().append(LOG_TEXT_UPDATE)
				.append(cdID).toString();
			break;
		case CACHE_TYPE_UPDATES:
			ret = LOG_TEXT_UPDATES;
			break;
		case CACHE_TYPE_DELETE:
			if(supportDelete){
				ret = new StringBuffer().append(LOG_TEXT_DELETE)
					.append(cdID).toString();
			}
			break;
		case CACHE_TYPE_DELETES:
			if(supportDelete){
				ret = LOG_TEXT_DELETES;
			}
			break;
		case CACHE_TYPE_INSERT:
			ret = new StringBuffer().append(LOG_TEXT_INSERT).append(cdID)
				.toString();
			break;
		case CACHE_TYPE_INSERTS:
			ret = LOG_TEXT_INSERTS;
			break;
		}
		return ret;
	}
}
