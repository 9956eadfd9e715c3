package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Entry point of the chemistry server, bound as "jcc/Directory": hands out its servers by name.
 */
public interface Directory extends Remote {

    /**
     * Fails when the client version given does not suit the server.
     */
    void checkVersion(String clientVersion) throws RemoteException;

    /**
     * The remote reference of the named server.
     */
    Remote get(String serverName) throws RemoteException;

    /**
     * The named server object itself, for a caller in the server's JVM.
     */
    Object getLocal(String serverName) throws RemoteException;

    /**
     * The server's locale: {language, country}.
     */
    String[] getLocale() throws RemoteException;

}
