/*
 * Exercises the domain index lifecycle on one host started with the chemistry server: create,
 * drop, truncate, alter, rebuild, statistics, suspend and resume, plus JChem table management.
 * Creation is checked with fingerprint, chemical term, duplicate filtering and standardizer
 * parameters. Helpers build a three-molecule indexed table, read single values from
 * SA.JChemProperties, and run indexAlter with a commit. Each test uses its own table and index
 * prefix, so tests share the host but not their data. Results are checked through the index
 * tables, the data dictionary views and the properties tables rather than through return values
 * alone.
 */
package beldetia.jchem.cartridge;

import static beldetia.jchem.cartridge.HostFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Domain indexes of the cartridge, built and kept by the chemistry server (index table NAME_JCX). */
class IndexingTest {

    /**
     * Runs once for the class, so every test works in the same SA schema on the same host.
     */
    @BeforeAll
    static void host() throws Exception {
        HostFixture.startWithChemServer();
    }

    /** Table T of ethanol, benzene and acetic acid with index I on it; returns the runner's output. */
    private static String createIndex(String table, String index, String params) throws Exception {
        // The three rows get ids 1, 2 and 3. The fixture returns the runner's output, which is
        // empty when CREATE INDEX succeeds.
        return HostFixture.indexedTable(table, "(1, 'CCO'), (2, 'c1ccccc1'), (3, 'CC(=O)O')", index, params);
    }

    private static String property(String name) throws Exception {
        // Reads the first matching property value.
        List<String> rows = HostFixture.query("SELECT prop_value FROM SA.JChemProperties WHERE prop_name = '"
                + name + "'");
        // Null means no such property row exists, which the tests use to check that a property was
        // removed.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static int alter(String table, String index, String params, int option) throws Exception {
        // The index and its base table are both in SA, with no partition and column MOL. The
        // option picks the kind of alter; 0, 1 and 2 are used below, and 5 is rejected.
        int result = Indexing.indexAlter("SA", index, null, "SA", table, null, "MOL", params, option);
        // Committing here lets the following queries and calls see the altered index tables and
        // properties.
        HostFixture.commit();
        return result;
    }

    @Test
    void create() throws Exception {
        assertEquals("", createIndex("IXC_T", "IXC_I",
                "FP_SIZE=8, FP_BIT=2, PAT_LENGTH=6, AUTOCALCCT=mass(), AUTOCALCCTWCN=HAC:heavyAtomCount(), "
                + "DUPLICATEFILTERING=y, TDF=y, STD_CONFIG=aromatize, threadCnt=2"));
        // Each row is rid, canonical SMILES, formula, sortable formula, ct_1 (from
        // AUTOCALCCT=mass()) and HAC (from AUTOCALCCTWCN), joined by tabs. Ethanol, for example,
        // gives 46.068521 and 3 heavy atoms.
        assertEquals(Arrays.asList("1\tOCC\tC2H6O\tC002H006O001\t46.068521\t3", "2\tc1ccccc1\tC6H6\tC006H006\t78.11206\t6",
                "3\tO=C(O)C\tC2H4O2\tC002H004O002\t60.052045\t4"), HostFixture.query("SELECT rid, cd_smiles, "
                + "cd_formula, cd_sortable_formula, ct_1, hac FROM SA.IXC_I_JCX ORDER BY cd_id"));
        // FP_SIZE=8 gives eight CD_FP columns.
        assertEquals("8", HostFixture.queryOne("SELECT count(*) FROM all_tab_cols WHERE owner = 'SA' "
                + "AND table_name = 'IXC_I_JCX' AND column_name LIKE 'CD_FP%'"));
        // Expects the index table, its update log table _UL and the properties table.
        assertEquals("3", HostFixture.queryOne("SELECT count(*) FROM all_tables WHERE owner = 'SA' "
                + "AND table_name IN ('IXC_I_JCX', 'IXC_I_JCX_UL', 'JCHEMPROPERTIES')"));
        // JC_IDX_PROPERTY maps the index SA.IXC_I to its index table.
        assertEquals("SA.IXC_I_JCX", HostFixture.queryOne(
                "SELECT prop_value FROM SA.JC_IDX_PROPERTY WHERE prop_name = 'SA.IXC_I.idxTable'"));
        String p = "idxtable.SA.IXC_I_JCX.";
        // Eight fingerprint columns are stored as 256 bits, that is 32 bits per column (8 × 32).
        assertEquals("256", property(p + "fingerprint.numberOfBits"));
        assertEquals("true", property(p + "tautomerDuplicateFiltering"));
        assertEquals("aromatize", property(p + "standardizerConfig"));
        assertEquals("heavyAtomCount()", property(p + "chemTermColumn.HAC"));

        // Row 4 repeats the ethanol of row 1, and one of the two new rows is left out of the
        // lenient index below.
        HostFixture.exec("INSERT INTO IXC_T VALUES (4, 'OCC'), (5, 'C1CC')");
        HostFixture.commit();
        // With duplicate filtering, creation stops at row 4 and reports code 103 with the rowid of
        // the earlier copy.
        assertTrue(run("CREATE INDEX IXC_D ON IXC_T(mol) INDEXTYPE IS SA.JC_IDXTYPE PARAMETERS('DUPLICATEFILTERING=y')")
                .startsWith("ERROR: 103~Structure is a duplicate of structure with ROWID 1"));
        // The failed index is still defined, so it can be dropped without error.
        assertEquals("", run("DROP INDEX IXC_D"));
        // HALTONERROR=never goes on past rows that fail, so five base rows give four index rows.
        assertEquals("", run("CREATE INDEX IXC_N ON IXC_T(mol) INDEXTYPE IS SA.JC_IDXTYPE PARAMETERS('HALTONERROR=never')"));
        assertEquals("4", HostFixture.queryOne("SELECT count(*) FROM SA.IXC_N_JCX"));
        // An unknown TABLETYPE is refused with code 105.
        assertEquals("ERROR: 105~Invalid type: proteins",
                run("CREATE INDEX IXC_E ON IXC_T(mol) INDEXTYPE IS SA.JC_IDXTYPE PARAMETERS('TABLETYPE=proteins')"));
    }

    @Test
    void dropRemovesTheIndexAndTheLastIndexTheSchemaMetadata() throws Exception {
        // A separate schema lets the test see what dropping the last index of a schema leaves
        // behind.
        HostFixture.exec("CREATE SCHEMA IXD");
        createIndex("IXD_T", "IXD.IXD_I", "AUTOCALCCT=mass()");
        // The first index in a schema creates that schema's own JC_IDX_PROPERTY table.
        assertEquals("1", HostFixture.queryOne("SELECT count(*) FROM all_tables WHERE owner = 'IXD' "
                + "AND table_name = 'JC_IDX_PROPERTY'"));
        // A descriptor set is added so the drop also has to remove its descriptor table and
        // sequence.
        Indexing.indexAlter("IXD", "IXD_I", null, "SA", "IXD_T", null, "MOL", "addMdDesc=CNT:counts", 0);
        HostFixture.commit();
        // The output is not checked; the queries below verify the result.
        run("DROP INDEX IXD.IXD_I");
        // After the last index is dropped, only JChemProperties and its _CR table remain. No
        // sequences and no idxtable properties are left.
        assertEquals(Arrays.asList("JCHEMPROPERTIES", "JCHEMPROPERTIES_CR"), HostFixture.query(
                "SELECT table_name FROM all_tables WHERE owner = 'IXD' ORDER BY 1"));
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM all_sequences WHERE sequence_owner = 'IXD'"));
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM IXD.JChemProperties WHERE prop_name LIKE 'idxtable.%'"));
    }

    @Test
    void truncate() throws Exception {
        createIndex("IXT_T", "IXT_I", null);
        // The base table is emptied first; indexTruncate then clears the index table and returns
        // 0.
        HostFixture.exec("TRUNCATE TABLE IXT_T");
        assertEquals(0, Indexing.indexTruncate("SA", "IXT_I", null, "SA", "IXT_T"));
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM SA.IXT_I_JCX"));
    }

    @Test
    void alterChemTermColumnsAndMolecularDescriptors() throws Exception {
        createIndex("IXA_T", "IXA_I", "AUTOCALCCTWCN=HAC:heavyAtomCount()");
        // Removes the HAC term column and adds a formula term, which becomes ct_1 and is filled
        // for the three existing rows.
        assertEquals(0, alter("IXA_T", "IXA_I", "delAutoCalcCtWcn=HAC, addAutoCalcCt=formula()", 0));
        assertEquals(Arrays.asList("C2H6O", "C6H6", "C2H4O2"),
                HostFixture.query("SELECT ct_1 FROM SA.IXA_I_JCX ORDER BY cd_id"));
        // Removing the column also deletes its chemTermColumn property.
        assertNull(property("idxtable.SA.IXA_I_JCX.chemTermColumn.HAC"));
        assertEquals(0, alter("IXA_T", "IXA_I", "addMdDesc=CNT:counts", 0));
        // Adds a configuration to the CNT descriptor; the CNT table holds one row per indexed
        // molecule, three here.
        assertEquals(0, alter("IXA_T", "IXA_I", "addMdConf=CNT:near:0.5", 0));
        assertEquals("3", HostFixture.queryOne("SELECT count(*) FROM SA.IXA_I_JCX_MD_CNT"));
        assertTrue(Indexing.getIndexStatistics("SA", "IXA_I", null).contains("Molecular descriptors: CNT (counts)"));
        // The configuration is removed before its descriptor, and removing the descriptor drops
        // its table.
        assertEquals(0, alter("IXA_T", "IXA_I", "delMdConf=CNT:near", 0));
        assertEquals(0, alter("IXA_T", "IXA_I", "delMdDesc=CNT", 0));
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM all_tables WHERE table_name = 'IXA_I_JCX_MD_CNT'"));
        // Option 1 with no parameters returns -1, while option 5 is refused with an exception.
        assertEquals(-1, alter("IXA_T", "IXA_I", null, 1));
        assertThrows(IllegalArgumentException.class, () -> alter("IXA_T", "IXA_I", null, 5));
        assertThrows(UnsupportedOperationException.class,
                () -> Indexing.exchangePartitions("SA", "IXA_I", null, "SA", "X"));
    }

    @Test
    void rebuild() throws Exception {
        createIndex("IXR_T", "IXR_I", "AUTOCALCCT=formula()");
        // Damages formula and ct_1, resets the version to 0, deletes base row 2 and adds an update
        // log entry, all before the rebuild.
        HostFixture.exec("UPDATE SA.IXR_I_JCX SET cd_formula = 'X', ct_1 = 'Y'");
        HostFixture.exec("UPDATE SA.JChemProperties SET prop_value = '0' WHERE prop_name = 'idxtable.SA.IXR_I_JCX.version'");
        HostFixture.exec("DELETE FROM IXR_T WHERE id = 2");
        HostFixture.exec("INSERT INTO SA.IXR_I_JCX_UL VALUES (SA.IXR_I_JCX_USQ.nextval, 'u', 'c')");
        HostFixture.commit();
        // Option 2 rebuilds: formulas are recomputed and deleted row 2 disappears. ct_1 keeps 'Y'
        // because SKIPAUTOCALCCT=y. The version becomes 1, absoluteStereo is stored and the update
        // log is emptied.
        assertEquals(0, alter("IXR_T", "IXR_I", "SKIPAUTOCALCCT=y, ABSOLUTESTEREO=true", 2));
        assertEquals(Arrays.asList("1\tC2H6O\tY", "3\tC2H4O2\tY"),
                HostFixture.query("SELECT rid, cd_formula, ct_1 FROM SA.IXR_I_JCX ORDER BY cd_id"));
        assertEquals("1", property("idxtable.SA.IXR_I_JCX.version"));
        assertEquals("true", property("idxtable.SA.IXR_I_JCX.absoluteStereo"));
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM SA.IXR_I_JCX_UL"));
    }

    @Test
    void statistics() throws Exception {
        createIndex("IXS_T", "IXS_I", "FP_SIZE=4");
        String stats = Indexing.getIndexStatistics("SA", "IXS_I", null);
        // The statistics text lists the index table and its row count on separate lines.
        assertTrue(stats.contains("Index table: SA.IXS_I_JCX\nRows: 3\n"), stats);
        // FP_SIZE=4 is reported as 128 bits (4 × 32).
        assertTrue(stats.contains("Fingerprint: 128 bits"), stats);
    }

    @Test
    void suspendAndResume() throws Exception {
        createIndex("IXU_T", "IXU_I", null);
        Indexing.suspendIndexUpdate("SA", "IXU_I", null, "bulk load");
        HostFixture.exec("INSERT INTO IXU_T VALUES (4, 'CCN')");
        // While suspended, the insert call still returns null, but the row only goes to the _JSU
        // log with dmltype 0.
        assertNull(JCartDml.insertMolIntoIndexTable("CCN", "SA", "IXU_I", null, "SA", "IXU_T", "MOL", "4"));
        HostFixture.commit();
        assertEquals("1", HostFixture.queryOne("SELECT count(*) FROM SA.IXU_I_JSU WHERE dmltype = 0"));
        // Resuming applies the logged insert, so row 4 is indexed as NCC and the log is emptied.
        Indexing.resumeIndexUpdate("SA", "IXU_I", null, null);
        assertFalse(Indexing.isIdxUpdateSuspended("SA", "IXU_I", null));
        assertEquals("NCC", HostFixture.queryOne("SELECT cd_smiles FROM SA.IXU_I_JCX WHERE rid = '4'"));
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM SA.IXU_I_JSU"));
    }

    @Test
    void chemTermColumns() throws Exception {
        createIndex("IXCT_T", "IXCT_I", "AUTOCALCCT=mass(), AUTOCALCCTWCN=HAC:heavyAtomCount()");
        // Reading by index and reading by table and column give the same terms, in column order.
        assertEquals(Arrays.asList("mass()", "heavyAtomCount()"),
                Arrays.asList((Object[]) ChemTermColSupport.getAutoCalcCtsARR("SA", "IXCT_I", null).getArray()));
        assertEquals(Arrays.asList("mass()", "heavyAtomCount()"),
                Arrays.asList((Object[]) ChemTermColSupport.getAutoCalcCtsByColARR("SA", "IXCT_T", "MOL").getArray()));
        // an expression over 200 characters is kept in prop_value_ext
        String longTerm = "mass()" + " + mass()".repeat(30);
        // The stored expression is 276 characters: 6 for the first mass() plus 30 × 9 for the
        // repeats.
        JcMetaDataFunctions.getJspInstance().setProperty("SA.JChemProperties",
                "idxtable.SA.IXCT_I_JCX.chemTermColumn.LONGCT", longTerm);
        assertTrue(Arrays.asList((Object[]) ChemTermColSupport.getAutoCalcCtsARR("SA", "IXCT_I", null).getArray())
                .contains(longTerm));
        // getChemTermColumn maps the long expression back to its column name LONGCT.
        assertEquals("LONGCT", new ChemTermColSupport(JavaStoredProcSession.instance()).getChemTermColumn(
                "SA.JChemProperties", "SA.IXCT_I_JCX", false, longTerm));
    }

    @Test
    void jchemTables() throws Exception {
        // The tableType=molecules option is stored as property value 0, as checked below.
        JcTableFunctions.createJChemTable("IXJ_T", "SA.JChemProperties", 16, 2, 6, "name VARCHAR2(50)", null, 0,
                "tableType=molecules");
        HostFixture.commit();
        // The listing names tables with their schema prefix.
        assertTrue(Arrays.asList((Object[]) JcTableFunctions.listJChemTablesArr("SA.JChemProperties").getArray())
                .contains("SA.IXJ_T"));
        assertEquals("0", property("table.SA.IXJ_T.tableType"));
        // Only the structure is inserted and the version is reset to 0, so REGENERATETABLE during
        // index creation has to fill cd_smiles and cd_formula.
        HostFixture.exec("INSERT INTO IXJ_T (cd_id, cd_structure, cd_hash) VALUES (IXJ_T_SQ.nextval, X'43434F', 0)");
        HostFixture.exec("UPDATE SA.JChemProperties SET prop_value = '0' WHERE prop_name = 'table.SA.IXJ_T.version'");
        HostFixture.commit();
        assertEquals("", run("CREATE INDEX IXJ_I ON IXJ_T(cd_structure) INDEXTYPE IS SA.JC_IDXTYPE "
                + "PARAMETERS('REGENERATETABLE=true')"));
        assertEquals("OCC\tC2H6O", HostFixture.query("SELECT cd_smiles, cd_formula FROM IXJ_T").get(0));
        // The index records which properties table its JChem table belongs to.
        assertEquals("SA.JChemProperties", HostFixture.queryOne(
                "SELECT prop_value FROM SA.JC_IDX_PROPERTY WHERE prop_name = 'SA.IXJ_I.JChemProperties'"));
        assertEquals("", run("DROP INDEX IXJ_I"));
        // Dropping the JChem table removes every table with its prefix and its table properties.
        JcTableFunctions.dropJChemTable("IXJ_T", "SA.JChemProperties");
        HostFixture.commit();
        assertEquals("0", HostFixture.queryOne("SELECT count(*) FROM all_tables WHERE table_name LIKE 'IXJ_T%'"));
        assertNull(property("table.SA.IXJ_T.version"));
    }
}
