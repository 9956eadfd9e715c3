/*
 * Writes, overwrites and reads master properties per schema, then lists them by name prefix and
 * checks that SA.JC_IDX_PROPERTY exists. Default properties are set and read without a schema, and
 * unset names give null in both stores.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Master and default properties: the master table is made on first write. */
class JcMetaDataFunctionsTest {

    @Test
    void masterAndDefaultProperties() throws Exception {
        HostFixture.start();
        JcMetaDataFunctions md = JcMetaDataFunctions.getJspInstance();
        // The later write of the same name wins, and v1 no longer appears in the prefix listing
        // below.
        md.setMasterProperty("SA", "test.master", "v1");
        md.setMasterProperty("SA", "test.master", "v2");
        assertEquals("v2", md.getMasterProperty("SA", "test.master"));
        // The 19-character prefix plus 300 letters gives 319 characters, and plus 41 letters gives
        // exactly 60. Both lengths must round-trip unchanged.
        String longValue = "http://127.0.0.1:1/" + "x".repeat(300);
        md.setMasterProperty("SA", "test.long", longValue);
        assertEquals(longValue, md.getMasterProperty("SA", "test.long"));
        String value60 = "http://127.0.0.1:1/" + "y".repeat(41);
        md.setMasterProperty("SA", "test.sixty", value60);
        assertEquals(value60, md.getMasterProperty("SA", "test.sixty"));
        ArrayList<String> like = new ArrayList<>();
        // The prefix test. gathers all three values. Their order is not checked, so they are
        // compared as sets.
        md.getProperties("SA.JC_IDX_PROPERTY", "test.", false, like);
        assertEquals(new HashSet<>(Arrays.asList("v2", longValue, value60)), new HashSet<>(like));
        // An unset name and an unknown schema both give null rather than an exception.
        assertNull(md.getMasterProperty("SA", "test.unset"));
        assertNull(md.getMasterProperty("NOSUCHSCHEMA", "test.master"));
        assertEquals("1", HostFixture.queryOne(
                "SELECT count(*) FROM all_tables WHERE owner = 'SA' AND table_name = 'JC_IDX_PROPERTY'"));

        // Default properties take no schema argument. An unknown name again yields null.
        md.setDefaultProperty("test.default", "d1");
        assertEquals("d1", md.getDefaultProperty("test.default"));
        assertNotNull(md.getMasterPropertyTimestamp());
        assertNull(md.getDefaultProperty("test.nodefault"));
    }
}
