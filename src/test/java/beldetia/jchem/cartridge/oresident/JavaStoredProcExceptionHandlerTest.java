/*
 * Checks how handleTopLevelError turns an exception into a coded text and stores the same text as
 * the last error, read back through SQL. An exception it does not map is thrown on as the very
 * same object.
 */
package beldetia.jchem.cartridge.oresident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.cartridge.HostFixture;
import beldetia.jchem.cartridge.rmi.StructureFormatException;

import org.junit.jupiter.api.Test;

/** The error channel: "10N~message" returned and stored in jchem_core_pkg.lastError. */
class JavaStoredProcExceptionHandlerTest {

    @Test
    void handledErrorsAreNumberedAndStored() throws Exception {
        HostFixture.start();
        // The cause is used rather than the wrapper, so a RuntimeException around an
        // IllegalArgumentException gives code 105 with the cause's message.
        assertEquals("105~bad name", JavaStoredProcExceptionHandler.handleTopLevelError(
                new RuntimeException("wrapped", new IllegalArgumentException("bad name"))));
        assertEquals("105~bad name", HostFixture.queryOne("SELECT @JCHEM_CORE_PKG_LASTERROR FROM dual"));
        // StructureFormatException maps to code 101 and replaces the stored 105 entry.
        assertEquals("101~no molecule", JavaStoredProcExceptionHandler.handleTopLevelError(
                new StructureFormatException("no molecule")));
        assertEquals("101~no molecule", HostFixture.queryOne("SELECT @JCHEM_CORE_PKG_LASTERROR FROM dual"));

        // IllegalStateException is not mapped, so the same object comes back out of the call.
        IllegalStateException other = new IllegalStateException("other");
        assertSame(other, assertThrows(IllegalStateException.class,
                () -> JavaStoredProcExceptionHandler.handleTopLevelError(other)));
        // The rethrown case writes nothing, so the stored error keeps its previous value.
        assertEquals("101~no molecule", HostFixture.queryOne("SELECT @JCHEM_CORE_PKG_LASTERROR FROM dual"));
    }
}
