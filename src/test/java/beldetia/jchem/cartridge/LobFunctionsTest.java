/*
 * Tests the CLOB and BLOB helpers. Strings go into temporary LOBs and come back out, LOBs are
 * compared by content with the answer 1 or 0, temporary LOBs are freed, and text is escaped for
 * JavaScript string literals. The chunked fakes make every stream read return at most three units,
 * so the comparison has to loop over partial reads. A single read cannot be relied on to fill its
 * buffer.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LOB helpers and JavaScript escaping of JCFunctionsClob and JCFunctionsBlob. */
class LobFunctionsTest {

    /**
     * Twelve characters repeated 2000 times gives 24000, so the round trips cover a long value and
     * not only a short one.
     */
    private static final String BIG = "C1=CC=CC=C1\n".repeat(2000);

    @BeforeAll
    static void host() throws Exception {
        HostFixture.start();
    }

    /** A BLOB whose stream hands out its bytes a few at a time, as a LOB read in small chunks does. */
    private static BLOB chunkedBlob(String text) {
        return new BLOB(text.getBytes()) {
            public InputStream getBinaryStream() {
                return new FilterInputStream(new ByteArrayInputStream(text.getBytes())) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping len at 3 makes the 9-character c1ccccc1O arrive in three reads
                        // of 3 bytes each.
                        return super.read(b, off, Math.min(len, 3));
                    }
                };
            }
        };
    }

    /** A CLOB whose reader hands out its characters a few at a time. */
    private static CLOB chunkedClob(String text) {
        return new CLOB(text) {
            public Reader getCharacterStream() {
                return new StringReader(text) {
                    public int read(char[] cbuf, int off, int len) throws IOException {
                        // The same cap applies to characters, so a 9-character value takes three
                        // reads.
                        return super.read(cbuf, off, Math.min(len, 3));
                    }
                };
            }
        };
    }

    @Test
    void clobHelpers() throws Exception {
        CLOB c = JCFunctionsClob.stringToTmpClob(BIG, null);
        assertEquals(BIG, JCFunctionsClob.clobToString(c));
        // equals answers with an int: 1 for equal content, 0 when length or text differ.
        assertEquals(1, JCFunctionsClob.equals(c, new CLOB(BIG)));
        assertEquals(0, JCFunctionsClob.equals(c, new CLOB(BIG + "x")));
        // A null argument yields 0 rather than an exception. The BLOB form below does the same
        // with null first.
        assertEquals(0, JCFunctionsClob.equals(c, null));
        // Equality must not depend on how the reader splits its reads. In the next check only the
        // last character differs, and that alone gives 0.
        assertEquals(1, JCFunctionsClob.equals(chunkedClob("c1ccccc1O"), new CLOB("c1ccccc1O")));
        assertEquals(0, JCFunctionsClob.equals(chunkedClob("c1ccccc1O"), new CLOB("c1ccccc1N")));
        // When an existing CLOB is given, the string is written over its start and the rest is
        // kept, so ab over xyC reads back as abC.
        assertEquals("abC", JCFunctionsClob.clobToString(JCFunctionsClob.stringToTmpClob("ab", new CLOB("xyC"))));
        // A null string gives a null LOB, and clobToString of null is null as well.
        assertNull(JCFunctionsClob.stringToTmpClob(null, null));
        assertNull(JCFunctionsClob.clobToString(null));
        // After freeTemporary the LOB reads back as the empty string, not as null.
        JCFunctionsClob.freeTemporary(c);
        assertEquals("", JCFunctionsClob.clobToString(c));
    }

    @Test
    void blobHelpers() throws Exception {
        // The BLOB helpers mirror the CLOB ones, with bytes in place of characters.
        BLOB b = JCFunctionsBlob.stringToTmpBlob(BIG, null);
        assertEquals(BIG, JCFunctionsBlob.blobToString(b));
        assertEquals(1, JCFunctionsBlob.equals(b, new BLOB(BIG.getBytes())));
        assertEquals(0, JCFunctionsBlob.equals(b, new BLOB("C".getBytes())));
        assertEquals(0, JCFunctionsBlob.equals(null, b));
        assertEquals(1, JCFunctionsBlob.equals(chunkedBlob("c1ccccc1O"), new BLOB("c1ccccc1O".getBytes())));
        assertEquals(0, JCFunctionsBlob.equals(chunkedBlob("c1ccccc1O"), new BLOB("c1ccccc1N".getBytes())));
        assertNull(JCFunctionsBlob.stringToTmpBlob(null, null));
        assertNull(JCFunctionsBlob.blobToString(null));
        JCFunctionsBlob.freeTemporary(b);
        assertEquals("", JCFunctionsBlob.blobToString(b));
    }

    @Test
    void javaScriptEscaping() throws Exception {
        // Double quote, single quote, backslash and newline each gain a backslash, and the slash
        // in </b> becomes \/.
        String text = "say \"hi\"\n<b>it's</b>\\";
        String js = "say \\\"hi\\\"\\n<b>it\\'s<\\/b>\\\\";
        // Each class offers a ToStr form that returns a String and a form that returns a new LOB.
        // All four results must match.
        assertEquals(js, JCFunctionsClob.convertForJavaScriptToStr(new CLOB(text)));
        assertEquals(js, JCFunctionsClob.clobToString(JCFunctionsClob.convertForJavaScript(new CLOB(text))));
        assertEquals(js, JCFunctionsBlob.convertForJavaScriptToStr(new BLOB(text.getBytes())));
        assertEquals(js, JCFunctionsBlob.blobToString(JCFunctionsBlob.convertForJavaScript(new BLOB(text.getBytes()))));
        // Null input gives null from both forms.
        assertNull(JCFunctionsClob.convertForJavaScript(null));
        assertNull(JCFunctionsBlob.convertForJavaScriptToStr(null));
    }
}
