/*
 * Checks the identity reported by the stored-procedure session. instance() must also be the
 * current session held by DbSessionBase, the real user and owner schema must both be SA, and the
 * id must match the database session id.
 */
package beldetia.jchem.cartridge.dbsession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import beldetia.jchem.cartridge.HostFixture;

import org.junit.jupiter.api.Test;

/** The session of the stored procedures: user, session id, cartridge owner, jcId. */
class JavaStoredProcSessionTest {

    @Test
    void sessionIdentity() throws Exception {
        HostFixture.start();
        JavaStoredProcSession session = JavaStoredProcSession.instance();
        assertSame(session, DbSessionBase.getCurrent());
        assertEquals("SA", session.getRealUser());
        assertEquals("SA", session.getCartOwnerSchema());
        assertEquals(HostFixture.queryOne("SELECT SESSION_ID() FROM dual"), session.getId());
        // jcId joins the session id and the current value of the session sequence with an
        // underscore, so session 5 with currval 3 gives 5_3.
        assertEquals(session.getId() + "_" + HostFixture.queryOne("SELECT SA.jchem_sessionid_sq.currval FROM dual"),
                session.getJcId());
    }
}
