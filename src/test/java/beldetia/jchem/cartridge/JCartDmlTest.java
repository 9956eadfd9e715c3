/*
 * Calls the cartridge's DML entry points directly, as the database would after a base table
 * change, and checks the index tables, JChem tables and update logs that result. Helpers build a
 * two-molecule indexed table, look up rowids, search through indexScan and paged getRowids calls,
 * and read update log entries. Each search takes a fresh scan number from a static counter,
 * fetches rowids in batches until null and then cleans up that scan. JChem table inserts report
 * failures through the @JCHEM_CORE_PKG_LASTERROR variable, read by a helper. Several tests compare
 * log entries to show which DML calls log and which are replayed to caches.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.chemserver.ChemServer;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sqlj.runtime.HostRunner;

/**
 * Index maintenance on DML of an indexed table (called after the base row changed, as the
 * database would), JChem table DML, reading JChem table rows back, and the update logs.
 * Base tables have INT primary keys, so their rowids are their ids.
 */
class JCartDmlTest {

    /**
     * Properties table shared by the JChem table tests in this class.
     */
    private static final String JCPT = "SA.JChemProperties";
    /**
     * Static counter for scan numbers, so every search in the class gets a distinct id; the first
     * search uses 7001.
     */
    private static long scanNum = 7000;

    @BeforeAll
    static void host() throws Exception {
        HostFixture.startWithChemServer();
    }

    /** Table T of 1 ethanol, 2 benzene (column MOL) with index I; fails unless the runner succeeds. */
    private static void indexed(String table, String index, String params) throws Exception {
        // Fails the test unless the runner's output is empty.
        assertEquals("", HostFixture.indexedTable(table, "(1, 'CCO'), (2, 'c1ccccc1')", index, params));
    }

    private static String rowid(String table, int id) throws Exception {
        // Gives the rowid text of the base row with that id, which the index DML calls take as the
        // row key.
        return HostFixture.queryOne("SELECT rowid FROM " + table + " WHERE id = " + id);
    }

    /** The rowids an index finds with contains, sorted and joined by commas. */
    private static String search(String table, String index, String query) throws Exception {
        // Pre-increment, so the number is new before it is used.
        long n = ++scanNum;
        // Runs a contains query with condition "= 1"; null means success. The scan number ties
        // this call to the later getRowids and cleanup calls.
        assertNull(JCFunctionsClob.indexScan("SA", index, null, "SA", table, "MOL", "contains", null, "= 1",
                new CLOB(query), null, n));
        // Ends the call as the database would between the scan and the fetches, so the scan state
        // must survive end-of-call processing.
        EndOfCallRegistry.endOfCall();
        List<String> rids = new ArrayList<>();
        // Each call returns a result set of up to 100 rowids, and null once the scan is used up.
        for (ResultSet rs = JFunctions.getRowids(n, 100); rs != null; rs = JFunctions.getRowids(n, 100)) {
            while (rs.next()) {
                rids.add(rs.getString(1));
            }
        }
        // Frees the scan's state for this number.
        JFunctions.cleanup(n);
        // Sorting makes the result independent of the order the index returns hits in.
        Collections.sort(rids);
        return String.join(",", rids);
    }

    /** The update_info rows of a log table written for the chemistry server's cache. */
    private static List<String> log(String logTable) throws Exception {
        // Filtering by the current server's cache id keeps only the entries written for that
        // cache.
        return HostFixture.query("SELECT update_info FROM " + logTable + " WHERE cache_id = '"
                + ChemServer.current().getCacheId() + "' ORDER BY update_id");
    }

    private static String ids(ARRAY array) throws Exception {
        // Gives text such as "[1, 2]" for a cd_id array.
        return Arrays.toString((Object[]) array.getArray());
    }

    private static String lastError() throws Exception {
        return HostFixture.queryOne("SELECT @JCHEM_CORE_PKG_LASTERROR");
    }

    @Test
    void indexMaintenance() throws Exception {
        indexed("JDM_T", "JDM_I", "AUTOCALCCTWCN=HAC:heavyAtomCount()");
        // A descriptor set makes every later DML call also maintain the JDM_I_JCX_MD_CNT table.
        Indexing.indexAlter("SA", "JDM_I", null, "SA", "JDM_T", null, "MOL", "addMdDesc=CNT:counts", 0);
        HostFixture.exec("INSERT INTO JDM_T VALUES (3, 'CCN'), (4, 'CCCl')");
        // Inserts go through both the String and the CLOB entry points, and updates through the
        // String and BLOB ones.
        assertNull(JCartDml.insertMolIntoIndexTable("CCN", "SA", "JDM_I", null, "SA", "JDM_T", "MOL",
                rowid("JDM_T", 3)));
        JCFunctionsClob.insertMolIntoIndexTable(new CLOB("CCCl"), "SA", "JDM_I", null, "SA", "JDM_T", "MOL",
                rowid("JDM_T", 4));
        // The base rows change first; each update call then gets both the old and the new
        // structure.
        HostFixture.exec("UPDATE JDM_T SET mol = CASE id WHEN 1 THEN 'CCCO' ELSE 'Cc1ccccc1' END WHERE id < 3");
        assertNull(JCartDml.updateMolIndexTable("CCO", "CCCO", "SA", "JDM_I", null, "SA", "JDM_T", "MOL",
                rowid("JDM_T", 1)));
        JCFunctionsBlob.updateMolIndexTable(new BLOB("c1ccccc1".getBytes()), new BLOB("Cc1ccccc1".getBytes()),
                "SA", "JDM_I", null, "SA", "JDM_T", "MOL", rowid("JDM_T", 2));
        // The rowid is taken before the delete, since the row cannot be looked up afterwards.
        String rid4 = rowid("JDM_T", 4);
        HostFixture.exec("DELETE FROM JDM_T WHERE id = 4");
        JCartDml.deleteMolFromIndexTable("SA", "JDM_I", null, "SA", "JDM_T", rid4);
        // An unreadable structure returns code 101 as a string instead of throwing, and nothing is
        // indexed for it.
        assertTrue(JCartDml.insertMolIntoIndexTable("C1CC(", "SA", "JDM_I", null, "SA", "JDM_T", "MOL", "9")
                .startsWith("101~Cannot read structure"));
        HostFixture.commit();

        // Rows 1 to 3 keep their cd_id with the new structures, and row 4 is gone. HAC is
        // recomputed: 4 for CCCO, 7 for the toluene, 3 for CCN.
        assertEquals(Arrays.asList("1\t1\tOCCC\tC3H8O\t4", "2\t2\tc1ccc(cc1)C\tC7H8\t7", "3\t3\tNCC\tC2H7N\t3"),
                HostFixture.query("SELECT cd_id, rid, cd_smiles, cd_formula, hac FROM SA.JDM_I_JCX ORDER BY cd_id"));
        assertEquals(Arrays.asList("1", "2", "3"), HostFixture.query("SELECT cd_id FROM SA.JDM_I_JCX_MD_CNT ORDER BY 1"));
        // Entries follow the order of the calls; the failed insert adds none.
        assertEquals(Arrays.asList("Insert:3", "Insert:4", "Update:1", "Update:2", "Deleted:4"), log("SA.JDM_I_JCX_UL"));
        // N finds only row 3; Cl finds nothing because row 4 was deleted.
        assertEquals("3", search("JDM_T", "JDM_I", "N"));
        assertEquals("", search("JDM_T", "JDM_I", "Cl"));
    }

    @Test
    void fingerprintIndexAndSuspendedUpdates() throws Exception {
        HostFixture.exec("CREATE TABLE JDF_T (id INT PRIMARY KEY, fp VARCHAR2(32))");
        HostFixture.exec("INSERT INTO JDF_T VALUES (1, '1111')");
        HostFixture.commit();
        // idxSubType=fp indexes the bit-string column; HostRunner.run returns true when the
        // statement succeeds.
        assertTrue(HostRunner.run(HostFixture.start(), "CREATE INDEX JDF_I ON JDF_T(fp) INDEXTYPE IS SA.JC_IDXTYPE "
                + "PARAMETERS('FP_SIZE=1, idxSubType=fp')", System.out));
        HostFixture.exec("INSERT INTO JDF_T VALUES (2, '0101')");
        // Fingerprint values go through the same insert, update and delete calls as structures.
        assertNull(JCartDml.insertMolIntoIndexTable("0101", "SA", "JDF_I", null, "SA", "JDF_T", "FP", "2"));
        HostFixture.exec("UPDATE JDF_T SET fp = '0011' WHERE id = 2");
        assertNull(JCartDml.updateMolIndexTable("0101", "0011", "SA", "JDF_I", null, "SA", "JDF_T", "FP", "2"));
        HostFixture.exec("DELETE FROM JDF_T WHERE id = 1");
        JCartDml.deleteMolFromIndexTable("SA", "JDF_I", null, "SA", "JDF_T", "1");
        // After suspending, the insert of row 3 only reaches the _JSU log.
        Indexing.suspendIndexUpdate("SA", "JDF_I", null, "bulk load");
        HostFixture.exec("INSERT INTO JDF_T VALUES (3, '1')");
        assertNull(JCartDml.insertMolIntoIndexTable("1", "SA", "JDF_I", null, "SA", "JDF_T", "FP", "3"));
        HostFixture.commit();
        // The log holds row 3 with dmltype 0, while the index still has only row 2, with its
        // updated value.
        assertEquals("3\t0", HostFixture.query("SELECT rid, dmltype FROM SA.JDF_I_JSU").get(0));
        assertEquals(Arrays.asList("2\t12"), HostFixture.query("SELECT rid, cd_fp1 FROM SA.JDF_I_JCX"));
        // Resuming applies the logged insert, so row 3 joins the index.
        Indexing.resumeIndexUpdate("SA", "JDF_I", null, null);
        assertEquals(Arrays.asList("2\t12", "3\t1"), HostFixture.query("SELECT rid, cd_fp1 FROM SA.JDF_I_JCX ORDER BY rid"));
    }

    @Test
    void duplicateFiltering() throws Exception {
        // The insert of OCC for row 3 is refused as a duplicate of the ethanol in row 1, and
        // nothing is indexed for it.
        indexed("JDD_T", "JDD_I", "DUPLICATEFILTERING=y, EXCLUSIVEDF=y, TDF=y");
        HostFixture.exec("INSERT INTO JDD_T VALUES (3, 'OCC')");
        assertEquals("103~Structure is a duplicate of structure with ROWID 1",
                JCartDml.insertMolIntoIndexTable("OCC", "SA", "JDD_I", null, "SA", "JDD_T", "MOL", "3"));
        HostFixture.exec("UPDATE JDD_T SET mol = 'CCN' WHERE id = 3");
        // With its base row now CCN, row 3 can be inserted under the same rowid.
        assertNull(JCartDml.insertMolIntoIndexTable("CCN", "SA", "JDD_I", null, "SA", "JDD_T", "MOL", "3"));
        // The update is refused because the new structure matches the benzene of row 2, even
        // though its SMILES text differs; row 3 stays NCC.
        assertEquals("103~Structure is a duplicate of structure with ROWID 2", JCartDml.updateMolIndexTable(
                "CCN", "C1=CC=CC=C1", "SA", "JDD_I", null, "SA", "JDD_T", "MOL", "3"));
        // an index without a duplicateFiltering property does not filter
        HostFixture.exec("DELETE FROM SA.JChemProperties WHERE prop_name = 'idxtable.SA.JDD_I_JCX.duplicateFiltering'");
        // With the property gone, a second OCC is accepted, so the index ends with two ethanol
        // rows.
        HostFixture.exec("INSERT INTO JDD_T VALUES (4, 'OCC')");
        assertNull(JCartDml.insertMolIntoIndexTable("OCC", "SA", "JDD_I", null, "SA", "JDD_T", "MOL", "4"));
        HostFixture.commit();
        assertEquals(Arrays.asList("1\tOCC", "2\tc1ccccc1", "3\tNCC", "4\tOCC"),
                HostFixture.query("SELECT rid, cd_smiles FROM SA.JDD_I_JCX ORDER BY rid"));
    }

    @Test
    void jchemTableInsertUpdateDelete() throws Exception {
        // The extra columns name and cnt are user fields, while mw and hac are filled from the
        // chemical term properties set next.
        JcTableFunctions.createJChemTable("JDJ_T", JCPT, 16, 2, 6,
                "name VARCHAR2(50), cnt NUMBER(10), mw NUMBER, hac INTEGER", null, 0, "tableType=molecules");
        JcMetaDataFunctions.getJspInstance().setProperty(JCPT, "table.SA.JDJ_T.chemTermColumn.MW", "mass()");
        JcMetaDataFunctions.getJspInstance().setProperty(JCPT, "table.SA.JDJ_T.chemTermColumn.HAC", "heavyAtomCount()");
        // JDJ_S feeds a query-based insert in which OCC repeats CCO; JDJ_E holds a NULL molecule.
        HostFixture.exec("CREATE TABLE JDJ_S (s VARCHAR2(100))");
        HostFixture.exec("INSERT INTO JDJ_S VALUES ('CCO'), ('CCCl'), ('OCC')");
        HostFixture.exec("CREATE TABLE JDJ_E (s VARCHAR2(100))");
        HostFixture.exec("INSERT INTO JDJ_E VALUES (NULL), ('BrCC')");
        HostFixture.commit();
        // One SDF record for a single carbon, with NAME and CNT data fields.
        String sdf = "\n  test\n\n  1  0  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n"
                + "> <NAME>\nmethane\n\n> <CNT>\n7\n\n$$$$\n";
        // userDefColMap maps the SDF fields to columns: NAME to name, CNT to cnt. The returned
        // array holds the new cd_id.
        assertEquals("[1]", ids(JCartDml.insertMol(sdf, "JDJ_T", JCPT, null, null, "userDefColMap:NAME=name;CNT=cnt")));
        // Newline-separated input becomes one row per line.
        assertEquals("[2, 3]", ids(JCartDml.insertMol("c1ccccc1\nCCN", "JDJ_T", JCPT, null, null, null)));
        // Input starting with SELECT is run as a query. With duplicate checking on, CCO becomes 4
        // and CCCl becomes 5, while OCC comes back as -4, the negated id of the existing copy.
        assertEquals("[4, 5, -4]", ids(JCartDml.insertMol("SELECT s FROM JDJ_S", "JDJ_T", JCPT, "TRUE", "FALSE", null)));
        // The lower-case keyword is recognized too; with "FALSE" all three rows are inserted as 6,
        // 7 and 8.
        assertEquals("[6, 7, 8]", ids(JCartDml.insertMol("select s FROM JDJ_S", "JDJ_T", JCPT, "FALSE", null, null)));
        // With the fifth argument also TRUE, a duplicate gives null and error 103 naming cd_id 5,
        // instead of a negative id.
        assertNull(JCartDml.insertMol("ClCC", "JDJ_T", JCPT, "TRUE", "TRUE", null));
        assertEquals("103~Structure is a duplicate of structure with cd_id 5", lastError());
        // An unreadable structure gives null and code 101 in the last-error variable.
        assertNull(JCartDml.insertMol("C1CC(", "JDJ_T", JCPT, null, null, null));
        assertTrue(lastError().startsWith("101~Cannot read structure"));
        assertEquals("[9]", ids(JCFunctionsBlob.insertMol(new BLOB("CCBr".getBytes()), "JDJ_T", JCPT, null, null, null)));
        // an empty molecule skips the duplicate check for its own row only
        assertEquals("[10, -9]", ids(JCartDml.insertMol("SELECT s FROM JDJ_E", "JDJ_T", JCPT, "TRUE", "FALSE", null)));
        // updateMol addresses the row by cd_id and returns 0 on success, as does the CLOB variant.
        assertEquals(0, JCartDml.updateMol("CCCC", "JDJ_T", 1, JCPT, null));
        assertEquals(0, JCFunctionsClob.updateMol(new CLOB("CCF"), "JDJ_T", 2, JCPT, null));
        // deleteMol takes a WHERE clause as text; here it removes rows 3 to 8 and 10.
        assertEquals(0, JCartDml.deleteMol("JDJ_T", "WHERE cd_id BETWEEN 3 AND 8 OR cd_id = 10", JCPT));
        HostFixture.commit();

        // Rows 1, 2 and 9 remain. Row 1 keeps name and cnt from the SDF after its update, while mw
        // and hac are recomputed.
        assertEquals(Arrays.asList("1\tCCCC\tCCCC\tC4H10\tmethane\t7\t58.122351\t4",
                "2\tCCF\tFCC\tC2H5F\tnull\tnull\t48.059579\t3", "9\tCCBr\tBrCC\tC2H5Br\tnull\tnull\t108.964704\t3"),
                HostFixture.query("SELECT cd_id, cd_structure, cd_smiles, cd_formula, name, cnt, mw, hac FROM SA.JDJ_T "
                + "ORDER BY cd_id"));
        // Single-row inserts log "Insert:id" and multi-row inserts log "Inserts", even when one
        // row is refused. The delete logs one "Deletes", and the two failed inserts log nothing.
        assertEquals(Arrays.asList("Insert:1", "Inserts", "Inserts", "Inserts", "Insert:9", "Inserts", "Update:1",
                "Update:2", "Deletes"), log("SA.JDJ_T_UL"));
    }

    @Test
    void readingBackFromJChemTables() throws Exception {
        JcTableFunctions.createJChemTable("JDR_T", JCPT, 16, 2, 6, null, null, 0, null);
        // Gives cd_id 1.
        JCartDml.insertMol("CC", "JDR_T", JCPT, null, null, null);
        HostFixture.exec("CREATE TABLE JDR_B (id INT PRIMARY KEY, mol VARCHAR2(100))");
        HostFixture.commit();
        // One index is on the JChem table's structure column, the other on an empty plain table.
        assertTrue(HostRunner.run(HostFixture.start(), "CREATE INDEX JDR_I ON JDR_T(cd_structure) INDEXTYPE IS "
                + "SA.JC_IDXTYPE", System.out));
        assertTrue(HostRunner.run(HostFixture.start(), "CREATE INDEX JDR_BI ON JDR_B(mol) INDEXTYPE IS SA.JC_IDXTYPE",
                System.out));
        String rid = HostFixture.queryOne("SELECT rowid FROM SA.JDR_T WHERE cd_id = 1");
        // Looks up the structure by rowid through the index and computes the property; only the
        // leading characters are compared.
        assertEquals("C2H6", JCFunctionsClob.calcMolPropFromRowid(rid, "molformula", "SA", "JDR_I", null, "SA",
                "JDR_T").getSubString(1, 4));
        assertEquals("30.069116", new String(JCFunctionsBlob.calcMolPropFromRowid(rid, "molweight", "SA", "JDR_I",
                null, "SA", "JDR_T").getBytes(1, 9)));
        assertEquals("CC", JCFunctionsClob.molconvertCFromRowid(rid, "smiles", "SA", "JDR_I", null, "SA", "JDR_T",
                null).getSubString(1, 2));
        // JDR_B has no rows, so the rowid finds nothing and null is returned.
        assertNull(JCFunctionsClob.molconvertCFromRowid(rid, "smiles", "SA", "JDR_BI", null, "SA", "JDR_B", null));
        // an index on the JChem table's own cd_smiles column reads the structure from cd_structure
        assertTrue(HostRunner.run(HostFixture.start(), "CREATE INDEX JDR_SI ON JDR_T(cd_smiles) INDEXTYPE IS "
                + "SA.JC_IDXTYPE", System.out));
        // Evaluates mass() for the rowid through the cd_smiles index.
        assertEquals("30.069116", JFunctions.execFunction("evaluate", null, null, "mass()", rid, "SA", "JDR_SI", null,
                "SA", "JDR_T", null, new String[1]));
    }

    @Test
    void updateLogsForEveryRegisteredCacheAndReplayToNewOnes() throws Exception {
        // Its own properties table gives the test a _CR cache registry and log of its own.
        String jcpt = "SA.JDL_PROPS";
        JcTableFunctions.createJChemTable("JDL_T", jcpt, 16, 2, 6, null, null, 0, null);
        JCartDml.insertMol("CCO", "JDL_T", jcpt, null, null, null);
        JCartDml.deleteMol("JDL_T", "WHERE cd_id = 1", jcpt);
        for (String cache : new String[] {"JDL_B", "JDL_C"}) {
            // Registers a cache, then sets cache.validity_timestamp before the next insert.
            HostFixture.exec("INSERT INTO SA.JDL_PROPS_CR VALUES ('" + cache + "', 0, SYSDATE)");
            JcMetaDataFunctions.getJspInstance().setProperty(jcpt, "cache.validity_timestamp", cache);
            JCartDml.insertMol("CCN", "JDL_T", jcpt, null, null, null);
        }
        HostFixture.commit();
        // deletes are not replayed to a new cache
        assertEquals(Arrays.asList("Insert:1\tS", "Deletes\tS", "Insert:1\tJDL_B", "Insert:2\tS",
                "Insert:2\tJDL_B", "Insert:1\tJDL_C", "Insert:2\tJDL_C", "Insert:3\tS", "Insert:3\tJDL_B",
                "Insert:3\tJDL_C"),
                HostFixture.query("SELECT update_info, CASE WHEN cache_id LIKE 'JDL%' THEN cache_id ELSE 'S' END "
                + "FROM SA.JDL_T_UL ORDER BY update_id"));
    }
}
