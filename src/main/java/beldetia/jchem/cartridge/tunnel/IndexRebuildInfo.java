package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Request to rebuild the index table of an existing index (ALTER INDEX ... REBUILD). The
 * tablespace and storage clause are not kept: the server has no use for them.
 */
public class IndexRebuildInfo extends IndexingInfo {

    /**
     * Keep the calculated structure data and only rebuild the rest.
     */
    public boolean skipRecalc;

    public IndexRebuildInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            String haltOnBadFormat, String tableType, int insertSessionCount,
            String tablespace, String storageClause, boolean skipRecalc,
            boolean skipAutoCalcCt) {
        super(idesc, userInfo, threadCount, haltOnBadFormat, tableType, insertSessionCount);
        this.skipRecalc = skipRecalc;
        this.skipAutoCalcCt = skipAutoCalcCt;
    }

}
