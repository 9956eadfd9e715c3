/*
 * Captures standard output while one logger name logs at several levels, then compares the
 * captured lines.
 */
package beldetia.jchem.cartridge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.cartridge.HostFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** PL/SQL logging: messages above the logger's level are dropped. */
class JCartPlsqlLoggerTest {

    @Test
    void logsByLevel() throws Exception {
        HostFixture.start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The true flag makes the PrintStream flush automatically.
        System.setOut(new PrintStream(bytes, true));
        try {
            // At the default level info is dropped and warning is kept.
            JCartPlsqlLogger.info("plsqlTest", "info at default level");
            JCartPlsqlLogger.warning("plsqlTest", "w1");
            JCartPlsqlLogger.setLogLevel("plsqlTest", JCartLogger.DEBUG);
            JCartPlsqlLogger.debug("plsqlTest", "d1");
            JCartPlsqlLogger.info("plsqlTest", "i1");
            // Raising the threshold to ERROR drops the following warning.
            JCartPlsqlLogger.setLogLevel("plsqlTest", JCartLogger.ERROR);
            JCartPlsqlLogger.warning("plsqlTest", "warning at error level");
            JCartPlsqlLogger.error("plsqlTest", "e1");
        } finally {
            // The restore sits in finally, so a failure cannot leave System.out captured.
            System.setOut(stdout);
        }
        String name = " - beldetia/JCartPlsqlLogger/plsqlTest: ";
        // Each line is the level, then " - beldetia/JCartPlsqlLogger/" with the logger name, a
        // colon and the message. Lines are joined with the platform separator, and the output ends
        // with one.
        assertEquals(String.join(System.lineSeparator(), "WARNING" + name + "w1", "DEBUG" + name + "d1",
                "INFO" + name + "i1", "ERROR" + name + "e1", ""), bytes.toString());
    }
}
