/*
 * Exercises the text-encoding functions on a scratch LOB table. encode stores the given bytes in a
 * new row and returns its id, and the test expects consecutive ids from the sequence. recode
 * rewrites that row in place, and table names that are empty or carry extra text end in
 * SQLException.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import oracle.sql.BLOB;

import org.junit.jupiter.api.Test;

/** ASP text: encode into a new row of a LOB table, recode a row in place. */
class JcAspFunctionsTest {

    @Test
    void encodeAndRecode() throws Exception {
        HostFixture.exec("CREATE TABLE asp_blobs(id NUMBER(10), blob_loc BLOB)");
        HostFixture.exec("CREATE SEQUENCE asp_blobs_sq");
        long id = JcAspFunctions.encode(new BLOB("abcdef".getBytes()), null, "asp_blobs", "sa.asp_blobs_sq");
        String row = "SELECT utf8tostring(blob_loc), octet_length(blob_loc) FROM asp_blobs WHERE id = ";
        assertEquals("abcdef\t6", HostFixture.query(row + id).get(0));
        // With a null charset, recode turns the six stored bytes into three characters: abcdef
        // reads back as ace, length 3.
        JcAspFunctions.recode(null, "asp_blobs", id);
        assertEquals("ace\t3", HostFixture.query(row + id).get(0));

        // UTF-16BE doubles the byte count, so three characters are stored as six octets. The
        // sequence name works with or without a schema prefix.
        long id2 = JcAspFunctions.encode(new BLOB("xyz".getBytes()), "UTF-16BE", "asp_blobs", "asp_blobs_sq");
        assertEquals(id + 1, id2);
        assertEquals("6", HostFixture.query(row + id2).get(0).split("\t")[1]);

        // An empty table name must fail with the code ORA-44004 in the message. A name followed by
        // a second statement must fail as well.
        SQLException e = assertThrows(SQLException.class, () -> JcAspFunctions.encode(
                new BLOB("a".getBytes()), null, "", "asp_blobs_sq"));
        assertTrue(e.getMessage().contains("ORA-44004"), e.getMessage());
        assertThrows(SQLException.class, () -> JcAspFunctions.recode(null, "asp_blobs; DROP TABLE x", id));
    }
}
