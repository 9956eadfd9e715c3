// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.Chemistry;
import beldetia.jchem.chemserver.IndexService;
import beldetia.jchem.chemserver.MiscCommands;
import beldetia.jchem.chemserver.ServerDbSession;
import beldetia.util.CxOptions;
import beldetia.util.IntArray;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;

/**
 * Searches and scans through a cartridge index. Each row of the index table (or JChem table)
 * gets a value: 1 or 0 for a structure match, the match count, the similarity or
 * dissimilarity, the chemical term's or user function's result. The row is a hit when the
 * predicate holds for the value ("= 1", "> 0.8", ...; none means "= 1"). Hits are cd_ids in
 * ascending order; the options maxHitCount and maxTime (milliseconds) end the scan early.
 * <p>
 * Structure matches are screened with the stored fingerprints (cd_fp1..N: the query's bits
 * must all be set in the target for a substructure search) and checked on cd_smiles (cd_smarts
 * for a query index). Search types (the operator): contains (substructure), equals (exact),
 * matchcount, compare (option t as MolSearchImpl reads it, or t:t with simThreshold or
 * dissimilarityThreshold), similarity, dissimilarity (option dissimilarityMetric as
 * MiscellaniousImpl reads it).
 */
public class SearchService {

    private static final Pattern PREDICATE = Pattern.compile(
            "\\s*(=|!=|<>|<=|>=|<|>)\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*");

    private final DbSession session;

    public SearchService(DbSession session) {
        this.session = session;
    }

    /** The value of one row. */
    private interface Valuation {
        double value(Row row) throws Exception;
    }

    /** One row of the index table. */
    private static class Row {
        int cdId;
        String structure;
        int[] fp;
    }

    /** The hits of a structure or similarity search. */
    public int[] search(SearchInfo info) throws Exception {
        final Index index = new Index(info);
        CxOptions options = new CxOptions(info.getOptions());
        final String type = searchType(info.getSearchType(), info.getOptions());
        final IAtomContainer query = ChemServer.read(info.getQuery(), index.stdrConfig);
        final int[] queryFp = index.fingerprint(query);
        final String metric = options.getStringValue("dissimilarityMetric");
        final double threshold = type.equals("t") ? dissimThreshold(options) : 0;
        return hits(info, index, new Valuation() {
            public double value(Row row) {
                if (type.equals("similarity") || type.equals("dissimilarity") || type.equals("t")) {
                    double dissim = MiscellaniousImpl.dissimilarity(queryFp, row.fp, metric);
                    if (type.equals("t")) {
                        return (dissim <= threshold) ? 1 : 0;
                    }
                    return type.equals("similarity") ? 1 - dissim : dissim;
                }
                if (!screen(type, queryFp, row.fp, query)) {
                    return 0;
                }
                IAtomContainer target = Chemistry.read(row.structure);
                if (type.equals("matchcount")) {
                    return Chemistry.matchCount(query, target);
                }
                return Chemistry.matches(query, target, type) ? 1 : 0;
            }
        });
    }

    /** The hits of a chemical term (EvalChemTermInfo) or user function (UserDefFuncInfo) scan. */
    public int[] scan(TableScanInfo info) throws Exception {
        Index index = new Index(info);
        if (info instanceof EvalChemTermInfo) {
            final String chemTerm = ((EvalChemTermInfo) info).getEvalOptions();
            return hits(info, index, new Valuation() {
                public double value(Row row) {
                    return number(Chemistry.evaluate(chemTerm, Chemistry.read(row.structure)));
                }
            });
        }
        if (info instanceof UserDefFuncInfo) {
            final UserDefFuncInfo udf = (UserDefFuncInfo) info;
            final MiscCommands misc = new MiscCommands(session);
            final char sep = JFunctions.MISC_SEPARATOR;
            return hits(info, index, new Valuation() {
                public double value(Row row) throws Exception {
                    // the function gets the target first, then the operator's parameters
                    String params = row.structure
                            + (udf.params == null ? "" : udf.delimiter + udf.params);
                    return number(misc.run("userFunc" + sep + udf.functionName + sep
                            + (udf.delimiter == null ? "" : udf.delimiter) + sep + params));
                }
            });
        }
        throw new IllegalArgumentException("Unsupported scan: " + info.getClass().getName());
    }

    /**
     * One structure a rowid (separated by commas or blanks) of the base table: the query's hit
     * coloured on it (Chemistry.hitColor, a stand-in that reads no options and aligns
     * nothing); null for a rowid without a row.
     */
    public String[] hitColor(SearchInfo info, String rowids) throws Exception {
        Index index = new Index(info);
        IAtomContainer query = ChemServer.read(info.getQuery(), index.stdrConfig);
        String[] ids = rowids.trim().split("[,\\s]+");
        String[] result = new String[ids.length];
        String sql = "SELECT " + info.getIndexedColumn() + " FROM " + info.getTableQName()
                + " WHERE ROWID = ?";
        for (int i = 0; i < ids.length; i++) {
            String structure;
            synchronized (session) {
                structure = ServerDbSession.queryOne(session, sql, new Object[] {ids[i]});
            }
            if (structure != null) {
                result[i] = Chemistry.hitColor(query, ChemServer.read(structure, index.stdrConfig));
            }
        }
        return result;
    }

    private int[] hits(TableScanInfo info, Index index, Valuation valuation) throws Exception {
        int maxHitCount = new CxOptions(info.getOptions()).getIntValue("maxHitCount", 0);
        long maxTime = OptUtil.extractMaxTime(info.getOptions());
        long end = (maxTime > 0) ? System.currentTimeMillis() + maxTime : Long.MAX_VALUE;
        Matcher predicate = predicate(info.getPredicateInfo());
        IntArray hits = new IntArray();
        List rows = index.rows();
        for (int i = 0; i < rows.size(); i++) {
            if ((maxHitCount > 0 && hits.size() >= maxHitCount) || System.currentTimeMillis() > end) {
                break;
            }
            Row row = (Row) rows.get(i);
            if (row.structure != null && Chemistry.compare(valuation.value(row), predicate.group(1),
                    Double.parseDouble(predicate.group(2)))) {
                hits.add(row.cdId);
            }
        }
        return hits.toArray();
    }

    /** The search type as Chemistry.matches names it, or matchcount, similarity, dissimilarity, t. */
    private static String searchType(String operator, String options) {
        if ("contains".equals(operator)) {
            return "substructure";
        } else if ("equals".equals(operator)) {
            return "exact";
        } else if ("matchcount".equals(operator) || "similarity".equals(operator)
                || "dissimilarity".equals(operator)) {
            return operator;
        } else if ("compare".equals(operator)) {
            String t = new CxOptions(options).getStringValue("t", "s");
            return t.equalsIgnoreCase("t") ? "t" : MolSearchImpl.searchTypeName(-1, options);
        }
        throw new IllegalArgumentException("Unknown search type: " + operator);
    }

    /** dissimilarityThreshold, else 1 - simThreshold, as for the non-index "t:t" operation. */
    private static double dissimThreshold(CxOptions options) {
        String dissim = options.getStringValue("dissimilarityThreshold");
        if (dissim != null) {
            return Double.parseDouble(dissim);
        }
        String sim = options.getStringValue("simThreshold");
        if (sim == null) {
            throw new IllegalArgumentException("'t:t' option requires either the 'simThreshold'"
                    + " or the 'dissimilarityThreshold' option");
        }
        return 1 - Double.parseDouble(sim);
    }

    /** False when the fingerprints show that the structures cannot match. */
    private static boolean screen(String type, int[] queryFp, int[] targetFp, IAtomContainer query) {
        if (query instanceof IQueryAtomContainer) {
            return true;
        }
        if (type.equals("exact") || type.equals("perfect") || type.equals("full")) {
            return Arrays.equals(queryFp, targetFp);
        }
        boolean superstructure = type.equals("superstructure");
        for (int i = 0; i < queryFp.length; i++) {
            int missing = superstructure ? targetFp[i] & ~queryFp[i] : queryFp[i] & ~targetFp[i];
            if (missing != 0) {
                return false;
            }
        }
        return true;
    }

    private static Matcher predicate(String predicateInfo) {
        String text = (predicateInfo == null || predicateInfo.trim().length() == 0)
                ? "= 1" : predicateInfo;
        Matcher m = PREDICATE.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid predicate: " + predicateInfo);
        }
        return m;
    }

    /** A result as a number: true 1, false 0. */
    private static double number(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String s = String.valueOf(value).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return s.equalsIgnoreCase("true") ? 1 : 0;
        }
        return Double.parseDouble(s);
    }

    /** What the search needs of the index: its table, standardizer and fingerprint size. */
    private class Index {
        final String table;
        final String stdrConfig;
        final String structureColumn;
        /** {numberOfBits, numberOfOnes, numberOfEdges} */
        final int[] fpProps;
        /** fingerprint ints stored in cd_fp1.. */
        final int fpInts;

        Index(TableOpInfo info) throws Exception {
            table = info.getIndexTableQName();
            synchronized (session) {
                JcMetaDataFunctions md = new JcMetaDataFunctions(session);
                String jcpt = info.getJcpropTableName();
                boolean jchemTable = info.isJChemTable();
                stdrConfig = md.getJChemPropertyForIndex(jcpt, table, jchemTable, "standardizerConfig");
                structureColumn = (md.getTableType(jcpt, table, jchemTable) == 4) ? "cd_smarts" : "cd_smiles";
                fpProps = IndexService.storedFpProps(md, jcpt, table, jchemTable);
                fpInts = JFunctions.translateBitCountToIntCount(fpProps[0]);
            }
        }

        int[] fingerprint(IAtomContainer mol) {
            return Chemistry.fingerprint(mol, fpProps[0], fpProps[1], fpProps[2]);
        }

        List rows() throws Exception {
            StringBuffer sql = new StringBuffer("SELECT cd_id, " + structureColumn);
            for (int i = 1; i <= fpInts; i++) {
                sql.append(", cd_fp").append(i);
            }
            sql.append(" FROM ").append(table).append(" ORDER BY cd_id");
            List rows = new ArrayList();
            synchronized (session) {
                PreparedStatement ps = session.prepareStatement(sql.toString());
                try {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        Row row = new Row();
                        row.cdId = rs.getInt(1);
                        row.structure = JFunctions.decodeDbString(JFunctions.readBytes(rs, 2));
                        row.fp = new int[fpInts];
                        for (int i = 0; i < fpInts; i++) {
                            row.fp[i] = rs.getInt(3 + i);
                        }
                        rows.add(row);
                    }
                } finally {
                    session.close(null, ps);
                }
            }
            return rows;
        }
    }
}
