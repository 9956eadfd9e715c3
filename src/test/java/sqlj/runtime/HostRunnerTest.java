/*
 * Runs one script of commands through HostRunner.run and checks the exit code and the whole
 * printed text. The script mixes plain SQL, cartridge calls with quoted, empty and NULL arguments,
 * and domain-index DDL; CREATE TABLE, DROP INDEX and setMasterProperty print no line.
 */
package sqlj.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.cartridge.HostFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The host runner end to end: SQL, calls as a call spec makes them, domain-index DDL. */
class HostRunnerTest {

    @Test
    void runsCommands() throws Exception {
        HostFixture.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream flushes on each line, so bytes holds all output once run returns; lines
        // end with System.lineSeparator(), hence the join below.
        int exitCode = HostRunner.run(new String[] {
            "sql CREATE TABLE runner_mols(id INT, mol CLOB)",
            "call JCFunctionsClob.equals 'C C' 'C C'",
            "call JCFunctionsBlob.stringToTmpBlob 'it''s\\nCCO' NULL",
            "call JCFunctionsClob.clobToString ''",
            "CREATE INDEX runner_idx ON runner_mols(mol) INDEXTYPE IS sa.jc_idxtype PARAMETERS('NOSUCH=1')",
            "sql SELECT index_name, column_name FROM all_ind_columns WHERE table_name = 'RUNNER_MOLS'",
            "sql SELECT domidx_opstatus FROM all_indexes WHERE ityp_name = 'JC_IDXTYPE' AND index_name = 'RUNNER_IDX'",
            "DROP INDEX runner_idx",
            "sql SELECT count(*) FROM all_indexes WHERE index_name = 'RUNNER_IDX'",
            "call JcMetaDataFunctions.setMasterProperty SA runner.key v1",
            "call JcMetaDataFunctions.getMasterProperty SA runner.key",
            "call JCFunctionsClob.equals 'x'",
        }, null, new PrintStream(bytes, true));
        // Exit code 1 is expected even though the script keeps running past each ERROR line to its
        // end.
        assertEquals(1, exitCode);
        // The index rejected for NOSUCH is still listed with column MOL and status FAILED until
        // DROP INDEX brings its count to 0.
        assertEquals(String.join(System.lineSeparator(), "1", "it's", "CCO", "NULL",
                "ERROR: 105~Unknown option: NOSUCH", "RUNNER_IDX\tMOL", "FAILED", "0", "v1",
                "ERROR: No public beldetia.jchem.cartridge.JCFunctionsClob.equals takes these 1 arguments",
                ""), bytes.toString());
    }
}
