package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Index table maintenance on the chemistry server ("IndexServer").
 */
public interface Index extends Remote {

    /**
     * Empties the index table, as TRUNCATE TABLE on the base table requires.
     */
    void truncateIndex(IndexingInfo indexingInfo) throws RemoteException;

    /**
     * Empties the update log table of the index.
     */
    void truncateUpdateLogTable(IndexingInfo indexingInfo) throws RemoteException;

}
