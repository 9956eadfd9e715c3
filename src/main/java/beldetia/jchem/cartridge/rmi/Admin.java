package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Administration of the chemistry server ("AdminServer"): its structure caches, memory and
 * tasks.
 */
public interface Admin extends Remote {

    /**
     * Runs an administrative command given the administrator password.
     */
    void execute(char[] password, String command) throws WrongPassword, RemoteException;

    /**
     * The ids of all structure caches currently alive.
     */
    String[] getAllJccCacheIds(UserInfo userInfo) throws RemoteException;

    GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException;

    /**
     * The id of this server's structure cache.
     */
    String getMyCacheId() throws RemoteException;

    TaskInfo[] getTaskInfos(String name) throws Exception;

    /**
     * Registers this server's structure cache in the cache registration table of the given
     * JChemProperties table.
     */
    void registerCacheIds(UserInfo userInfo, String jchemPropertiesTableName) throws RemoteException;

}
