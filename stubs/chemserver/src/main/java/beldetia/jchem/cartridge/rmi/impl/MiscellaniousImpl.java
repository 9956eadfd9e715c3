// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.Chemistry;
import beldetia.jchem.chemserver.IndexService;
import beldetia.jchem.interop.core.InteropOptions;

import java.rmi.RemoteException;

/**
 * Similarity and index information ("MiscellaniousServer").
 * <p>
 * Dissimilarity metrics (the dissimilarityMetric option): none or "tanimoto": 1 - Tanimoto;
 * "tversky[,alpha,beta]": 1 - Tversky with the query's weight alpha and the target's weight
 * beta (default 0.5 each).
 */
public class MiscellaniousImpl implements Miscellanious {

    private final DbSession session;

    public MiscellaniousImpl(DbSession session) {
        this.session = session;
    }

    public double getChemFpDissimilarity(int structureType, int[] targetFp, byte[] target,
            boolean targetStdrNeeded, byte[] query, int[] fpProps, String stdrConfig,
            String dissimilarityMetric) {
        int[] queryFp;
        if (structureType == InteropOptions.TABLE_TYPE_FINGERPRINTS) {
            queryFp = Chemistry.fingerprintFromBitString(JFunctions.decodeDbString(query));
            if (targetFp == null) {
                targetFp = Chemistry.fingerprintFromBitString(JFunctions.decodeDbString(target));
            }
        } else {
            int[] props = ChemServer.fingerprintProps(fpProps);
            queryFp = fingerprint(query, stdrConfig, props);
            if (targetFp == null) {
                targetFp = fingerprint(target, targetStdrNeeded ? stdrConfig : null, props);
            }
        }
        return dissimilarity(queryFp, targetFp, dissimilarityMetric);
    }

    private static int[] fingerprint(byte[] structure, String stdrConfig, int[] props) {
        return Chemistry.fingerprint(
                ChemServer.read(JFunctions.decodeDbString(structure), stdrConfig),
                props[0], props[1], props[2]);
    }

    static double dissimilarity(int[] queryFp, int[] targetFp, String metric) {
        if (metric == null || metric.trim().length() == 0
                || metric.trim().equalsIgnoreCase("tanimoto")) {
            return 1 - Chemistry.tanimoto(queryFp, targetFp);
        }
        String[] parts = metric.split(",");
        if (parts[0].trim().equalsIgnoreCase("tversky") && (parts.length == 1 || parts.length == 3)) {
            double alpha = (parts.length == 3) ? Double.parseDouble(parts[1].trim()) : 0.5;
            double beta = (parts.length == 3) ? Double.parseDouble(parts[2].trim()) : 0.5;
            return 1 - Chemistry.tversky(queryFp, targetFp, alpha, beta);
        }
        throw new IllegalOptionException("Unknown dissimilarity metric: " + metric);
    }

    /** Euclidean distance of the two structures' descriptors named by mdSettings. */
    public double getMdDissimilarity(byte[] target, byte[] targetFp, byte[] query,
            String stdrConfig, String mdSettings, String mdScreenConfig) {
        double[] q = Chemistry.descriptor(
                ChemServer.read(JFunctions.decodeDbString(query), stdrConfig), mdSettings);
        double[] t = Chemistry.descriptor(
                ChemServer.read(JFunctions.decodeDbString(target), stdrConfig), mdSettings);
        double sum = 0;
        for (int i = 0; i < Math.max(q.length, t.length); i++) {
            double d = (i < q.length ? q[i] : 0) - (i < t.length ? t[i] : 0);
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    /** 0 when the table's version is the current one, -1 when older or unknown, 1 when newer. */
    public int idxCompatibility(TableOpInfo tableOpInfo, boolean isJChemTable)
            throws RemoteException {
        int version;
        try {
            synchronized (session) {
                version = new JcMetaDataFunctions(session).getTableVersion(
                        tableOpInfo.getJcpropTableName(), tableOpInfo.getIndexTableQName(),
                        isJChemTable);
            }
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
        if (version == JFunctions.TABLE_VERSION) {
            return 0;
        }
        return (version < JFunctions.TABLE_VERSION) ? -1 : 1;
    }

    /** The molecular descriptors registered for the table (see IndexService.mdMetaData). */
    public MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo, boolean isJChemTable)
            throws RemoteException {
        try {
            synchronized (session) {
                return IndexService.mdMetaData(session, tableOpInfo.getJcpropTableName(),
                        tableOpInfo.getIndexTableQName(), isJChemTable);
            }
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }
}
