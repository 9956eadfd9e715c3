package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Assorted calculations and index information ("MiscellaniousServer").
 */
public interface Miscellanious extends Remote {

    /**
     * Dissimilarity of query and target by chemical fingerprints. The target is given either as
     * its fingerprint (targetFp) or as a structure (target, standardized first when
     * targetStdrNeeded). fpProps is {bits, bits per pattern, pattern length}, or null for a
     * fingerprint index (structureType 10000).
     */
    double getChemFpDissimilarity(int structureType, int[] targetFp, byte[] target,
            boolean targetStdrNeeded, byte[] query, int[] fpProps, String stdrConfig,
            String dissimilarityMetric) throws RemoteException;

    /**
     * Dissimilarity of query and target by the molecular descriptor given by mdSettings.
     */
    double getMdDissimilarity(byte[] target, byte[] targetFp, byte[] query, String stdrConfig,
            String mdSettings, String mdScreenConfig) throws RemoteException;

    /**
     * Below 0 when the index data is older than the current version, 0 when it is current.
     */
    int idxCompatibility(TableOpInfo tableOpInfo, boolean isJChemTable) throws RemoteException;

    /**
     * The molecular descriptors defined for the index.
     */
    MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo, boolean isJChemTable) throws RemoteException;

}
