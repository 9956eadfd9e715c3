/*
 * Checks that suspending maintenance of an index matches owner and index names in any letter case
 * and creates the NAME_JSU log table. It also checks that a second suspend is accepted, that
 * logged DML rows carry the session's JC id, and that a null owner is rejected.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import org.junit.jupiter.api.Test;

/** Suspending index maintenance: the suspend log table is made and the index marked. */
class IndexingSuspendTest {

    @Test
    void suspendIndexUpdate() throws Exception {
        // The host must be running before any Indexing call, since the suspend state is kept in
        // database tables.
        HostFixture.start();
        assertFalse(Indexing.isIdxUpdateSuspended("SA", "SUSP_IDX", null));
        assertNull(Indexing.suspendIndexUpdate("sa", "susp_idx", null, "batch load"));
        assertTrue(Indexing.isIdxUpdateSuspended("sa", "Susp_Idx", null));
        assertEquals("1", HostFixture.queryOne(
                "SELECT count(*) FROM all_tables WHERE owner = 'SA' AND table_name = 'SUSP_IDX_JSU'"));
        // Suspending an index that is already suspended also returns null rather than an error.
        assertNull(Indexing.suspendIndexUpdate("SA", "SUSP_IDX", null, "again"));

        // Logs rowid "AAAB" with DML type 0; the row read back is rid, dmltype and the session id
        // joined by tabs.
        Indexing.logSuspendedIdxUpdate("SA", "SUSP_IDX", null, "AAAB", 0);
        assertEquals("AAAB\t0\t" + JavaStoredProcSession.instance().getJcId(),
                HostFixture.query("SELECT rid, dmltype, jcsessionid FROM sa.susp_idx_jsu").get(0));

        // A null owner fails with NullPointerException instead of a returned error string.
        assertThrows(NullPointerException.class, () -> Indexing.suspendIndexUpdate(null, "SUSP_IDX", null, null));
    }
}
