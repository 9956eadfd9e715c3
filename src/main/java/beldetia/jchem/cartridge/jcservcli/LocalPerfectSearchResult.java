/*
 * Finds stored structures identical to a query by scanning index-table rows whose cd_hash equals
 * the given hash code and confirming each candidate, returning hits in chunks through getNextHits.
 * A candidate matches outright when its cd_smiles equals the supplied query SMILES. Otherwise its
 * structure, fetched by cd_id when cd_smiles is null, is compared with the query by a remote
 * MolSearch call, by default as a perfect search. The hash query runs on the first getNextHits
 * call and its result set stays open across calls. dispose closes both statements and logs how
 * many candidates matched each way.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;
import beldetia.util.IntArray;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LocalPerfectSearchResult implements TableScan {

    private static final JCartLogger logger = JCartLogger.getLogger(LocalPerfectSearchResult.class);
    private JCartIndexDescriptor idxDescriptor;
    /**
     * True only when querySmiles was given; query then holds SMILES that can be compared directly
     * with cd_smiles.
     */
    private boolean queryAsCdSmiles;
    private String generTautomer;
    private String options;
    /**
     * Cap on hits across all chunks; a maxHitCount value in options overrides the constructor
     * argument.
     */
    private int maxHitCount;
    private PreparedStatement psTargetsByCdHash;
    private String query;
    private ResultSet rsTargetsByCdHash = null;
    private PreparedStatement psTargetsByCdId;
    /**
     * Cap on hits per chunk: 100 unless options set earlyResults.
     */
    private int chunkSize = 100;
    private int totalHitCount;
    private MolSearch molSearch;
    private int cdHashCode;
    /**
     * Set once a chunk comes back short; every later getNextHits call returns null.
     */
    private boolean done;
    /**
     * These three counters feed only the debug log in dispose.
     */
    private int hashCodeMatchCount;
    private int uniqueSmilesMatchCount;
    private int abasMatchCount;

    /**
     *
     * @param maxHitCount max. number of hits to be returned (could also be specified in the
     *  options parameter)
     */
    public LocalPerfectSearchResult(JCartIndexDescriptor idxDescriptor, String queryStructure, String querySmiles, int maxHitCount, String generTautomer, String options, int cdHashCode)
            throws Exception
    {
        this.idxDescriptor = idxDescriptor;
        this.cdHashCode = cdHashCode;
        this.generTautomer = generTautomer;
        this.options = options;
        this.maxHitCount = maxHitCount;

        if (queryStructure == null) {
            throw new IllegalArgumentException("queryStructure should not be null");
        }

        queryAsCdSmiles = true;
        this.query = querySmiles;
        // Without SMILES, query holds the raw structure, which MolSearch is told to standardize
        // (!queryAsCdSmiles).
        if (querySmiles == null) {
            query = queryStructure;
            queryAsCdSmiles = false;
        }

        // Options values win over the constructor arguments; absent keys keep 100 and the given
        // maxHitCount.
        if (options != null) {
            CxOptions jcOptions = new CxOptions(options);
            this.chunkSize = jcOptions.getIntValue("earlyResults", 100);
            this.maxHitCount = jcOptions.getIntValue("maxHitCount", maxHitCount);
        }

        molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");
    }

    private PreparedStatement createPsTargetsByCdHash() throws SQLException {
        StringBuffer stmt = new StringBuffer("");
        stmt.append("select cd_id, cd_smiles from ");
        stmt.append(idxDescriptor.getIdxTableQName());
        stmt.append(" where cd_hash = ?");

        PreparedStatement psTargetsByCdHash = JavaStoredProcSession.instance().prepareStatement(stmt.toString());
        // The hash is bound once, when the statement is created, and is not rebound.
        psTargetsByCdHash.setInt(1, this.cdHashCode);

        return psTargetsByCdHash;
    }

    /**
     * Reads the current row of rsTargetsByCdHash, so it must be called only after next() returned
     * true. It returns that row's cd_id when the candidate matches, otherwise -1.
     */
    private int matchingCdId() throws Exception {
        ++hashCodeMatchCount;
        int id = rsTargetsByCdHash.getInt(1);
        String smiles = rsTargetsByCdHash.getString(2);

        if (queryAsCdSmiles && query.equals(smiles)) {
            ++uniqueSmilesMatchCount;
            return id;
        } else { // perform core cartridge based match
            String target = smiles;
            boolean targetStdrNeeded = false;

            // A null cd_smiles means the structure is read by cd_id and must be standardized. The
            // statement is prepared once and reused for later candidates.
            if (smiles == null) {
                targetStdrNeeded = true;
                if (psTargetsByCdId == null) {
                    psTargetsByCdId = JavaStoredProcSession.instance().prepareStatement(createSqlForGettingTargetByCdId());
                }
                psTargetsByCdId.setInt(1, id);
                ResultSet rsTargets = psTargetsByCdId.executeQuery();
                if (rsTargets.next()) {
                    byte[] targetCdStructure = JFunctions.readBytes(rsTargets, 1);
                    target = new String(targetCdStructure, "US-ASCII");
                } else {
                    throw new RuntimeException("No such cd_id found by " + createSqlForGettingTargetByCdId() + ": " + id);
                }
            }

            // The assignment stays in the field, so every later candidate, including the SMILES
            // comparison, uses the tautomer form.
            if (generTautomer != null) {
                query = generTautomer;
            }
            // Stored in the field, so "t:p" also applies to every later candidate.
            if (options == null) {
                options = "t:p"; // default to perfect search
            }

            // The query is standardized only when it is not SMILES, and the target only when it
            // was read from the structure column. The tautomer flag is set whenever generTautomer
            // was given.
            boolean isMatching = molSearch.search(
                    idxDescriptor.getTableType(),
                    -1,
                    JFunctions.encodeDbString(query),
                    idxDescriptor.getStandardizerConfig(),
                    !queryAsCdSmiles, //querySmilesStdrNeeded,
                    false, //targetResetAromaticity,
                    options,
                    idxDescriptor.isAbsoluteStereo(null),
                    JFunctions.encodeDbString(target),
                    targetStdrNeeded,
                    generTautomer != null,
                    idxDescriptor.isProtectTautomerChirality());

            if (isMatching) {
                ++abasMatchCount;
                return id;
            }
        }
        return -1;
    }

    /**
     * For a JChem table, cd_structure is read from the index table. Otherwise the base table is
     * joined on bt.rowid = it.rid to read the indexed column.
     */
    private String createSqlForGettingTargetByCdId() {
        StringBuffer stmt = new StringBuffer("");
        if (idxDescriptor.isJChemTable()) {
            stmt.append("select cd_structure from ");
            stmt.append(idxDescriptor.getIdxTableQName());
            stmt.append(" where cd_id = ?");
        } else { // structure is read from the indexed column of the base table
            String baseTableQName = idxDescriptor.getBaseTableSchema() + "." + idxDescriptor.getBaseTableName();
            stmt.append("select ").append(idxDescriptor.getColName());
            stmt.append(" from ");
            stmt.append(baseTableQName).append(" bt, ");
            stmt.append(idxDescriptor.getIdxTableQName()).append(" it ");
            stmt.append(" where bt.rowid = it.rid and it.cd_id = ?");
        }
        return stmt.toString();
    }

    /**
     * Wraps any failure, errors included, in a RemoteException so the TableScan signature holds.
     */
    public int[] getNextHits() throws RemoteException {
        try {
            return getNextHitsUc();
        } catch (Throwable t) {
            throw new RemoteException("Error while getting the next hits", t);
        }
    }

    private int[] getNextHitsUc() throws Exception {
        if (done) {
            return null;
        }
        if (psTargetsByCdHash == null) {
            psTargetsByCdHash = createPsTargetsByCdHash();
            rsTargetsByCdHash = psTargetsByCdHash.executeQuery();
        }
        IntArray ia = new IntArray();
        // The loop stops on done, the total cap, a full chunk or exhausted rows, whichever comes
        // first.
        while (!done && totalHitCount < maxHitCount && ia.size() < chunkSize && rsTargetsByCdHash.next()) {
            int id = matchingCdId();
            // Only positive ids are taken, so the -1 for a non-match is skipped.
            if (id > 0) {
                ia.add(id);
                ++totalHitCount;
            }
        }
        // For example, with chunkSize 100 and 250 hits, calls return 100, 100 and then 50 (setting
        // done), then null. With exactly 200 hits, the third call finds nothing and returns null.
        // A total cap reached exactly at a chunk boundary also ends with an empty, null-returning
        // call.
        if (ia.size() < chunkSize) { // less targets were returned than a full chunk so this is the end...
            done = true;
            if (ia.size() == 0) {
                return null;
            }
        }
        return ia.toArray();
    }

    /**
     * Failures while closing are wrapped in a RuntimeException that keeps only the message.
     */
    public void dispose() throws RemoteException {
        try {
            JavaStoredProcSession.instance().close(rsTargetsByCdHash, psTargetsByCdHash);
            JavaStoredProcSession.instance().close(null, psTargetsByCdId);

            if (logger.isDebugEnabled()) {
                logger.debug("hashCodeMatchCount=" + hashCodeMatchCount + ", uniqueSmilesMatchCount=" + uniqueSmilesMatchCount + ", abasMatchCount=" + abasMatchCount);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage());
        }
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public Long getMemoryUsage() {
        throw new UnsupportedOperationException();
    }

}
