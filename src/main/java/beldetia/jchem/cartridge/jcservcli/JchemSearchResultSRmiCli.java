package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

/**
 * RMI based implementation of {@link TableScan}
 */
public class JchemSearchResultSRmiCli implements TableScan {

    private static JCartLogger logger = JCartLogger.getLogger(JchemSearchResultSRmiCli.class);

    private JchemSearch remoteJcSearch = null;

    private long id;

    /**
     * The constructor looks up the stub for the remoteJcSearch object on the RMI-server
     * and initializes search object in it.
     *
     *
     * @param searchInfo  This object contains every necessary info about the search,
     *           e.g. the query molecule, the search type,the name of the index
     *           table and its columns, etc.
     */
    public JchemSearchResultSRmiCli(SearchInfo searchInfo) throws UnknownHostException, IOException, Exception {

        remoteJcSearch = (JchemSearch)RmiDirectory.instance().getServer("JchemSearchServer");

        try {
            // Retried once, only after checkRemoteException has looked up a new stub. A second
            // failure propagates.
            this.id = remoteJcSearch.searchReturnSearchId(searchInfo);
        } catch (RemoteException re) {
            checkRemoteException(re);
            this.id = remoteJcSearch.searchReturnSearchId(searchInfo);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Constructed using " + remoteJcSearch);
        }
    }

    /**
     * RemoteException passes through unchanged. Any other exception becomes a RuntimeException
     * that carries only its message.
     */
    public void dispose() throws RemoteException {
        try {
            remoteJcSearch.disposeSearch(id);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the next structure identifiers from the result set.
     *
     *
     * @return next structure identifiers, null is returned if there is
     * no more result
     */
    public int[] getNextHits() throws RemoteException {
        // Same single-retry rule as the constructor. Non-remote exceptions are wrapped, keeping
        // only the message.
        try {
            return remoteJcSearch.getNextHits(id);
        } catch (RemoteException re) {
            checkRemoteException(re);
            return remoteJcSearch.getNextHits(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public Long getMemoryUsage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns normally only for NoSuchObjectException when a new stub was obtained; the caller
     * then retries. Every other case rethrows re.
     */
    private void checkRemoteException(RemoteException re) throws RemoteException {
        if (logger.isDebugEnabled()) {
            logger.debug("handleRemoteException: " + remoteJcSearch + ": " + re.toString());
        }
        if (re instanceof NoSuchObjectException && reInitRemoteJcSearch()) {
            ;
        } else {
            throw re;
        }
    }

    /**
     * Returns false on any failure rather than throwing, so the original exception is the one the
     * caller sees.
     */
    private boolean reInitRemoteJcSearch() {
        if (logger.isInfoEnabled()) {
            logger.info("Trying to reinitialize remoteJcSearch...");
        }

        try {
            RmiDirectory.instance();
            RmiDirectory.clearRemoteRefCache();
            remoteJcSearch = (JchemSearch)
                             RmiDirectory.instance().getServer("JchemSearchServer");
            if (logger.isInfoEnabled()) {
                logger.info("remoteJcSearch reinitialized.");
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
