// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.chemserver.ChemServer;

import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Scans an index evaluating a chemical term (EvalChemTermInfo) or a user function
 * (UserDefFuncInfo) on each structure ("EvalTableScanner"), done by SearchService; the rows
 * whose result the predicate accepts are the hits.
 */
public class EvalTableScannerImpl implements EvalTableScanner {

    private final SearchService service;
    private final RMIServerSocketFactory socketFactory;

    public EvalTableScannerImpl(DbSession session, RMIServerSocketFactory socketFactory) {
        this.service = new SearchService(session);
        this.socketFactory = socketFactory;
    }

    public TableScan scan(TableScanInfo scanInfo, int maxHits) throws RemoteException {
        try {
            HitScan scan = new HitScan(service.scan(scanInfo), maxHits);
            UnicastRemoteObject.exportObject(scan, 0, null, socketFactory);
            return scan;
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    public int getHitCount(EvalChemTermInfo info) throws RemoteException {
        try {
            return service.scan(info).length;
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }
}
