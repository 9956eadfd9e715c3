package beldetia.jchem.cartridge.dml;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CacheRegistrationBase;
import beldetia.jchem.db.CacheRegistrationInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <code>CacheRegistrationCache</code> stores the identifiers of the
 * structure caches registered for a JChem properties table and
 * tracks which of them came on line recently.
 */
public class CacheRegistrationCache {
    private static final JCartLogger logger = JCartLogger.getLogger(CacheRegistrationCache.class);

    private CacheRegistrationBase cacheRegistrationUtil;
    /** Identifies by the JChem properties table name the
        particular JChem domain this cache is for. */
    private String jchemPropertiesTableName;

    // contains all caches on line at the moment and any new caches
    // which came on line recently.
    private CacheRegistrationSnapshot snapshot;
    /** Time stamp of the last timestamp check. */
    private String timeStamp;

    public CacheRegistrationCache(DbSession dbSession, String jchemPropertiesTableName) throws Exception {
        this.jchemPropertiesTableName = jchemPropertiesTableName;
        this.cacheRegistrationUtil = new CacheRegistrationBase(dbSession.getConnection(), jchemPropertiesTableName);
        // Construction fails here if any alive cache id lacks a registration row, so no instance
        // exists for a table until every cache is registered.
        checkMyCacheIdIsRegistrered(dbSession);
    }

    /** 
     *  Checks if all cache ids of currently alive caches are registered.
     *  Throws a runtime exception with a detailed description if
     *  unregistered cache ids have been found.
     */
    private void checkMyCacheIdIsRegistrered(DbSession dbSession) throws SQLException, Exception {
        StringBuffer notFoundList = new StringBuffer();

        /* Get the list of JavaCartridge caches' id-s from the database backend. */
        Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");
        String[] cacheIds = admin.getAllJccCacheIds(dbSession.getUserInfo());

        // Only a null array is rejected; an empty array passes the check with nothing to compare.
        if (cacheIds == null) {
            throw new IllegalStateException("No cache id registered internally to JChem Cartridge. (Failed upgrade?)");
        }

        /* Check provided cache ids against the database. */
        CacheRegistrationInfo[] infos = cacheRegistrationUtil.getCacheRegistrationInfos();
        // Each alive id is compared with every registration. An unregistered id that appears twice
        // is listed twice.
        for (int ix=0;ix<cacheIds.length;ix++) {
            String cacheId = cacheIds[ix];

            boolean found = false;
            for (int i=0;i<infos.length;i++) {
                CacheRegistrationInfo cacheRegistrationInfo = infos[i];
                if (cacheRegistrationInfo.getCacheId().equals(cacheId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (notFoundList.length() > 0) {
                    notFoundList.append(", ");
                }
                notFoundList.append(cacheId);
            }
        }

        /* If not found, report the not found cache ids. */
        if (notFoundList.length() > 0) {
            // All missing ids are reported together in one message, e.g. "c1, c2", rather than
            // failing on the first.
            throw new IllegalStateException("The following cache ids are not registered for "
                                            + jchemPropertiesTableName + ": " + notFoundList.toString());
        }
    }

    public CacheRegistrationSnapshot getCacheRegistrationSnapshot() throws Exception {
        // The first call is always dirty because timeStamp starts null, so snapshot is set before
        // the else branch dereferences it.
        if (cacheIsDirty(cacheRegistrationUtil)) {
            CacheRegistrationInfo[] infos = cacheRegistrationUtil.getCacheRegistrationInfos();
            // Sized to infos so that processNewInfos fills every slot, in the same order as infos.
            String[] onLineCaches = new String[infos.length];
            // This must run before this.snapshot is replaced, because isNewCache compares against
            // the previous snapshot.
            ArrayList newlyRegisteredCaches = processNewInfos(jchemPropertiesTableName, infos, onLineCaches);
            this.snapshot 
                = new CacheRegistrationSnapshot(onLineCaches, newlyRegisteredCaches);
        } else {
            // the caches haven't changed. Are there new ones?
            if(this.snapshot.getNewlyRegisteredCaches().size() > 0){
                // if so, they have been processed, so clear the List. 
                this.snapshot.getNewlyRegisteredCaches().clear();
                // This empties the list held by the snapshot returned earlier, so newly registered
                // caches are reported on one call only.
                this.snapshot.getNewlyRegisteredCaches().trimToSize();
            }
        }
        return snapshot;
    }

    /**
     * Checks whether the provided cache registration info can be 
     * considered dirty by comparing the time stamp of the last such
     * check.
     */
    private boolean cacheIsDirty(CacheRegistrationBase cacheRegistrationUtil) throws Exception {
        boolean dirty = false;
        String vTimeStamp 
            = JcMetaDataFunctions.getJspInstance()
            .getProperty(jchemPropertiesTableName, "cache.validity_timestamp");
        // If the property is null, the stored value becomes null again, so every call is dirty
        // until the property is set.
        if (this.timeStamp == null || !this.timeStamp.equals(vTimeStamp)) {
            dirty = true;
            this.timeStamp = vTimeStamp;
        }
        return dirty;
    }

    // fills up the supplied String array with the identifiers
    // of all the registered caches. returns the identifiers of
    // the caches not stored by the private member snapshot in an ArrayList.
    private ArrayList processNewInfos(String jchemPropertiesTableName, CacheRegistrationInfo[] infos, String[] onLineCaches) {
        ArrayList newCacheList = new ArrayList();
        
        for (int ix=0;ix<infos.length;ix++) {
            CacheRegistrationInfo info = infos[ix];
            String cacheId = info.getCacheId();
            // Every registered cache counts as on line, whether new or not.
            onLineCaches[ix] = cacheId;
            if (isNewCache(cacheId)) {
                newCacheList.add(cacheId);
            }
        }

        if (newCacheList.size() > 0) {
            if (logger.isInfoEnabled()) {
                logger.info("The following structure caches have recently come on line: " 
                            + newCacheList);
            }
        }
        return newCacheList;
    }

    // This method determines whether the cache identified 
    // by 'cacheId' is new, i. e. is not stored in the private
    // member 'snapshot'. Returns true if the cache specified by 
    // 'cacheId' is not stored by 'snapshot'; returns false if there
    // is no snapshot yet. New here means a cache having
    // come on line recently.
    private boolean isNewCache(String cacheId) {
        boolean isNew = true;
        if (snapshot != null) {
            String[] prevCaches = snapshot.onLineCaches();
            for (int i=0;i<prevCaches.length;i++) {
                if (cacheId.equals(prevCaches[i])) {
                    isNew = false;
                    break;
                }
            }
        } else {
            // With no previous snapshot, nothing is new. The first build therefore reports no new
            // caches and triggers no buffer dump.
            isNew = false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("isNewCache: snapshot=" + snapshot 
                         + ", previous onLineCaches=" 
                         + (snapshot == null ? "none" : Arrays.asList(snapshot.onLineCaches()).toString())
                         + ", cacheId=" + cacheId);
        }
        return isNew;
    }

}
