/*
 * JUnit tests that search the domain index IS_I, built once in index() on a host that also runs
 * the chemistry server in this JVM, so index() must finish before any test. Most tests go through
 * scan or similarity: each takes a fresh scan number, starts the search, and fetch then drains the
 * hits in batches of two before cleanup. The tests share the static counter and the host's single
 * connection. perfectSearchInTransaction adds row 8 and then rolls it back, so the other tests
 * still see the seven original rows.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Searches through a domain index: scan and fetch, similarity, hit count, chemical term and user
 * function scans, hit colouring, field lookups, end-of-call disposal. Table IS_T holds 1 benzene,
 * 2 toluene, 3 ethanol, 4 naphthalene, 5 benzoic acid, 6 ethylamine, 7 phenol; its rowids are
 * its ids.
 */
class IndexSearchTest {

    /**
     * Pre-incremented before each use, so the first search gets 1001; no two searches share a
     * number, and each number keys getRowids and cleanup for its own search only.
     */
    private static long scanNum = 1000;

    @BeforeAll
    static void index() throws Exception {
        HostFixture.startWithChemServer();
        // An empty host runner output means CREATE INDEX printed nothing; null params leave out
        // the PARAMETERS clause.
        assertEquals("", HostFixture.indexedTable("IS_T", "(1, 'c1ccccc1'), (2, 'Cc1ccccc1'), (3, 'CCO'),"
                + " (4, 'c1ccc2ccccc2c1'), (5, 'OC(=O)c1ccccc1'), (6, 'CCN'), (7, 'Oc1ccccc1')", "IS_I", null));
    }

    /** indexScan (CLOB or BLOB form), then the fetch in batches of 2 and the close: the sorted hit ids, or the error. */
    private static String scan(boolean blob, String operator, String predicate, String query, String options)
            throws Exception {
        long n = ++scanNum;
        // indexScan returns null on success and otherwise an error string with a numeric code and
        // '~', such as "101~Cannot read structure".
        String error = blob
                ? JCFunctionsBlob.indexScan("SA", "IS_I", null, "SA", "IS_T", "MOL", operator, null, predicate,
                        new BLOB(query.getBytes()), options, n)
                : JCFunctionsClob.indexScan("SA", "IS_I", null, "SA", "IS_T", "MOL", operator, null, predicate,
                        new CLOB(query), options, n);
        // Ends the database call between the scan and the fetches; the fetch that follows relies
        // on the scan's results outliving the end of call.
        EndOfCallRegistry.endOfCall();
        return (error != null) ? error : fetch(n);
    }

    private static String fetch(long n) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // getRowids answers null once the hits are used up, which ends the loop; five hits come
        // back as batches of 2, 2 and 1.
        for (ResultSet rs = JFunctions.getRowids(n, 2); rs != null; rs = JFunctions.getRowids(n, 2)) {
            int batch = 0;
            for (; rs.next(); batch++) {
                ids.add(Integer.valueOf(rs.getString(1)));
            }
            // A non-null batch is never empty and never holds more rows than asked for.
            assertTrue(batch > 0 && batch <= 2);
            EndOfCallRegistry.endOfCall();
        }
        // Releases the scan's state once its hits are drained.
        JFunctions.cleanup(n);
        // Sorting makes the result independent of the order the hits arrive in, e.g. "1,2,4,5,7".
        return ids.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    @Test
    void scanAndFetch() throws Exception {
        // Every compound with a benzene ring matches; ethanol (3) and ethylamine (6) have no ring.
        assertEquals("1,2,4,5,7", scan(false, "contains", "= 1", "c1ccccc1", null));
        assertEquals("1,2,4,5,7", scan(true, "contains", "= 1", "c1ccccc1", "earlyResults:2"));
        assertEquals("1,2,3,5", scan(true, "compare", "= 1", "OC(=O)c1ccccc1", "t:r earlyResults:3 transport:rmi"));
        assertEquals("2", scan(false, "equals", "= 1", "Cc1ccccc1", null));
        assertEquals("2", scan(false, "compare", "= 1", "Cc1ccccc1", "t:f"));
        assertEquals("3,5,7", scan(false, "matchcount", "= 1", "CO", "earlyResults:1"));
        // maxHitCount:2 keeps two hits of the five, here 1 and 2.
        assertEquals("1,2", scan(false, "contains", "= 1", "c1ccccc1", "maxHitCount:2"));
        // No hits gives an empty string, not null.
        assertEquals("", scan(false, "contains", "= 1", "[Fe]", "maxTime:60000"));
        // With earlyResults the bad query comes back as a "101~" error string, while without
        // options the same query throws instead.
        assertTrue(scan(true, "contains", "= 1", "C1CC(", "earlyResults:10").startsWith("101~Cannot read structure"));
        Exception e = assertThrows(Exception.class, () -> scan(false, "contains", "= 1", "C1CC(", null));
        assertTrue(e.getMessage().contains("StructureFormatException: Cannot read structure"));
    }

    @Test
    void perfectSearchInTransaction() throws Exception {
        // Row 8 is then inserted and indexed without a commit: the t:d searches find it next to 3,
        // while the t:p search finds only 3.
        assertEquals("3", scan(false, "compare", "= 1", "OCC", "t:d"));
        HostFixture.exec("INSERT INTO IS_T VALUES (8, 'CCO')");
        JCFunctionsClob.insertMolIntoIndexTable(new CLOB("CCO"), "SA", "IS_I", null, "SA", "IS_T", "MOL", "8");
        assertEquals("3,8", scan(false, "compare", "= 1", "OCC", "t:d"));
        assertEquals("3,8", scan(false, "compare", "= 1", "OCC", "t:d earlyResults:1"));
        assertEquals("3", scan(false, "compare", "= 1", "OCC", "t:p"));
        // Undoes row 8, so the later searches and the other tests see the seven committed rows.
        HostFixture.start().rollback();
        assertEquals("", scan(false, "compare", "= 1", "CCCO", "t:d"));
        assertTrue(scan(false, "compare", "= 1", "C1CC(", "t:d").startsWith("101~"));
    }

    private static String similarity(boolean blob, String query, String type, String predicate, String options)
            throws Exception {
        long n = ++scanNum;
        String error = blob
                ? JCFunctionsBlob.getSimilarity(new BLOB(query.getBytes()), type, predicate, options, "SA", "IS_I",
                        null, "SA", "IS_T", "MOL", n)
                : JCFunctionsClob.getSimilarity(new CLOB(query), type, predicate, options, "SA", "IS_I", null,
                        "SA", "IS_T", "MOL", n);
        // Unlike scan, no end of call is simulated between the search and the fetch.
        return (error != null) ? error : fetch(n);
    }

    @Test
    void similarity() throws Exception {
        assertEquals("1,2,4", similarity(false, "Cc1ccccc1", "similarity", "> 0.5", null));
        assertEquals("2", similarity(true, "Cc1ccccc1", "similarity", ">= 1", null));
        assertEquals("1,2,4", similarity(true, "Cc1ccccc1", "dissimilarity", "< 0.5", "dissimilarityMetric:tanimoto"));
        // compare with t:t and simThreshold:0.5 gives the same hits as getSimilarity with "> 0.5".
        assertEquals("1,2,4", scan(false, "compare", "= 1", "Cc1ccccc1", "t:t simThreshold:0.5"));
        assertEquals("", similarity(false, "[Fe]", "similarity", "> 0.5", null));
        assertTrue(similarity(false, "C1CC(", "similarity", "> 0.5", null).startsWith("101~"));
    }

    @Test
    void hitCount() throws Exception {
        // getHitCount returns the count itself, with no fetch; 5 matches the benzene substructure
        // scan.
        assertEquals(5, JCFunctionsClob.getHitCount("SA", "IS_I", null, "SA", "IS_T", "MOL", null, "contains", null,
                "= 1", new CLOB("c1ccccc1"), null));
        assertEquals(3, JCFunctionsBlob.getHitCount("SA", "IS_I", null, "SA", "IS_T", "MOL", null, "contains", null,
                "= 1", new BLOB("c1ccccc1".getBytes()), "maxHitCount:3"));
        assertEquals(0, JCFunctionsClob.getHitCount("SA", "IS_I", null, "SA", "IS_T", "MOL", null, "contains", null,
                "= 1", new CLOB("[Fe]"), null));
        // With evaluate, the query is null and the chemical term goes in the options; only
        // naphthalene and benzoic acid weigh over 100.
        assertEquals(2, JCFunctionsBlob.getHitCount("SA", "IS_I", null, "SA", "IS_T", "MOL", null, "evaluate", null,
                "= 1", null, "mass() > 100"));
        assertThrows(Exception.class, () -> JCFunctionsClob.getHitCount("SA", "IS_I", null, "SA", "IS_T", "MOL",
                null, "contains", null, "= 1", new CLOB("C1CC("), null));
    }

    @Test
    void chemTermAndUserFunctionScans() throws Exception {
        assertEquals("4,5", scan(false, "evaluate", "= 1", "", "mass() > 100"));
        // The comparison may sit in the predicate instead: "> 100" with "mass()" gives the same
        // hits as "= 1" with "mass() > 100".
        assertEquals("4,5", scan(true, "evaluate", "> 100", "", "mass()"));
        assertEquals("", scan(false, "evaluate", "= 1", "", "mass() > 1000"));
        assertTrue(scan(false, "evaluate", "= 1", "", "mass( > 1").startsWith("105~Unsupported chemical term"));
        // user operator IS_LONGER: the length of the target's SMILES
        HostFixture.exec("INSERT INTO SA.jc_idx_udop VALUES ('IS_LONGER', 'length', ',', NULL)");
        HostFixture.commit();
        // The inserted SMILES have lengths 9, 14, 14 and 9 for ids 2, 4, 5 and 7; benzene's 8 is
        // not above 8, and the other rows are shorter.
        assertEquals("2,4,5,7", scan(false, "is_longer", "> 8", "x", null));
        // The longest SMILES has 14 characters, so nothing exceeds 20.
        assertEquals("", scan(true, "is_longer", "> 20", "x", null));
        assertEquals("105~Unknown operator: is_nosuch", scan(false, "is_nosuch", "= 1", "x", null));
    }

    /** The number of atoms of a molfile that carry an atom map number. */
    private static long mapped(Object molfile) throws Exception {
        String text = (molfile instanceof CLOB) ? JCFunctionsClob.clobToString((CLOB) molfile)
                : JCFunctionsBlob.blobToString((BLOB) molfile);
        // Atom lines of a V2000 molfile split into 16 fields, and field 13 is the atom map number;
        // bond and header lines have fewer fields and are not counted.
        return text.lines().map(l -> l.trim().split("\\s+")).filter(f -> f.length == 16 && !f[13].equals("0")).count();
    }

    @Test
    void hitColorAndAlign() throws Exception {
        Object[] clobs = (Object[]) JCFunctionsClob.hitColorAndAlignOptions("SA", "IS_T", "MOL", new CLOB("c1ccccc1"),
                "2,3", null, null).getArray();
        assertEquals(2, clobs.length);
        assertEquals(6, mapped(clobs[0]));
        assertEquals(0, mapped(clobs[1]));
        Object[] blobs = (Object[]) JCFunctionsBlob.hitColorAndAlignOptions("SA", "IS_T", "MOL",
                new BLOB("CO".getBytes()), "5", null, null).getArray();
        // CO maps onto two atoms of benzoic acid (5).
        assertEquals(2, mapped(blobs[0]));
        assertThrows(Exception.class, () -> JCFunctionsClob.hitColorAndAlignOptions("SA", "IS_T", "MOL",
                new CLOB("C1CC("), "2", null, null));
    }

    @Test
    void fieldLookups() throws Exception {
        assertEquals("1", JCFunctionsClob.getMolsByField("cd_formula", "SA", "IS_I", null, "SA", "IS_T",
                new CLOB("C6H6"), 0));
        // "OCC" finds ethanol, which is stored as "CCO", so the lookup does not compare the raw
        // text.
        assertEquals("3", JCFunctionsBlob.getMolsByField("cd_smiles", "SA", "IS_I", null, "SA", "IS_T",
                new BLOB("OCC".getBytes()), 0));
        assertEquals("", JCFunctionsClob.getMolsByField("cd_formula", "SA", "IS_I", null, "SA", "IS_T",
                new CLOB("C99"), 0));
        assertThrows(Exception.class, () -> JCFunctionsClob.getMolsByField("no_such_col", "SA", "IS_I", null,
                "SA", "IS_T", new CLOB("x"), 0));
    }

    @Test
    void endOfCallDisposesRegisteredScans() throws Exception {
        JchemSearch search = (JchemSearch) RmiDirectory.instance().getServer("JchemSearchServer");
        SearchInfo info = new SearchInfo(JCartIndexDescriptor.get(JavaStoredProcSession.instance(), "SA", "IS_I",
                null, "SA", "IS_T", "MOL"), null, 0, "= 1", "c1ccccc1", "contains", null, true, null, null);
        // Two scans run the same search; only the first is registered for disposal at the end of
        // the call.
        TableScan registered = search.search(info);
        TableScan kept = search.search(info);
        CallCleanUp.registerResultRef(registered);
        EndOfCallRegistry.endOfCall();
        // The registered scan was disposed by endOfCall and yields null, while the unregistered
        // one still returns all five hits and must be disposed by hand.
        assertNull(registered.getNextHits());
        assertEquals(5, kept.getNextHits().length);
        kept.dispose();
    }
}
