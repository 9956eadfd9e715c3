package beldetia.jchem.cartridge.jcservcli;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** Replies of the chemistry server: payload, then one status byte; an error's text ends the payload. */
class ResponseReaderTest {

    @Test
    void theErrorAtTheEndOfALongChunkIsReported() {
        byte[] reply = ("x".repeat(500) + "Cannot read structure\1").getBytes();
        Exception e = assertThrows(Exception.class,
                () -> new ResponseReader(new ByteArrayInputStream(reply)).read());
        assertTrue(e.getMessage().contains("Cannot read structure"), e.getMessage());
    }
}
