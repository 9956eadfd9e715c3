package beldetia.jchem.cartridge.dml;

import beldetia.jchem.db.UpdateLogCache;

/**
 * The recent updates of one update log table, kept so they can be written for structure caches
 * that come on line later, together with the name of the sequence that numbers the log rows.
 */
public class UpdateLogBuffer extends UpdateLogCache {

    private final String updateLogSeqName;

    public UpdateLogBuffer(String updateLogSeqName) {
        this.updateLogSeqName = updateLogSeqName;
    }

    public String getUpdateLogSeqName() {
        return updateLogSeqName;
    }
}
