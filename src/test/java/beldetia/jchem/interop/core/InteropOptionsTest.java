/*
 * Checks both directions of the mapping between table-type names and the codes 0 to 4.
 */
package beldetia.jchem.interop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InteropOptionsTest {

    @Test
    void tableTypesAreReadInPluralAndSingularCaseInsensitively() {
        // Molecules gives 0, reaction 1, anystructures 2, markush 3 and query 4. Names match in
        // any case, either singular or plural.
        assertEquals(0, InteropOptions.tableTypeStringToInt("Molecules"));
        assertEquals(1, InteropOptions.tableTypeStringToInt("reaction"));
        assertEquals(2, InteropOptions.tableTypeStringToInt("ANYSTRUCTURES"));
        assertEquals(3, InteropOptions.tableTypeStringToInt("markush"));
        assertEquals(4, InteropOptions.tableTypeStringToInt("query"));
        // Both query and queries give 4, so a plural is more than an added s.
        assertEquals(4, InteropOptions.tableTypeStringToInt("queries"));
        // A name outside the table throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> InteropOptions.tableTypeStringToInt("proteins"));
    }

    @Test
    void tableTypesAreWrittenInPlural() {
        // Codes map back to plural names, and a code outside the table throws.
        assertEquals("reactions", InteropOptions.tableTypeToString(1));
        assertEquals("queries", InteropOptions.tableTypeToString(4));
        assertThrows(IllegalArgumentException.class, () -> InteropOptions.tableTypeToString(9));
    }
}
