/*
 * Drives MultiResultSet with stub children that report a fixed number of remaining rows and record
 * their cleanup by name, so the order of child cleanup can be checked.
 */
package beldetia.jchem.cartridge.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The scan of a query with several structures: one child result set after the other. */
class MultiResultSetTest {

    /**
     * getRowids returns null because no rows are read here. Only the counts and the cleanup order
     * matter.
     */
    private static JCCartResultSet child(String name, int remaining, List<String> cleaned) {
        return new JCCartResultSet() {
            public int getNrRemainingRowids() {
                return remaining;
            }

            public ResultSet getRowids(int count) {
                return null;
            }

            public void cleanup() {
                cleaned.add(name);
            }
        };
    }

    @Test
    void closingEarlyCleansUpTheCurrentAndTheRemainingChildren() throws Exception {
        List<String> cleaned = new ArrayList<>();
        MultiResultSet set = new MultiResultSet();
        set.add(child("a", 0, cleaned));
        set.add(child("b", 2, cleaned));
        set.add(child("c", 5, cleaned));
        // Asking for the count moves past a, which has 0 rows, and cleans it up on the way. b's
        // count of 2 is reported while c has not been touched yet.
        assertEquals(2, set.getNrRemainingRowids());
        assertEquals(List.of("a"), cleaned);
        // Cleanup releases the current child and every child not yet reached, in insertion order.
        set.cleanup();
        assertEquals(List.of("a", "b", "c"), cleaned);

        cleaned.clear();
        // A set that was never read still cleans up its only child.
        MultiResultSet unread = new MultiResultSet();
        unread.add(child("d", 1, cleaned));
        unread.cleanup();
        assertEquals(List.of("d"), cleaned);
    }
}
