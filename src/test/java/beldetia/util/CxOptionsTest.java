/*
 * Tests both option syntaxes of CxOptions. The first is name:value entries separated by blanks.
 * The second uses a given separator and delimiter, with a list of allowed names and a list of
 * names that may repeat. Lookups ignore case, and missing options fall back to a default or to
 * null.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CxOptionsTest {

    @Test
    void searchOptionsAreNameColonValueSeparatedByBlanks() {
        // Two blanks between entries are accepted as one separator.
        CxOptions options = new CxOptions("t:s  maxTime:1000 earlyResults:true");
        assertEquals("s", options.getStringValue("T"));
        // Names match in any case. A missing name gives the supplied default, as with 7, or null.
        assertEquals(1000, options.getIntValue("MAXTIME", 0));
        assertTrue(options.getBoolValue("earlyResults", false));
        assertEquals(7, options.getIntValue("threadCnt", 7));
        assertNull(options.getStringValue("simThreshold"));
        // toString output parses back to the same values.
        assertEquals(new CxOptions(options.toString()).getStringValue("maxTime"), "1000");
    }

    @Test
    void indexParametersUseCommasAndEqualsAndOnlyTheAllowedNames() {
        String[] allowed = {"IDXSUBTYPE", "addAutoCalcCt", "haltOnError"};
        // The second array lists the names that may repeat, and their values are kept in order as
        // a list.
        CxOptions options = new CxOptions(allowed, new String[] {"addAutoCalcCt"},
                "idxSubType=fp, ADDAUTOCALCCT=mass(), addAutoCalcCt=formula()", ",", '=');
        assertEquals("fp", options.getStringValue("IdxSubType"));
        assertEquals(List.of("mass()", "formula()"), options.getValueList("addautocalcct"));
        // An allowed name that was never given yields null, not an empty list.
        assertNull(options.getValueList("haltOnError"));
        // A name outside the allowed list throws, and so does a repeat of a name that may not
        // repeat.
        assertThrows(IllegalArgumentException.class,
                () -> new CxOptions(allowed, "tablespace=users", ",", '='));
        assertThrows(IllegalArgumentException.class,
                () -> new CxOptions(allowed, "haltOnError=y, haltOnError=n", ",", '='));
    }

    @Test
    void removedOptionsAndNullStringsGiveDefaults() {
        CxOptions options = new CxOptions("structureType:queries");
        // Removal ignores case too.
        options.removeOption("STRUCTURETYPE");
        assertNull(options.getStringValue("structureType"));
        assertFalse(new CxOptions(null).getBoolValue("x", false));
        // A null string is an empty option set, while an entry with no colon throws.
        assertThrows(IllegalArgumentException.class, () -> new CxOptions("noValueHere"));
    }
}
