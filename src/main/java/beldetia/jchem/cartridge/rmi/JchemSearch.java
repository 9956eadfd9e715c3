package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Structure searches over an index ("JchemSearchServer"). A search started by
 * searchReturnSearchId is read by id with getNextHits and released with disposeSearch.
 */
public interface JchemSearch extends Remote {

    void disposeSearch(long searchId) throws RemoteException;

    int getHitCount(SearchInfo searchInfo) throws RemoteException;

    /**
     * The next cd_ids of the search, or null when there are no more.
     */
    int[] getNextHits(long searchId) throws RemoteException;

    String[] hitColorAndAlign(SearchInfo searchInfo, String serverKey, String cuaNumber) throws RemoteException;

    TableScan search(SearchInfo info) throws RemoteException;

    long searchReturnSearchId(SearchInfo info) throws RemoteException;

}
