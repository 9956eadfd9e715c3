// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.chemserver.ChemServer;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The chemistry server's directory ("jcc/Directory"): its servers by name, each exported on
 * the server's loopback socket factory.
 */
public class DirectoryImpl implements Directory {

    private final RMIServerSocketFactory socketFactory;
    /** name -> server object */
    private final Map servers = new HashMap();
    /** name -> exported remote reference */
    private final Map remotes = new HashMap();
    private Remote self;

    public DirectoryImpl(RMIServerSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * The directory of the chemistry server started in this JVM, else null.
     */
    public static Directory getInstance() {
        ChemServer server = ChemServer.current();
        return (server == null) ? null : server.getDirectory();
    }

    /** Exports the server and makes it available under the name. */
    public synchronized void add(String name, Remote server) throws RemoteException {
        remotes.put(name, UnicastRemoteObject.exportObject(server, 0, null, socketFactory));
        servers.put(name, server);
    }

    /** Exports the directory itself and returns its remote reference. */
    public synchronized Remote export() throws RemoteException {
        self = UnicastRemoteObject.exportObject(this, 0, null, socketFactory);
        return self;
    }

    public synchronized void unexportAll() throws RemoteException {
        for (Iterator it = servers.values().iterator(); it.hasNext();) {
            UnicastRemoteObject.unexportObject((Remote) it.next(), true);
        }
        servers.clear();
        remotes.clear();
        if (self != null) {
            UnicastRemoteObject.unexportObject(this, true);
            self = null;
        }
    }

    public void checkVersion(String clientVersion) throws RemoteException {
        if (!JFunctions.getJChemVersion().equals(clientVersion)) {
            throw new RemoteException("Client version " + clientVersion
                    + " does not match server version " + JFunctions.getJChemVersion());
        }
    }

    public synchronized Remote get(String serverName) throws RemoteException {
        Remote remote = (Remote) remotes.get(serverName);
        if (remote == null) {
            throw new RemoteException("No server named " + serverName);
        }
        return remote;
    }

    public synchronized Object getLocal(String serverName) throws RemoteException {
        Object server = servers.get(serverName);
        if (server == null) {
            throw new RemoteException("No server named " + serverName);
        }
        return server;
    }

    public String[] getLocale() {
        Locale locale = Locale.getDefault();
        return new String[] {locale.getLanguage(), locale.getCountry()};
    }
}
