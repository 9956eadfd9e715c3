// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.Chemistry;
import beldetia.util.CxOptions;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Compares one query with one target structure ("MolSearchServer"). Search types: 2
 * substructure, 5 exact, -1 the options' "t" value (s substructure, p perfect, d duplicate =
 * perfect, e exact, f full, r superstructure; none = substructure). A structure is
 * standardized with stdrConfig when its stdrNeeded flag is set. Stereo and tautomer flags are
 * not taken into account.
 */
public class MolSearchImpl implements MolSearch {

    public boolean search(int structureType, int searchType, byte[] query, String stdrConfig,
            boolean queryStdrNeeded, boolean targetResetAromaticity, String options,
            boolean absoluteStereo, byte[] target, boolean targetStdrNeeded,
            boolean genericTautomer, boolean protectTautomerChirality) {
        String type = searchTypeName(searchType, options);
        return Chemistry.matches(read(query, queryStdrNeeded ? stdrConfig : null),
                read(target, targetStdrNeeded ? stdrConfig : null), type);
    }

    public int matchCount(int structureType, byte[] query, String stdrConfig,
            boolean queryStdrNeeded, boolean targetResetAromaticity, String options,
            boolean absoluteStereo, byte[] target, boolean targetStdrNeeded,
            boolean genericTautomer, boolean protectTautomerChirality) {
        return Chemistry.matchCount(read(query, queryStdrNeeded ? stdrConfig : null),
                read(target, targetStdrNeeded ? stdrConfig : null));
    }

    private static IAtomContainer read(byte[] structure, String stdrConfig) {
        return ChemServer.read(JFunctions.decodeDbString(structure), stdrConfig);
    }

    /** The search type as Chemistry.matches names it. */
    static String searchTypeName(int searchType, String options) {
        if (searchType == 2) {
            return "substructure";
        }
        if (searchType == 5) {
            return "exact";
        }
        if (searchType != -1) {
            throw new IllegalArgumentException("Unknown search type: " + searchType);
        }
        String t = new CxOptions(options).getStringValue("t", "s").toLowerCase();
        if (t.equals("s")) {
            return "substructure";
        } else if (t.equals("p") || t.equals("d")) {
            return "perfect";
        } else if (t.equals("e")) {
            return "exact";
        } else if (t.equals("f")) {
            return "full";
        } else if (t.equals("r")) {
            return "superstructure";
        }
        throw new IllegalOptionException("Unknown search type option t:" + t);
    }
}
