// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.IndexService;

import java.rmi.RemoteException;

/**
 * Index table maintenance ("IndexServer"); the work is done by IndexService.
 */
public class IndexImpl implements Index {

    private final IndexService service;

    public IndexImpl(IndexService service) {
        this.service = service;
    }

    public IndexService getService() {
        return service;
    }

    public void truncateIndex(IndexingInfo indexingInfo) throws RemoteException {
        try {
            service.truncateIndex(indexingInfo);
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    public void truncateUpdateLogTable(IndexingInfo indexingInfo) throws RemoteException {
        try {
            service.truncateUpdateLogTable(indexingInfo);
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }
}
