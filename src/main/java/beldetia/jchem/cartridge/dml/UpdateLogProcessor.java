package beldetia.jchem.cartridge.dml;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.UpdateLogCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <code>UpdateLogProcessor</code> saves the update information to
 * the log table.
 */
public class UpdateLogProcessor {
    /**
     * These maps are shared by all instances and keyed by table name. This class never removes
     * entries, so they last as long as the class.
     */
    private static final HashMap cacheRegistrationCachesByJcpt = new HashMap(); // <JCPT table name (String), CacheRegistrationCache>
    private static final HashMap updateLogBuffersByLogTableName = new HashMap(); // <update log table name (String), UpdateLogBuffer>

    private static final JCartLogger logger = JCartLogger.getLogger(UpdateLogProcessor.class);

    public static final int BUFFER_SIZE = 10000;

    public UpdateLogProcessor() {
    }

    /**
     * Logs updates to the update log table.
     * @param connection a connection object for database operation.
     * @param idxDescriptor the specific index descriptor for which the
     *        updates are written to the updata log of.
     * @param updateType the specific update type of the row feeded as
     *        cdId.
     * @param cdId the row id identifiying the record specified
     *        in the update log as affected.
     */
    public void addLog(Connection connection,
                       JCartIndexDescriptor idxDescriptor, 
                       byte updateType, int cdId) 
        throws Exception {

        CacheRegistrationCache cacheRegistrationCache 
            = getCacheRegistrationCache(idxDescriptor);

        CacheRegistrationSnapshot cacheRegSnapshot 
            = cacheRegistrationCache.getCacheRegistrationSnapshot();
        ArrayList newlyRegisteredCaches = cacheRegSnapshot.getNewlyRegisteredCaches();
        // The backlog is dumped before the current update is buffered below. In the reverse order,
        // new caches would receive this cdId twice: once from the buffer and once from the loop.
        if (newlyRegisteredCaches.size() > 0) {
            dumpBuffer(connection, newlyRegisteredCaches);
        }

        // write the update log for every cache currently on line
        String[] allCaches = cacheRegSnapshot.onLineCaches();
        // New caches are also in onLineCaches, so they get the current update here. With no caches
        // on line, nothing is written or buffered.
        for (int ix=0;ix<allCaches.length;ix++) {
            String cacheId = allCaches[ix];
            writeBufferNewLogs(connection, idxDescriptor, cacheId, updateType, cdId);
        }
        // The update is buffered once, however many caches are on line.
        if (allCaches.length > 0)
            getUpdateLogBuffer(idxDescriptor).storeUpdate(updateType, cdId);
    }        

    // returns the CacheRegistrationCache for the index's JCPT table,
    // creating it on first use
    private CacheRegistrationCache getCacheRegistrationCache(JCartIndexDescriptor idxDescriptor) 
        throws Exception{
        CacheRegistrationCache cacheRegistrationCache;
        String jcptName = idxDescriptor.getJcptName();
        cacheRegistrationCache 
            = (CacheRegistrationCache)cacheRegistrationCachesByJcpt.get(jcptName);
        // If construction throws, for example on an unregistered cache, nothing is stored and the
        // next call tries again.
        if (cacheRegistrationCache == null) {
            cacheRegistrationCache 
                = new CacheRegistrationCache(JavaStoredProcSession.instance(), jcptName);
            cacheRegistrationCachesByJcpt.put(jcptName, cacheRegistrationCache);
        }
        return cacheRegistrationCache;
    }


    // returns the UpdateLogBuffer for the index's update log table,
    // creating it on first use
    private UpdateLogBuffer getUpdateLogBuffer(JCartIndexDescriptor idxDescriptor) 
        throws Exception {
        String updateLogTableName = idxDescriptor.getUpdateLogTableName();
        UpdateLogBuffer buffer 
            = (UpdateLogBuffer)updateLogBuffersByLogTableName.get(updateLogTableName);
        if (buffer == null) {
            // The buffer keeps the sequence name of the first descriptor seen for this log table.
            buffer = new UpdateLogBuffer(idxDescriptor.getUpdateLogSeqName());
            updateLogBuffersByLogTableName.put(updateLogTableName, buffer);
        }
        return buffer;
    }


    // Writes the update log for a specific cache.
    private void writeBufferNewLogs(Connection connection,
                                    JCartIndexDescriptor idxDesc, String cacheId, 
                                    byte updateType, int cdId 
                                    ) throws Exception {
        writeLog(idxDesc, cacheId, UpdateLogCache.createLogInfo(updateType, cdId, true));
    }


    //  Writes buffered updates for newly registered caches to the
    //  update log table(s).
    private void dumpBuffer(Connection connection, ArrayList newlyRegisteredCaches) throws SQLException {
        // Buffers for every log table are dumped, not only the table of the index being updated.
        Iterator logTableNames = updateLogBuffersByLogTableName.keySet().iterator();
        while (logTableNames.hasNext()) {
            String logTableName = (String)logTableNames.next();
            UpdateLogBuffer buffer = (UpdateLogBuffer)updateLogBuffersByLogTableName.get(logTableName);
            String updateLogSeqName = buffer.getUpdateLogSeqName();
            dumpBufferForLogTable(connection, buffer, logTableName, updateLogSeqName, newlyRegisteredCaches);
        }
    }

    private void dumpBufferForLogTable(Connection connection, UpdateLogBuffer buffer, String logTableName, String updateLogSeqName, ArrayList newlyRegisteredCaches) throws SQLException {
        if (logger.isInfoEnabled()) {
            logger.info("Dumping buffered update logs to log table '" + logTableName 
                        + "' for " + newlyRegisteredCaches.size() 
                        + " structure caches having recently come on line...");
        }

        PreparedStatement pstmt = prepareWriteLog(logTableName, updateLogSeqName);
        try {
            buffer.logsForNewCaches(newlyRegisteredCaches, pstmt);
        } catch (SQLException sqlE) {
            // The same SQL text that prepared the statement is passed here, so the invalidation
            // targets that statement before the error is rethrown.
            JavaStoredProcSession.instance().invalidate(createInsertSql(logTableName, updateLogSeqName));
            throw sqlE;
        } finally {
            // The statement is closed on success and on failure.
            JavaStoredProcSession.instance().close(null, pstmt);
        }
    }


    private static String createInsertSql(String updateLogTableName,
                                          String updateLogSeqName
                                          ) {
        // For example, ("LOG_T", "SEQ_S") gives "INSERT INTO LOG_T
        // (update_id,update_info,cache_id) values(SEQ_S.NEXTVAL, ?, ?)". The parameter order, info
        // then cache id, must match writeLog.
        return "INSERT INTO "+updateLogTableName+" ("+
            "update_id"+","+"update_info"+
            ","+"cache_id"+") values("+
            updateLogSeqName+".NEXTVAL, ?, ?)";
    }


    private static PreparedStatement prepareWriteLog(String logTableName, 
                                                     String updateLogSeqName) throws SQLException {
        String sql 
            = createInsertSql(logTableName, updateLogSeqName);
        return JavaStoredProcSession.instance().prepareStatement(sql);
        
    }


    /**
     * Writes a single update log entry for a particular cache
     * to the update log table of the index.
     */
    private void writeLog(JCartIndexDescriptor idxDesc, String cacheId, String updateInfo) throws SQLException {
        String logTableName = idxDesc.getUpdateLogTableName();
        String updateLogSeqName = idxDesc.getUpdateLogSeqName();
        PreparedStatement pstmt 
            = prepareWriteLog(logTableName, updateLogSeqName);
        try {
            writeLog(pstmt, updateInfo, cacheId);
        } catch (SQLException sqlE) {
            // The statement for this SQL text is invalidated before rethrowing, as in
            // dumpBufferForLogTable.
            JavaStoredProcSession.instance().invalidate(createInsertSql(logTableName, updateLogSeqName));
            throw sqlE;
        } finally {
            JavaStoredProcSession.instance().close(null, pstmt);
        }
    }

    private void  writeLog(PreparedStatement pstmt, String updateInfo, String cacheId) throws SQLException {
        // Parameter 1 is update_info and parameter 2 is cache_id, following the column order in
        // createInsertSql.
        pstmt.setString(1, updateInfo);
        pstmt.setString(2, cacheId);
        pstmt.execute();
    }

}
