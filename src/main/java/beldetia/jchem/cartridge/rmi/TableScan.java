package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Hits of a search or scan, read in blocks of cd_ids.
 */
public interface TableScan extends Remote {

    /**
     * The next block of cd_ids, or null when there are no more.
     */
    int[] getNextHits() throws RemoteException;

    /**
     * Releases the scan.
     */
    void dispose() throws RemoteException;

    String getDescription() throws RemoteException;

    /**
     * Bytes the scan holds in memory.
     */
    Long getMemoryUsage() throws RemoteException;

}
