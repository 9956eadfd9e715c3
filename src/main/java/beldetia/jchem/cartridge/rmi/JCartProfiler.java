package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Profiling of the calls the chemistry server serves for one user.
 */
public interface JCartProfiler extends Remote {

    HostEnv createHostEnv() throws RemoteException;

    JcsrvHost createJcsrvHost() throws RemoteException;

    /**
     * Returns the id of the new profiling session.
     */
    long startProfiling(UserInfo userInfo) throws RemoteException;

    /**
     * Ends the profiling session started by startProfiling, given the caller's own profile log,
     * and returns the server's log.
     */
    byte[] stopProfiling(Long profileId, byte[] log) throws RemoteException;

}
