// Part of the working replacement of the chemistry server (which cannot be had), written for this
// cartridge. CDK does the chemistry.
package beldetia.jchem.chemserver;

import beldetia.jchem.cartridge.rmi.StructureFormatException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

/**
 * The chemistry of the chemistry server: SMILES, SMARTS and MDL molfile/SDF input and output,
 * formula, mass, hash, path fingerprints, substructure and exact matching and SMIRKS reactions,
 * done with CDK; plain stand-ins for chemical terms, standardizing, hit colouring and descriptors.
 * Every molecule read is prepared the same way: implicit hydrogens set, explicit hydrogens
 * suppressed where CDK can, Kekulé bond orders, Daylight aromaticity. SMARTS input is kept as a
 * query (an IQueryAtomContainer).
 */
public class Chemistry {

    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    private static final Aromaticity AROMATICITY =
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6)));
    private static final Pattern TERM = Pattern.compile(
            "(\\w+)\\s*\\(\\s*\\)\\s*(?:(<=|>=|!=|<|>|=)\\s*([-+]?\\d+(?:\\.\\d*)?))?");
    private static final Pattern FORMULA_PART = Pattern.compile("([A-Z][a-z]*)(\\d*)");

    /** Substructure atoms: same element; a charged or isotope-labelled query atom needs the same. */
    private static final AtomMatcher SUB_ATOMS = new AtomMatcher() {
        public boolean matches(IAtom q, IAtom t) {
            return Objects.equals(q.getAtomicNumber(), t.getAtomicNumber())
                    && (charge(q) == 0 || charge(q) == charge(t))
                    && (q.getMassNumber() == null || q.getMassNumber().equals(t.getMassNumber()));
        }
    };

    /** Exact atoms: same element, charge, isotope and implicit hydrogen count. */
    private static final AtomMatcher EXACT_ATOMS = new AtomMatcher() {
        public boolean matches(IAtom q, IAtom t) {
            return Objects.equals(q.getAtomicNumber(), t.getAtomicNumber()) && charge(q) == charge(t)
                    && Objects.equals(q.getMassNumber(), t.getMassNumber())
                    && hCount(q) == hCount(t);
        }
    };

    /** Bonds: both aromatic, or neither aromatic and of the same order. */
    private static final BondMatcher BONDS = new BondMatcher() {
        public boolean matches(IBond q, IBond t) {
            return q.isAromatic() ? t.isAromatic() : !t.isAromatic() && q.getOrder() == t.getOrder();
        }
    };

    /** MDL molfile/SDF when the text has a V2000/V3000 header or "M  END", else SMILES, else SMARTS. */
    public static IAtomContainer read(String structure) {
        if (structure != null && isMolfile(structure)) {
            try (ISimpleChemObjectReader reader = structure.contains("V3000")
                    ? new MDLV3000Reader(new StringReader(structure)) : new MDLV2000Reader(new StringReader(structure))) {
                return prepare(reader.read(BUILDER.newAtomContainer()));
            } catch (Exception e) {
                throw new StructureFormatException("Cannot read structure: " + e.getMessage());
            }
        }
        return readLine(structure == null ? "" : structure.trim());
    }

    /** Every molecule of an SDF, or of a SMILES/SMARTS text with one structure a line. */
    public static List<IAtomContainer> readAll(String text) {
        List<IAtomContainer> mols = new ArrayList<IAtomContainer>();
        for (String record : records(text)) {
            mols.add(read(record));
        }
        return mols;
    }

    /**
     * The records of an SDF or molfile ("$$$$" lines end them), else the non-blank lines of a
     * SMILES/SMARTS text.
     */
    public static List<String> records(String text) {
        List<String> records = new ArrayList<String>();
        boolean sdf = isMolfile(text) || text.contains("$$$$");
        StringBuilder record = new StringBuilder();
        for (String line : text.split("\r?\n", -1)) {
            if (!sdf || line.trim().equals("$$$$")) {
                addRecord(records, sdf ? record.toString() : line);
                record.setLength(0);
            } else {
                record.append(line).append('\n');
            }
        }
        addRecord(records, record.toString());
        return records;
    }

    private static void addRecord(List<String> records, String record) {
        if (record.trim().length() > 0) {
            records.add(record);
        }
    }

    /** SMILES (a reaction as one molecule of all its parts), else SMARTS (a query). */
    private static IAtomContainer readLine(String text) {
        try {
            SmilesParser parser = new SmilesParser(BUILDER);
            return prepare(text.indexOf('>') < 0 ? parser.parseSmiles(text)
                    : ReactionManipulator.toMolecule(parser.parseReactionSmiles(text)));
        } catch (CDKException e) {
            return smarts(text, e.getMessage());
        }
    }

    private static IAtomContainer smarts(String text, String smilesError) {
        QueryAtomContainer query = new QueryAtomContainer(BUILDER);
        try {
            if (text.length() > 0 && Smarts.parse(query, text)) {
                return query;
            }
        } catch (RuntimeException e) {
            // CDK's SMARTS parser fails this way on some truncated input
        }
        throw new StructureFormatException("Cannot read structure: "
                + (smilesError != null ? smilesError : Smarts.getLastErrorMesg()));
    }

    /** Reaction SMILES/SMIRKS ("A>>B") or an MDL RXN file; its molecules prepared as read() does. */
    public static IReaction readReaction(String text) {
        IReaction reaction;
        try {
            if (text.contains("$RXN")) {
                reaction = text.contains("V3000")
                        ? new MDLRXNV3000Reader(new StringReader(text)).read(BUILDER.newReaction())
                        : new MDLRXNV2000Reader(new StringReader(text)).read(BUILDER.newReaction());
            } else {
                reaction = new SmilesParser(BUILDER).parseReactionSmiles(text.trim());
            }
            for (IAtomContainer mol : ReactionManipulator.getAllAtomContainers(reaction)) {
                prepare(mol);
            }
            return reaction;
        } catch (CDKException e) {
            if (text.contains("$RXN")) {
                throw new StructureFormatException("Cannot read reaction: " + e.getMessage());
            }
            return ReactionManipulator.toReaction(smarts(text.trim(), e.getMessage()));
        }
    }

    private static boolean isMolfile(String text) {
        return text.contains("V2000") || text.contains("V3000") || text.contains("M  END");
    }

    private static IAtomContainer prepare(IAtomContainer mol) throws CDKException {
        for (IAtom atom : mol.atoms()) {
            if (atom.getImplicitHydrogenCount() == null) { // molfiles with aromatic (type 4) bonds
                AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(mol);
                CDKHydrogenAdder.getInstance(BUILDER).addImplicitHydrogens(mol);
                break;
            }
        }
        AtomContainerManipulator.suppressHydrogens(mol);
        for (IBond bond : mol.bonds()) {
            if (bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET) {
                Kekulization.kekulize(mol);
                break;
            }
        }
        AROMATICITY.apply(mol);
        return mol;
    }

    /**
     * "smiles" (canonical, aromatic, with stereo and isotopes), "smarts" (a query's SMARTS, else
     * the SMILES), "mol"/"mdl"/"molfile" (MDL V2000), "sdf" (the molfile, data fields, "$$$$").
     * Options after ':' are ignored. A query is written as SMARTS for "smiles" too.
     */
    public static String write(IAtomContainer mol, String format) {
        String f = String.valueOf(format).trim().toLowerCase();
        f = f.indexOf(':') < 0 ? f : f.substring(0, f.indexOf(':'));
        try {
            switch (f) {
                case "smiles": case "smarts": return canonical(mol);
                case "mol": case "mdl": case "molfile": return molfile(mol, false);
                case "sdf": return molfile(mol, true);
            }
        } catch (CDKException e) {
            throw new IllegalArgumentException("Cannot write " + f + ": " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Unknown structure format: " + format);
    }

    /** Reads every molecule of the input (SMARTS when inFormat says so) and writes it in outFormat. */
    public static String convert(String structure, String inFormat, String outFormat) {
        List<IAtomContainer> mols = inFormat != null && inFormat.trim().toLowerCase().startsWith("smarts")
                ? Arrays.asList(smarts(structure.trim(), null)) : readAll(structure);
        StringBuilder out = new StringBuilder();
        for (IAtomContainer mol : mols) {
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
            out.append(write(mol, outFormat));
        }
        return out.toString();
    }

    /**
     * Canonical SMILES with stereo: the atoms put in CDK's canonical (stereo-free) order, then the
     * isomeric SMILES of that order. Molecules with stereo and symmetric atoms may get more than
     * one form; hash() and exact matching do not rely on it.
     */
    private static String canonical(IAtomContainer mol) throws CDKException {
        if (mol instanceof IQueryAtomContainer) {
            return Smarts.generate(mol);
        }
        int[] order = new int[mol.getAtomCount()];
        SmilesGenerator.create(mol, SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols, order);
        IAtomContainer copy = copy(mol);
        IAtom[] atoms = new IAtom[order.length];
        for (int i = 0; i < order.length; i++) {
            atoms[order[i]] = copy.getAtom(i);
        }
        copy.setAtoms(atoms);
        IBond[] bonds = new IBond[copy.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = copy.getBond(i);
        }
        Arrays.sort(bonds, Comparator.comparingInt((IBond b) -> Math.min(b.getBegin().getIndex(), b.getEnd().getIndex()))
                .thenComparingInt(b -> Math.max(b.getBegin().getIndex(), b.getEnd().getIndex())));
        copy.setBonds(bonds);
        return new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols).create(copy);
    }

    private static String molfile(IAtomContainer mol, boolean sdf) throws CDKException {
        IAtomContainer copy = copy(mol);
        for (IAtom atom : copy.atoms()) {
            if (atom.getPoint2d() == null && atom.getPoint3d() == null) {
                try {
                    new StructureDiagramGenerator().generateCoordinates(copy);
                } catch (Exception e) {
                    // written without coordinates
                }
                break;
            }
        }
        StringWriter out = new StringWriter();
        try {
            if (sdf) {
                try (SDFWriter writer = new SDFWriter(out)) {
                    writer.write(copy);
                }
            } else {
                try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
                    writer.write(copy);
                }
            }
        } catch (java.io.IOException e) {
            throw new CDKException(e.getMessage(), e);
        }
        return out.toString();
    }

    private static IAtomContainer copy(IAtomContainer mol) {
        try {
            return mol.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hill formula with implicit hydrogens, e.g. "C2H6O". */
    public static String formula(IAtomContainer mol) {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(mol));
    }

    /** The Hill formula with every count written as three digits, e.g. "C002H006O001". */
    public static String sortableFormula(IAtomContainer mol) {
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMULA_PART.matcher(formula(mol));
        while (m.find()) {
            sb.append(m.group(1)).append(String.format("%03d", m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2))));
        }
        return sb.toString();
    }

    /**
     * Average molecular mass (isotope-labelled atoms count with their isotope's mass), rounded to
     * 6 decimals so that the last digits do not depend on the atom order.
     */
    public static double mass(IAtomContainer mol) {
        return Math.round(1e6 * MolecularFormulaManipulator.getMass(
                MolecularFormulaManipulator.getMolecularFormula(mol), MolecularFormulaManipulator.MolWeight)) / 1e6;
    }

    /** Hash of CDK's canonical SMILES without stereo and isotopes: equal structures, equal hash. */
    public static int hash(IAtomContainer mol) {
        try {
            return mol instanceof IQueryAtomContainer ? Smarts.generate(mol).hashCode()
                    : new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols).create(mol).hashCode();
        } catch (CDKException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** "c" when the molecule has absolute stereo (molfile chiral flag set, or stereo SMILES), else "". */
    public static String flags(IAtomContainer mol) {
        for (IStereoElement<?, ?> se : mol.stereoElements()) {
            if (se.getGroupInfo() == 0) {
                return "c";
            }
        }
        return "";
    }

    /**
     * CDK path fingerprint of the given size and path depth (7 when pathLength <= 0), bit i*32+j in
     * int i bit j. CDK sets one bit a path: onesPerPattern is not used. A query gets no bits.
     */
    public static int[] fingerprint(IAtomContainer mol, int bits, int onesPerPattern, int pathLength) {
        int[] fp = new int[bits / 32];
        if (mol instanceof IQueryAtomContainer) {
            return fp;
        }
        try {
            BitSet set = new Fingerprinter(bits, pathLength > 0 ? pathLength : 7).getBitFingerprint(mol).asBitSet();
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
                fp[i >> 5] |= 1 << (i & 31);
            }
            return fp;
        } catch (CDKException e) {
            throw new IllegalArgumentException("Cannot fingerprint: " + e.getMessage(), e);
        }
    }

    /** "0101..." to ints: character i is bit i. */
    public static int[] fingerprintFromBitString(String bits) {
        int[] fp = new int[(bits.length() + 31) / 32];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                fp[i >> 5] |= 1 << (i & 31);
            }
        }
        return fp;
    }

    /**
     * "substructure": query in target; "superstructure": target in query;
     * "exact"/"perfect"/"full": the same structure (charges, isotopes, H counts and the
     * stereo of either side included).
     */
    public static boolean matches(IAtomContainer query, IAtomContainer target, String searchType) {
        switch (String.valueOf(searchType).trim().toLowerCase()) {
            case "substructure":
                return substructures(query, target).atLeast(1);
            case "superstructure":
                return substructures(target, query).atLeast(1);
            case "exact": case "perfect": case "full":
                if (query.getAtomCount() != target.getAtomCount() || query.getBondCount() != target.getBondCount()) {
                    return false;
                } else if (query instanceof IQueryAtomContainer || target instanceof IQueryAtomContainer) {
                    return query instanceof IQueryAtomContainer ? substructures(query, target).atLeast(1)
                            : substructures(target, query).atLeast(1);
                }
                return identical(query, target) && identical(target, query);
        }
        throw new IllegalArgumentException("Unknown search type: " + searchType);
    }

    private static boolean identical(IAtomContainer a, IAtomContainer b) {
        return VentoFoggia.findIdentical(a, EXACT_ATOMS, BONDS).matchAll(b).atLeast(1);
    }

    private static Mappings substructures(IAtomContainer query, IAtomContainer target) {
        if (query instanceof IQueryAtomContainer) {
            SmartsPattern.prepare(target);
            return org.openscience.cdk.isomorphism.Pattern.findSubstructure(query).matchAll(target);
        }
        return VentoFoggia.findSubstructure(query, SUB_ATOMS, BONDS).matchAll(target);
    }

    /** Number of substructure matches on distinct target atom sets. */
    public static int matchCount(IAtomContainer query, IAtomContainer target) {
        return substructures(query, target).uniqueAtoms().count();
    }

    /** Common bits over all bits set (0 when neither has bits). */
    public static double tanimoto(int[] fp1, int[] fp2) {
        return tversky(fp1, fp2, 1, 1);
    }

    /** Common bits / (common + alpha * bits only in fp1 + beta * bits only in fp2); 0 when nothing is set. */
    public static double tversky(int[] fp1, int[] fp2, double alpha, double beta) {
        int common = 0, only1 = 0, only2 = 0;
        for (int i = 0; i < Math.max(fp1.length, fp2.length); i++) {
            int a = i < fp1.length ? fp1[i] : 0, b = i < fp2.length ? fp2[i] : 0;
            common += Integer.bitCount(a & b);
            only1 += Integer.bitCount(a & ~b);
            only2 += Integer.bitCount(b & ~a);
        }
        double d = common + alpha * only1 + beta * only2;
        return d == 0 ? 0 : common / d;
    }

    /**
     * Applies a SMIRKS (or an RXN file's mapped reaction) to the reactants taken together (null and
     * empty ones skipped); one canonical SMILES for each distinct result, none when nothing matches.
     */
    public static String[] react(String reaction, String[] reactants) {
        try {
            String smirks = reaction.contains("$RXN")
                    ? new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.AtomAtomMap).create(readReaction(reaction))
                    : reaction.trim();
            Transform transform = new Transform();
            if (!Smirks.parse(transform, smirks, SmirksOption.RECOMPUTE_HYDROGENS, SmirksOption.REMOVE_UNMAPPED_FRAGMENTS)) {
                throw new IllegalArgumentException("Invalid SMIRKS: " + transform.message());
            }
            IAtomContainer mol = BUILDER.newAtomContainer();
            for (String reactant : reactants) {
                if (reactant != null && reactant.trim().length() > 0) {
                    mol.add(read(reactant));
                }
            }
            SmartsPattern.prepare(mol);
            Set<String> products = new LinkedHashSet<String>();
            for (IAtomContainer product : transform.apply(mol, Transform.Mode.Unique)) {
                products.add(canonical(prepare(product)));
            }
            return products.toArray(new String[0]);
        } catch (CDKException e) {
            throw new IllegalArgumentException("Cannot react: " + e.getMessage(), e);
        }
    }

    /**
     * Stand-in standardizer. Config words (any separators): "dearomatize" (Kekulé SMILES),
     * "addexplicith", "clean" (new 2D coordinates); "aromatize" and "removeexplicith" are what
     * read() does anyway, other words are ignored. The result is a molfile (Kekulé bonds) when the
     * input is one, else SMILES.
     */
    public static String standardize(String structure, String config) {
        IAtomContainer mol = read(structure);
        List<String> words = Arrays.asList(String.valueOf(config).toLowerCase().split("[^a-z]+"));
        if (words.contains("dearomatize")) {
            for (IAtom atom : mol.atoms()) {
                atom.setIsAromatic(false);
            }
            for (IBond bond : mol.bonds()) {
                bond.setIsAromatic(false);
            }
        }
        if (words.contains("addexplicith")) {
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(mol);
        }
        if (words.contains("clean") || words.contains("addexplicith")) {
            for (IAtom atom : mol.atoms()) {
                atom.setPoint2d(null);
                atom.setPoint3d(null);
            }
        }
        try {
            return isMolfile(structure) ? molfile(mol, false) : canonical(mol);
        } catch (CDKException e) {
            throw new IllegalArgumentException("Cannot standardize: " + e.getMessage(), e);
        }
    }

    /**
     * Chemical terms stand-in: mass(), formula(), atomCount() (all atoms, implicit hydrogens
     * included), heavyAtomCount(), bondCount() (bonds of the graph), ringCount() (SSSR), charge()
     * (sum of formal charges); "term op number" with op one of < <= > >= = != gives a Boolean.
     */
    public static Object evaluate(String chemTerm, IAtomContainer mol) {
        Matcher m = TERM.matcher(chemTerm.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported chemical term: " + chemTerm);
        }
        Object value;
        switch (m.group(1).toLowerCase()) {
            case "mass": value = mass(mol); break;
            case "formula": value = formula(mol); break;
            case "atomcount": value = atomCount(mol); break;
            case "heavyatomcount": value = AtomContainerManipulator.getHeavyAtoms(mol).size(); break;
            case "bondcount": value = mol.getBondCount(); break;
            case "ringcount": value = Cycles.sssr(mol).numberOfCycles(); break;
            case "charge": value = AtomContainerManipulator.getTotalFormalCharge(mol); break;
            default: throw new IllegalArgumentException("Unknown chemical term function: " + m.group(1) + "()");
        }
        if (m.group(2) == null) {
            return value;
        } else if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Not a numeric term: " + chemTerm);
        }
        return compare(((Number) value).doubleValue(), m.group(2), Double.parseDouble(m.group(3)));
    }

    /** value op number, op one of < <= > >= =; any other op (!=, <>) is "not equal". */
    public static boolean compare(double value, String op, double number) {
        int c = Double.compare(value, number);
        switch (op) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "=": return c == 0;
            default: return c != 0;
        }
    }

    private static int atomCount(IAtomContainer mol) {
        int n = mol.getAtomCount();
        for (IAtom atom : mol.atoms()) {
            n += hCount(atom);
        }
        return n;
    }

    /**
     * Molecule property as text: "molweight"/"mass", "molformula"/"formula", "atomcount" (implicit
     * hydrogens included), "smiles".
     */
    public static String molProp(IAtomContainer mol, String property) {
        switch (String.valueOf(property).trim().toLowerCase()) {
            case "molweight": case "mass": return String.valueOf(mass(mol));
            case "molformula": case "formula": return formula(mol);
            case "atomcount": return String.valueOf(atomCount(mol));
            case "smiles": return write(mol, "smiles");
        }
        throw new IllegalArgumentException("Unknown molecule property: " + property);
    }

    /**
     * Hit colouring stand-in: the target as a molfile whose atoms of the first query match carry
     * the atom map number of the query atom (1-based); unmatched targets come back unmarked.
     */
    public static String hitColor(IAtomContainer query, IAtomContainer target) {
        int[] match = substructures(query, target).first();
        IAtomContainer copy = copy(target);
        for (int i = 0; i < match.length; i++) {
            copy.getAtom(match[i]).setProperty(CDKConstants.ATOM_ATOM_MAPPING, i + 1);
        }
        try {
            return molfile(copy, false);
        } catch (CDKException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Descriptor stand-in: "fingerprint" (the 1024 bits of the depth 7 path fingerprint as 0/1),
     * "counts" (atom count, heavy atom count, bond count, ring count, charge, mass).
     */
    public static double[] descriptor(IAtomContainer mol, String descriptorName) {
        String name = String.valueOf(descriptorName).trim().toLowerCase();
        if (name.equals("fingerprint")) {
            int[] fp = fingerprint(mol, 1024, 0, 7);
            double[] bits = new double[1024];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = (fp[i >> 5] >>> (i & 31)) & 1;
            }
            return bits;
        } else if (name.equals("counts")) {
            String[] terms = {"atomCount()", "heavyAtomCount()", "bondCount()", "ringCount()", "charge()", "mass()"};
            double[] values = new double[terms.length];
            for (int i = 0; i < terms.length; i++) {
                values[i] = ((Number) evaluate(terms[i], mol)).doubleValue();
            }
            return values;
        }
        throw new IllegalArgumentException("Unknown descriptor: " + descriptorName);
    }

    private static int charge(IAtom atom) {
        return atom.getFormalCharge() == null ? 0 : atom.getFormalCharge();
    }

    private static int hCount(IAtom atom) {
        return atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount();
    }
}
