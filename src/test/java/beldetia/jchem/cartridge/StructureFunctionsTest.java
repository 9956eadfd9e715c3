/*
 * Runs the structure operators and functions against a chemistry server started once for the
 * class. Calls go through the string entry point execFunction and through the CLOB and BLOB
 * variants. Results come back as text, with numbers written as decimal strings and LOB results
 * read back through the helpers. The error cases check which exception type reaches the caller.
 */
package beldetia.jchem.cartridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cartridge.rmi.IllegalOptionException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The structure functions and operators without an index, answered by the chemistry server. */
class StructureFunctionsTest {

    @BeforeAll
    static void host() throws Exception {
        HostFixture.startWithChemServer();
    }

    /**
     * Only operator, target, query and options are supplied. The nulls and the fresh one-element
     * array fill the remaining parameters, which these tests leave empty.
     */
    private static String exec(String operator, String target, String query, String options)
            throws Exception {
        return JFunctions.execFunction(operator, target, query, options, null, null, null, null,
                null, null, null, new String[1]);
    }

    @Test
    void operatorsCompareTargetAndQuery() throws Exception {
        // contains gives 1 when the query is found in the target: phenol holds the benzene ring,
        // while ethanol does not.
        assertEquals("1", exec("contains", "c1ccccc1O", "c1ccccc1", ""));
        assertEquals("0", exec("contains", "CCO", "c1ccccc1", ""));
        // equals ignores how the SMILES is written, since Oc1ccccc1 and c1ccccc1O are the same
        // molecule. Phenol against benzene gives 0.
        assertEquals("1", exec("equals", "Oc1ccccc1", "c1ccccc1O", ""));
        assertEquals("0", exec("equals", "c1ccccc1O", "c1ccccc1", ""));
        // matchcount counts hits, and the query CO is found twice in OCCO.
        assertEquals("2", exec("matchcount", "OCCO", "CO", ""));
        // compare takes its mode from the options string t:s, and here it answers 1 just as
        // contains does.
        assertEquals("1", exec("compare", "c1ccccc1O", "c1ccccc1", "t:s"));
        // Similarity values may be written with a decimal comma, so the comma becomes a point
        // before parsing. The same molecule written two ways gives 1.0 and a dissimilarity of 0.0.
        assertEquals(1.0, Double.parseDouble(exec("similarity", "CCO", "OCC", "").replace(',', '.')));
        assertEquals(0.0, Double.parseDouble(exec("dissimilarity", "CCO", "OCC", "").replace(',', '.')));
        // evaluate_x reads a chemTerms:-prefixed expression from the options and takes a null
        // query. evaluate takes a bare expression in the same place.
        assertEquals("C6H6O", exec("evaluate_x", "c1ccccc1O", null, "chemTerms:formula()"));
        assertEquals("46.068521", exec("evaluate", "CCO", null, "mass()"));
    }

    @Test
    void lobFormsOfTheOperators() throws Exception {
        CLOB[] clobResult = new CLOB[1];
        // The LOB forms return the same 0 or 1 text, and each takes a one-element array of its own
        // LOB type.
        assertEquals("1", JCFunctionsClob.execFunctionC("contains", new CLOB("c1ccccc1O"),
                new CLOB("c1ccccc1"), "", null, null, null, null, null, null, null, clobResult));
        BLOB[] blobResult = new BLOB[1];
        assertEquals("0", JCFunctionsBlob.execFunctionB("contains", new BLOB("CCO".getBytes()),
                new BLOB("c1ccccc1".getBytes()), "", null, null, null, null, null, null, null, blobResult));
        // evaluateArr returns a SQL array whose elements are BLOBs. Each holds a result as text,
        // here the mass of ethanol.
        Object[] masses = (Object[]) JCFunctionsBlob.evaluateArr(new BLOB("CCO".getBytes()),
                "chemTerms:mass()", null, null, null, null, null, null).getArray();
        assertEquals("46.068521", JCFunctionsBlob.blobToString((BLOB) masses[0]));
    }

    @Test
    void badOptionsAndStructuresAreRefused() {
        // Filter options such as CTFILTER and queryFilter are refused with IllegalOptionException.
        // An unknown operator name gives IllegalArgumentException.
        assertThrows(IllegalOptionException.class, () -> exec("contains", "CCO", "C", "CTFILTER:mass()>1"));
        assertThrows(IllegalOptionException.class, () -> exec("contains", "CCO", "C", "queryFilter:x"));
        assertThrows(IllegalArgumentException.class, () -> exec("overlaps", "CCO", "C", ""));
        // The unclosed branch in C(C cannot be parsed. The exception that surfaces carries the
        // name StructureFormatException in its message, so the type is checked through the text.
        Exception e = assertThrows(Exception.class, () -> JCFunctionsClob.getMolweight(new CLOB("C(C"),
                null, null, null, null, null, null));
        assertTrue(e.getMessage().contains("StructureFormatException"), e.getMessage());
    }

    @Test
    void propertiesAndValues() throws Exception {
        // Weight and formula come back as strings. calcMolProp returns a CLOB, and calcValue takes
        // the property name as its fourth argument.
        assertEquals("46.068521", JCFunctionsClob.getMolweight(new CLOB("CCO"), null, null, null, null, null, null));
        assertEquals("C6H6O", JCFunctionsBlob.getMolformula(new BLOB("Oc1ccccc1".getBytes()), null, null, null, null, null, null));
        assertEquals("C2H6O", JCFunctionsClob.clobToString(JCFunctionsClob.calcMolProp(new CLOB("CCO"),
                "molformula", null, null, null, null, null, null)));
        assertEquals("94.111465", JCFunctionsClob.calcValue(new CLOB("Oc1ccccc1"), null, null, "molweight",
                null, null, null, null, null));
    }

    @Test
    void formatConversion() throws Exception {
        // Converting SMILES to mol gives a molfile containing V2000 and M  END. Converting that
        // molfile to smiles gives OCC, trimmed in case a line end follows.
        String molfile = JCFunctionsClob.clobToString(JCFunctionsClob.molconvertc(new CLOB("CCO"), null,
                "mol", null, null, null, null, null, null, null));
        assertTrue(molfile.contains("V2000") && molfile.contains("M  END"), molfile);
        BLOB smiles = JCFunctionsBlob.molconvertb(new BLOB(molfile.getBytes()), null, "smiles", null,
                null, null, null, null, null, null);
        assertEquals("OCC", JCFunctionsBlob.blobToString(smiles).trim());
    }

    @Test
    void reactionsStandardizerAndUserFunctions() throws Exception {
        // The mapped reaction deprotonates a carboxylic acid, so acetic acid yields acetate.
        // Ethanol has no match, and react returns null.
        CLOB reaction = new CLOB("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]");
        assertEquals("O=C([O-])C", JCFunctionsClob.clobToString(JCFunctionsClob.react(reaction,
                new CLOB("CC(=O)O"), null, null, null, null, null, null)));
        assertNull(JCFunctionsClob.react(reaction, new CLOB("CCO"), null, null, null, null, null, null));
        // reactArr returns its products as a SQL array, and for this reactant the test expects
        // exactly one.
        Object[] products = (Object[]) JCFunctionsClob.reactArr(reaction, new CLOB("OC(=O)CC(=O)O"),
                null, null, null, null, null).getArray();
        assertEquals(1, products.length);
        // The aromatize action turns the alternating-bond form of benzene into c1ccccc1.
        assertEquals("c1ccccc1", JCFunctionsClob.clobToString(JCFunctionsClob.standardize(
                new CLOB("C1=CC=CC=C1"), "aromatize", null)));
        // concat with the separator , applied to a,b returns the bytes ab.
        assertArrayEquals("ab".getBytes(), JCFunctionsBlob.blobToByteArray(
                JCFunctionsBlob.sendUserFunc("concat", ",", new BLOB("a,b".getBytes()))));
    }
}
