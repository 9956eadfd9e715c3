package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Compares one query structure with one target structure ("MolSearchServer"). Structures are
 * given as text bytes; a searchType of -1 means the search type is taken from the options
 * ("t:..."). The stdrNeeded flags tell whether the structure still needs standardizing.
 */
public interface MolSearch extends Remote {

    boolean search(int structureType, int searchType, byte[] query, String stdrConfig,
            boolean queryStdrNeeded, boolean targetResetAromaticity, String options,
            boolean absoluteStereo, byte[] target, boolean targetStdrNeeded,
            boolean genericTautomer, boolean protectTautomerChirality) throws RemoteException;

    /**
     * How many times the query matches the target.
     */
    int matchCount(int structureType, byte[] query, String stdrConfig,
            boolean queryStdrNeeded, boolean targetResetAromaticity, String options,
            boolean absoluteStereo, byte[] target, boolean targetStdrNeeded,
            boolean genericTautomer, boolean protectTautomerChirality) throws RemoteException;

}
