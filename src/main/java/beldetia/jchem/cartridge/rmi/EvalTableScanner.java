package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Scans an index table evaluating an expression on each structure ("EvalTableScanner").
 */
public interface EvalTableScanner extends Remote {

    int getHitCount(EvalChemTermInfo evalChemTermInfo) throws RemoteException;

    /**
     * Starts the scan; its hits are read in blocks of at most maxHits cd_ids.
     */
    TableScan scan(TableScanInfo scanInfo, int maxHits) throws RemoteException;

}
