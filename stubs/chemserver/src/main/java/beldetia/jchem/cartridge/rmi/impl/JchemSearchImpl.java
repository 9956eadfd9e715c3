// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Structure and similarity searches through an index ("JchemSearchServer"), done by
 * SearchService. A search is read either through an exported TableScan (search) or by its id
 * (searchReturnSearchId, getNextHits, disposeSearch); its blocks hold as many cd_ids as the
 * numeric value of the earlyResults option, else 100.
 */
public class JchemSearchImpl implements JchemSearch {

    private static final int DEFAULT_BLOCK_SIZE = 100;

    private final SearchService service;
    private final RMIServerSocketFactory socketFactory;
    /** search id -> HitScan */
    private final Map searches = new HashMap();
    private long lastId;

    public JchemSearchImpl(DbSession session, RMIServerSocketFactory socketFactory) {
        this.service = new SearchService(session);
        this.socketFactory = socketFactory;
    }

    /** All hits of the search: the HTTP tunnel's answer to a SearchInfo. */
    public int[] hits(SearchInfo info) throws Exception {
        return service.search(info);
    }

    public TableScan search(SearchInfo info) throws RemoteException {
        try {
            HitScan scan = new HitScan(service.search(info), blockSize(info));
            UnicastRemoteObject.exportObject(scan, 0, null, socketFactory);
            return scan;
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    public long searchReturnSearchId(SearchInfo info) throws RemoteException {
        HitScan scan;
        try {
            scan = new HitScan(service.search(info), blockSize(info));
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
        synchronized (searches) {
            searches.put(Long.valueOf(++lastId), scan);
            return lastId;
        }
    }

    public int[] getNextHits(long searchId) {
        HitScan scan;
        synchronized (searches) {
            scan = (HitScan) searches.get(Long.valueOf(searchId));
        }
        if (scan == null) {
            throw new IllegalArgumentException("No search with id " + searchId);
        }
        return scan.getNextHits();
    }

    public void disposeSearch(long searchId) {
        HitScan scan;
        synchronized (searches) {
            scan = (HitScan) searches.remove(Long.valueOf(searchId));
        }
        if (scan != null) {
            scan.dispose();
        }
    }

    public int getHitCount(SearchInfo info) throws RemoteException {
        try {
            return service.search(info).length;
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    public String[] hitColorAndAlign(SearchInfo info, String rowids, String options)
            throws RemoteException {
        try {
            return service.hitColor(info, rowids);
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    private static int blockSize(SearchInfo info) {
        String value = new CxOptions(info.getOptions()).getStringValue("earlyResults");
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return DEFAULT_BLOCK_SIZE;
        }
    }
}
