/*
 * Tests IndexingInfo in three ways: its static parsing of the error-handling option, the flag bits
 * for duplicate filtering, and its constructor's check of the insert-session count. A helper
 * builds instances with every other constructor argument fixed, so each case changes a single
 * value.
 */
package beldetia.jchem.cartridge.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IndexingInfoTest {

    /**
     * Only the fifteenth argument, the flags, varies. The sixteenth argument 1 is accepted here,
     * while the last test shows that 2 is refused.
     */
    private static IndexingInfo withDuplicateFiltering(int flags) {
        return new IndexingInfo("S", "T", "S", "I", null, null, 0, "S.JCP", null, 1, "MOL",
                null, null, null, flags, 1);
    }

    @Test
    void errorHandlingOptionsMapToTheThreeModesCaseInsensitively() {
        assertEquals("true", IndexingInfo.parseErrorHandlingOption(null));
        assertEquals("true", IndexingInfo.parseErrorHandlingOption("Y"));
        assertEquals("true", IndexingInfo.parseErrorHandlingOption("I"));
        assertEquals("false", IndexingInfo.parseErrorHandlingOption("C"));
        assertEquals("false", IndexingInfo.parseErrorHandlingOption("False"));
        assertEquals("never", IndexingInfo.parseErrorHandlingOption("NF"));
        assertThrows(IllegalArgumentException.class,
                () -> IndexingInfo.parseErrorHandlingOption("maybe"));
    }

    @Test
    void duplicateFilteringBitsCombine() {
        // Flag 3 turns on unique-like filtering, but 2 alone does not, and 2 is not duplicate
        // filtering either.
        assertTrue(withDuplicateFiltering(3).isUniqueLikeDuplicateFiltering());
        assertFalse(withDuplicateFiltering(2).isUniqueLikeDuplicateFiltering());
        assertFalse(withDuplicateFiltering(2).isDuplicateFiltering());
        // Flag 5 turns on tautomer filtering, while 1 does not.
        assertTrue(withDuplicateFiltering(5).isTautomerDuplicateFiltering());
        assertFalse(withDuplicateFiltering(1).isTautomerDuplicateFiltering());
    }

    @Test
    void onlyOneInsertSessionIsAccepted() {
        // A sixteenth argument of 2 makes the constructor throw.
        assertThrows(IllegalArgumentException.class, () -> new IndexingInfo("S", "T", "S", "I",
                null, null, 0, "S.JCP", null, 1, "MOL", null, null, null, 0, 2));
    }
}
