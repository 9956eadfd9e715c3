/*
 * Tests the log text built for each change type and the replay of stored updates as log rows for
 * new caches. An in-memory H2 database receives the prepared insert. logsForNewCaches binds the
 * log text to the first parameter and the cache id to the second, and the tests expect a row for
 * every stored update under every cache named.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateLogCacheTest {

    @Test
    void logTextsNameTheChangeAndDeletesOnlyWhenSupported() {
        // A single change carries its id after a colon, as in Insert:42. Bulk types give a plural
        // word and ignore the id.
        assertEquals("Insert:42", UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_INSERT, 42, false));
        assertEquals("Update:7", UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_UPDATE, 7, false));
        assertEquals("Inserts", UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_INSERTS, 0, false));
        assertEquals("Updates", UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_UPDATES, 0, false));
        // Delete texts use Deleted and appear only when the last flag is true.
        assertEquals("Deleted:3", UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_DELETE, 3, true));
        assertEquals("Deletes", UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_DELETES, 0, true));
        // With the flag false the same delete gives null.
        assertNull(UpdateLogCache.createLogInfo(UpdateLogCache.CACHE_TYPE_DELETE, 3, false));
        // An unknown type code also gives null.
        assertNull(UpdateLogCache.createLogInfo((byte) 9, 3, true));
    }

    @Test
    void everyCachedUpdateIsReplayedToEachNewCache() throws Exception {
        UpdateLogCache cache = new UpdateLogCache();
        // An insert and then an update of row 1 are held in memory until caches are named.
        cache.storeUpdate(UpdateLogCache.CACHE_TYPE_INSERT, 1);
        cache.storeUpdate(UpdateLogCache.CACHE_TYPE_UPDATE, 1);
        ArrayList<String> caches = new ArrayList<>(List.of("c1", "c2"));
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:updatelog")) {
            Statement st = conn.createStatement();
            st.execute("create table ul (update_info varchar(20), cache_id varchar(32))");
            // One prepared statement serves every row, and each cache receives the whole list.
            cache.logsForNewCaches(caches,
                    conn.prepareStatement("insert into ul (update_info, cache_id) values (?, ?)"));
            ResultSet rs = st.executeQuery(
                    "select cache_id || '/' || update_info from ul order by 1");
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            // Two updates times two caches gives four rows, sorted here by the joined text.
            assertEquals(List.of("c1/Insert:1", "c1/Update:1", "c2/Insert:1", "c2/Update:1"), rows);
        }
    }

    @Test
    void aFullCacheReplaysTheLatestUpdatesOldestFirst() throws Exception {
        UpdateLogCache cache = new UpdateLogCache();
        // 10003 inserts go in, and only the latest 10000 are expected back, so ids 1 to 3 are
        // dropped.
        for (int id = 1; id <= 10003; id++) {
            cache.storeUpdate(UpdateLogCache.CACHE_TYPE_INSERT, id);
        }
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:updatelogwrap")) {
            Statement st = conn.createStatement();
            // The auto-increment column n records the order of the inserts, and that order is what
            // is checked.
            st.execute("create table ul (n int auto_increment, update_info varchar(20), cache_id varchar(32))");
            cache.logsForNewCaches(new ArrayList<>(List.of("c1")),
                    conn.prepareStatement("insert into ul (update_info, cache_id) values (?, ?)"));
            ResultSet rs = st.executeQuery("select update_info from ul order by n");
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            assertEquals(10000, rows.size());
            // The first row is Insert:4 and the last is Insert:10003, so the replay starts at the
            // oldest entry kept.
            assertEquals("Insert:4", rows.get(0));
            assertEquals("Insert:10003", rows.get(9999));
        }
    }
}
