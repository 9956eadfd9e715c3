// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.ServerDbSession;
import beldetia.jchem.db.CacheRegistrationBase;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Administration of the chemistry server ("AdminServer"). The server has one structure cache,
 * whose id registerCacheIds writes into the cache registration table &lt;jcpt&gt;_CR. The
 * administrator password is the system property chemserver.admin.password (none set: every
 * password is wrong); the only command is "gc" (run the garbage collector).
 */
public class AdminImpl implements Admin {

    private final DbSession session;
    private final String cacheId;

    public AdminImpl(DbSession session, String cacheId) {
        this.session = session;
        this.cacheId = cacheId;
    }

    public void execute(char[] password, String command) throws WrongPassword {
        String adminPassword = System.getProperty("chemserver.admin.password");
        if (adminPassword == null || !Arrays.equals(adminPassword.toCharArray(), password)) {
            throw new WrongPassword("Wrong administrator password");
        }
        if (!"gc".equals(command)) {
            throw new IllegalArgumentException("Unknown command: " + command);
        }
        System.gc();
    }

    public String[] getAllJccCacheIds(UserInfo userInfo) {
        return new String[] {cacheId};
    }

    public GlobalMemoryInfo getGlobalMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        GlobalMemoryInfo info = new GlobalMemoryInfo();
        info.maxMemory = runtime.maxMemory();
        info.totalMemory = runtime.totalMemory();
        info.freeMemory = runtime.freeMemory();
        return info;
    }

    public String getMyCacheId() {
        return cacheId;
    }

    /** No tasks are kept. */
    public TaskInfo[] getTaskInfos(String name) {
        return new TaskInfo[0];
    }

    /**
     * Adds this server's cache id to &lt;jcpt&gt;_CR (created when missing) unless it is there,
     * and renews the JChemProperties' cache.validity_timestamp.
     */
    public void registerCacheIds(UserInfo userInfo, String jchemPropertiesTableName)
            throws RemoteException {
        String crTable = jchemPropertiesTableName + "_CR";
        try {
            synchronized (session) {
                JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
                if (!metaData.tableExists(crTable)) {
                    metaData.execDDLStatement("CREATE TABLE " + crTable + " ("
                            + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " VARCHAR2("
                            + CacheRegistrationBase.CACHE_ID_LENGTH + ") PRIMARY KEY, "
                            + CacheRegistrationBase.CACHE_PROTECTED_FIELD_NAME
                            + " NUMBER(1) DEFAULT 0, "
                            + CacheRegistrationBase.CACHE_TIME_FIELD_NAME + " TIMESTAMP)");
                }
                String count = ServerDbSession.queryOne(session, "SELECT count(*) FROM " + crTable
                        + " WHERE " + CacheRegistrationBase.CACHE_ID_FIELD_NAME + " = ?",
                        new Object[] {cacheId});
                if (Integer.parseInt(count) == 0) {
                    ServerDbSession.exec(session, "INSERT INTO " + crTable + " ("
                            + CacheRegistrationBase.CACHE_ID_FIELD_NAME + ", "
                            + CacheRegistrationBase.CACHE_PROTECTED_FIELD_NAME + ", "
                            + CacheRegistrationBase.CACHE_TIME_FIELD_NAME + ") VALUES (?, 0, ?)",
                            new Object[] {cacheId, new Timestamp(System.currentTimeMillis())});
                }
                metaData.setProperty(jchemPropertiesTableName,
                        CacheRegistrationBase.PROP_CACHE_VALIDITY_TIMESTAMP,
                        String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }
}
