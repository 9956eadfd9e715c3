// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import static beldetia.jchem.chemserver.ServerDbSession.exec;
import static beldetia.jchem.chemserver.ServerDbSession.queryOne;
import static beldetia.jchem.chemserver.ServerDbSession.rows;

import beldetia.jchem.cartridge.IndexTableColSuppport;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.impl.DirectoryImpl;
import beldetia.jchem.cartridge.rmi.impl.DmlImpl;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.CTColumnPropUtil;
import beldetia.jchem.interop.core.InteropOptions;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Index tables and JChem tables on the chemistry server: runs the index and table requests of
 * the tunnel and the work of the "IndexServer" (IndexImpl).
 * <p>
 * The index table of index S.I (partition P) is S.I[_P]_JCX: cd_id, rid (the base table row),
 * the columns IndexTableColSuppport gives for the table type, cd_fp1..N and the chemical term
 * columns; with it the sequence &lt;T&gt;_SQ, the update log &lt;T&gt;_UL and &lt;T&gt;_USQ and
 * the index &lt;T&gt;hx on cd_hash. Its settings are the rows idxtable.&lt;T&gt;.* of its
 * JChemProperties table (table.&lt;T&gt;.* for a JChem table); the master table rows
 * &lt;S.I[_P]&gt;.idxTable and .JChemProperties point to them. Rows are computed as DmlImpl
 * computes them for the cartridge's inserts.
 * <p>
 * Chemical term columns: property chemTermColumn.&lt;COL&gt; holds the term; AUTOCALCCT columns
 * are named CT_n, an AUTOCALCCTWCN value is "COL:term" (delAutoCalcCtWcn takes the column).
 * Molecular descriptors (plain stand-in): property md.&lt;NAME&gt; holds the Chemistry.descriptor
 * name, table &lt;T&gt;_MD_&lt;NAME&gt; (CD_ID, MD_DATA) the values as 8-byte doubles, property
 * mdconf.&lt;NAME&gt;.&lt;CFG&gt; a screening configuration. ADDMDDESC takes "NAME:descriptor",
 * DELMDDESC "NAME", ADDMDCONF "NAME:CFG:configuration", DELMDCONF "NAME:CFG".
 */
public class IndexService {

    private static final String INDEX_TABLE_SUFFIX = "_JCX";
    private static final String LIST_SEPARATOR = "{sep}";

    private final DbSession session;
    private final DirectoryImpl directory;

    /** An index table or JChem table and the settings its rows are computed with. */
    private static class Table {
        String qName;
        boolean jchemTable;
        String jcpt;
        /** the base table S.T and its structure column (index tables only) */
        String baseTable;
        String baseColumn;
        int tableType;
        int idxSubType;
        int[] fpProps;
        boolean dupFiltering;
        MdMetaData[] mds;

        String structColumn() {
            return tableType == 4 ? "cd_smarts" : tableType == 3 ? "cd_markush" : "cd_smiles";
        }
    }

    public IndexService(DbSession session, DirectoryImpl directory) {
        this.session = session;
        this.directory = directory;
    }

    /** True for the requests process runs. */
    public static boolean accepts(Object request) {
        Class c = (request == null) ? null : request.getClass();
        return c == IndexCreateInfo.class || c == IndexRebuildInfo.class
                || c == AlterIndexInfo.class || c == CreateMolDescInfo.class
                || c == MdInfo.class || c == FetchIndexStats.class
                || c == IndexUpdateInfo.class || c == JcTableInfo.class;
    }

    /**
     * Runs a request: a String for FetchIndexStats and JcTableInfo operation 4, else null.
     */
    public Object process(Object request) throws Exception {
        synchronized (session) {
            if (request instanceof IndexCreateInfo) {
                create((IndexCreateInfo) request);
            } else if (request instanceof IndexRebuildInfo) {
                rebuild((IndexRebuildInfo) request);
            } else if (request instanceof AlterIndexInfo) {
                alter((AlterIndexInfo) request);
            } else if (request instanceof CreateMolDescInfo) {
                addMd((CreateMolDescInfo) request);
            } else if (request instanceof MdInfo) {
                changeMds((MdInfo) request);
            } else if (request instanceof FetchIndexStats) {
                return statistics((FetchIndexStats) request);
            } else if (request instanceof IndexUpdateInfo) {
                resume((IndexUpdateInfo) request);
            } else {
                return jchemTable((JcTableInfo) request);
            }
            return null;
        }
    }

    //------------------------------------------------------------------------
    // Index tables
    //------------------------------------------------------------------------

    /**
     * Registers the index in the master table, writes its properties, creates its tables and
     * indexes the base table, then registers this server's cache for the JChemProperties table.
     * Not used here: the tablespace and storage clause (Oracle's), the structural fingerprint
     * configuration (no structural fingerprint columns), table partitions, the thread counts.
     */
    private void create(IndexCreateInfo info) throws Exception {
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        String idxSchema = info.getIndexSchemaName();
        String idxQName = metaData.getIdxQName(idxSchema, info.getIndexName(),
                info.getIndexPartition());
        String qName = idxQName + INDEX_TABLE_SUFFIX;
        String jcpt = info.getJcpropTableName();
        int tableType = tableType(info.getTableType());
        int[] fpProps = ChemServer.fingerprintProps(info.fpProps);

        metaData.setMasterProperty(idxSchema, idxQName + ".idxTable", qName);
        metaData.setMasterProperty(idxSchema, idxQName + ".JChemProperties", jcpt);
        setTableProperties(jcpt, qName, false, tableType, info.standardizerConfig,
                info.absoluteStereo, fpProps);
        setProperties(jcpt, propertyPrefix(qName, false), new String[] {
            "idxSubType", String.valueOf(info.getIndexSubType()),
            "duplicateFiltering", String.valueOf(info.isDuplicateFiltering()),
            "tautomerDuplicateFiltering", String.valueOf(info.isTautomerDuplicateFiltering()),
            "exclusiveDuplicateFiltering", String.valueOf(info.isUniqueLikeDuplicateFiltering())});

        StringBuffer columns = new StringBuffer("cd_id NUMBER(10) PRIMARY KEY, rid VARCHAR2(100)");
        appendStructureColumns(columns, tableType, fpProps[0]);
        Set used = new HashSet();
        for (int i = 0; info.autoCalcCtsWcn != null && i < info.autoCalcCtsWcn.length; i++) {
            String[] ct = columnAndTerm(info.autoCalcCtsWcn[i]);
            used.add(ct[0]);
            addChemTermColumn(jcpt, qName, false, ct[0], ct[1], columns);
        }
        for (int i = 0; info.autoCalcCts != null && i < info.autoCalcCts.length; i++) {
            addChemTermColumn(jcpt, qName, false, freeColumnName(used), info.autoCalcCts[i],
                    columns);
        }
        metaData.execDDLStatement("CREATE TABLE " + qName + " (" + columns + ")");
        createSideObjects(metaData, qName);

        Table t = table(qName, false, jcpt, info.getTableQName(), info.getIndexedColumn());
        refill(t, info.getErrorHandlingMode(), true);
        registerCacheIds(info.getUserInfo(), jcpt);
    }

    /** Recomputes the index table (not with skipRecalc) and marks it current. */
    private void rebuild(IndexRebuildInfo info) throws Exception {
        Table t = table(info);
        if (!info.skipRecalc) {
            refill(t, info.getErrorHandlingMode(), !info.isSkipAutoCalcCt());
        }
        markCurrent(t.jcpt, t.qName, t.jchemTable);
    }

    /** Drops, then adds chemical term columns; the added ones are computed. */
    private void alter(AlterIndexInfo info) throws Exception {
        Table t = table(info);
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        String[][] cts = chemTermColumns(session, t.jcpt, t.qName, t.jchemTable);
        for (int i = 0; info.delAutoCalcCts != null && i < info.delAutoCalcCts.length; i++) {
            String column = null;
            for (int j = 0; j < cts.length; j++) {
                if (cts[j][1].equals(info.delAutoCalcCts[i])) {
                    column = cts[j][0];
                }
            }
            if (column == null) {
                throw new IllegalArgumentException("No chemical term column for "
                        + info.delAutoCalcCts[i]);
            }
            dropChemTermColumn(t, column);
        }
        for (int i = 0; info.delAutoCalcCtsWcn != null && i < info.delAutoCalcCtsWcn.length; i++) {
            dropChemTermColumn(t, info.delAutoCalcCtsWcn[i].trim().toUpperCase());
        }
        Set used = new HashSet(columnNames(t.qName));
        List added = new ArrayList();
        for (int i = 0; info.addAutoCalcCtsWcn != null && i < info.addAutoCalcCtsWcn.length; i++) {
            added.add(columnAndTerm(info.addAutoCalcCtsWcn[i]));
        }
        for (int i = 0; info.addAutoCalcCts != null && i < info.addAutoCalcCts.length; i++) {
            added.add(new String[] {freeColumnName(used), info.addAutoCalcCts[i]});
        }
        for (int i = 0; i < added.size(); i++) {
            String[] ct = (String[]) added.get(i);
            StringBuffer column = new StringBuffer();
            addChemTermColumn(t.jcpt, t.qName, t.jchemTable, ct[0], ct[1], column);
            metaData.execDDLStatement("ALTER TABLE " + t.qName + " ADD " + column.substring(2));
        }
        if (added.size() > 0) {
            refill(t, info.getErrorHandlingMode(), true);
        }
        touch(t.jcpt, t.qName, t.jchemTable);
    }

    /** Brings the rows logged in &lt;S.I[_P]&gt;_jsu by the session to resume into the index. */
    private void resume(IndexUpdateInfo info) throws Exception {
        String qName = info.getIndexTableQName();
        if (qName.indexOf('.') < 0) {
            qName = info.getIndexSchemaName() + "." + qName;
        }
        Table t = table(qName, false, info.getJcpropTableName(), info.getTableQName(),
                info.getIndexedColumn());
        String log = Indexing.generateSuspUpdateTableQName(info.getIndexSchemaName(),
                info.getIndexName(), info.getIndexPartition());
        List logged = rows(session, "SELECT DISTINCT rid FROM " + log + " WHERE jcsessionid = ?",
                new Object[] {info.sessionIdToResume});
        List errors = new ArrayList();
        for (int i = 0; i < logged.size(); i++) {
            String rid = ((String[]) logged.get(i))[0];
            List base = rows(session, "SELECT " + t.baseColumn + " FROM " + t.baseTable
                    + " WHERE rowid = ?", new Object[] {rid});
            if (base.isEmpty()) {
                deleteRow(t, rid);
            } else {
                index(t, rid, ((String[]) base.get(0))[0], info.getErrorHandlingMode(), true, errors);
            }
        }
        throwFirst(errors);
    }

    /** Empties the index table and its molecular descriptor tables. */
    public void truncateIndex(IndexingInfo info) throws Exception {
        synchronized (session) {
            Table t = table(info);
            for (int i = 0; i < t.mds.length; i++) {
                exec(session, "DELETE FROM " + t.mds[i].tableName, new Object[0]);
            }
            exec(session, "DELETE FROM " + t.qName, new Object[0]);
        }
    }

    /** Empties &lt;T&gt;_UL. */
    public void truncateUpdateLogTable(IndexingInfo info) throws Exception {
        synchronized (session) {
            exec(session, "DELETE FROM " + Indexing.generateUpdateLogTableName(
                    info.getIndexTableQName()), new Object[0]);
        }
    }

    private String statistics(FetchIndexStats info) throws Exception {
        Table t = table(info);
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        StringBuffer text = new StringBuffer();
        line(text, "Index", metaData.getIdxQName(info.getIndexSchemaName(), info.getIndexName(),
                info.getIndexPartition()));
        line(text, "Base table", info.getTableQName() + "(" + info.getIndexedColumn() + ")");
        line(text, t.jchemTable ? "JChem table" : "Index table", t.qName);
        line(text, "Rows", queryOne(session, "SELECT count(*) FROM " + t.qName, new Object[0]));
        line(text, "Table type", t.tableType + " (" + InteropOptions.tableTypeToString(t.tableType)
                + ")");
        line(text, "Index subtype", t.idxSubType == Indexing.IDX_SUBTYPE_FINGERPRINT
                ? "fingerprint" : "structure");
        line(text, "Fingerprint", t.fpProps[0] + " bits, " + t.fpProps[1]
                + " bits per pattern, pattern length " + t.fpProps[2]);
        String[] props = {"standardizerConfig", "absoluteStereo", "duplicateFiltering",
            "tautomerDuplicateFiltering", "exclusiveDuplicateFiltering", "version",
            "validityTimestamp"};
        for (int i = 0; i < props.length; i++) {
            line(text, props[i], metaData.getJChemPropertyForIndex(t.jcpt, t.qName, t.jchemTable,
                    props[i]));
        }
        String[][] cts = chemTermColumns(session, t.jcpt, t.qName, t.jchemTable);
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < cts.length; i++) {
            list.append(i > 0 ? ", " : "").append(cts[i][0]).append('=').append(cts[i][1]);
        }
        line(text, "Chemical term columns", list.toString());
        list.setLength(0);
        for (int i = 0; i < t.mds.length; i++) {
            list.append(i > 0 ? ", " : "").append(t.mds[i].name).append(" (")
                    .append(t.mds[i].settings).append(')');
        }
        line(text, "Molecular descriptors", list.toString());
        return text.toString();
    }

    private static void line(StringBuffer text, String name, String value) {
        text.append(name).append(": ").append(value).append('\n');
    }

    //------------------------------------------------------------------------
    // Molecular descriptors
    //------------------------------------------------------------------------

    /**
     * The molecular descriptors of a table, in name order (Miscellanious.getMdMetaData).
     */
    public static MdMetaData[] mdMetaData(DbSession session, String jcpt, String tableQName,
            boolean jchemTable) throws Exception {
        List props = properties(session, jcpt, propertyPrefix(tableQName, jchemTable) + "md");
        List mds = new ArrayList();
        Map configs = new LinkedHashMap();
        for (int i = 0; i < props.size(); i++) {
            String name = ((String[]) props.get(i))[0];
            String value = ((String[]) props.get(i))[1];
            if (name.startsWith(".")) {
                MdMetaData md = new MdMetaData();
                md.name = name.substring(1);
                md.type = value;
                md.settings = value;
                md.tableName = tableQName.toUpperCase() + "_MD_" + md.name;
                mds.add(md);
                configs.put(md.name, new ArrayList());
            } else if (name.startsWith("conf.")) {
                String[] mdAndConfig = name.substring(5).split("\\.", 2);
                ((List) configs.get(mdAndConfig[0])).add(new String[] {mdAndConfig[1], value});
            }
        }
        for (int i = 0; i < mds.size(); i++) {
            MdMetaData md = (MdMetaData) mds.get(i);
            List list = (List) configs.get(md.name);
            md.configs = (String[][]) list.toArray(new String[list.size()][]);
        }
        return (MdMetaData[]) mds.toArray(new MdMetaData[mds.size()]);
    }

    /** Adds the descriptor of mdSpec "NAME:descriptor" and computes it for every row. */
    private void addMd(CreateMolDescInfo info) throws Exception {
        Table t = table(info);
        String[] spec = info.mdSpec.split(":", 2);
        String name = spec[0].trim().toUpperCase();
        String descriptor = (spec.length > 1) ? spec[1].trim() : spec[0].trim();
        Chemistry.descriptor(Chemistry.read("C"), descriptor);
        new JcMetaDataFunctions(session).execDDLStatement("CREATE TABLE " + t.qName + "_MD_" + name
                + " (CD_ID NUMBER(10) PRIMARY KEY, MD_DATA BLOB)");
        setProperties(t.jcpt, propertyPrefix(t.qName, t.jchemTable), new String[] {
            "md." + name, descriptor, "validityTimestamp", now()});
        refill(table(info), info.getErrorHandlingMode(), false);
    }

    /**
     * Operation 1 drops descriptor "NAME", 2 every descriptor of the index (none of a JChem
     * table), 3 adds configuration "NAME:CFG:configuration", 4 drops "NAME:CFG".
     */
    private void changeMds(MdInfo info) throws Exception {
        String qName = info.getIndexTableQName();
        String jcpt = info.getJcpropTableName();
        MdMetaData[] mds = mdMetaData(session, jcpt, qName, info.isJChemTable());
        String prefix = propertyPrefix(qName, info.isJChemTable());
        if (info.operation == 2) {
            for (int i = 0; i < mds.length && !info.isJChemTable(); i++) {
                dropMd(jcpt, prefix, mds[i]);
            }
            return;
        }
        String[] parts = info.value.split(":", 3);
        MdMetaData md = null;
        for (int i = 0; i < mds.length; i++) {
            if (mds[i].name.equalsIgnoreCase(parts[0].trim())) {
                md = mds[i];
            }
        }
        if (md == null) {
            throw new IllegalArgumentException("No molecular descriptor " + parts[0]);
        }
        if (info.operation == 1) {
            dropMd(jcpt, prefix, md);
        } else if (info.operation == 3) {
            setProperties(jcpt, prefix, new String[] {
                "mdconf." + md.name + "." + parts[1].trim(), parts[2]});
        } else {
            exec(session, "DELETE FROM " + jcpt + " WHERE prop_name = ?",
                    new Object[] {prefix + "mdconf." + md.name + "." + parts[1].trim()});
        }
        touch(jcpt, qName, info.isJChemTable());
    }

    private void dropMd(String jcpt, String prefix, MdMetaData md) throws Exception {
        new JcMetaDataFunctions(session).execDDLStatement("DROP TABLE " + md.tableName);
        exec(session, "DELETE FROM " + jcpt + " WHERE prop_name = ? OR prop_name LIKE ?",
                new Object[] {prefix + "md." + md.name, prefix + "mdconf." + md.name + ".%"});
    }

    //------------------------------------------------------------------------
    // JChem tables
    //------------------------------------------------------------------------

    /**
     * Operation 1 creates the table, 2 regenerates (recomputes) it, 3 drops it, 4 lists the
     * tables of the JChemProperties table ("S.T{sep}" each). Options of 1: "tableType=...".
     * Unqualified names are in the user's schema; the JChemProperties table defaults to
     * &lt;schema&gt;.JChemProperties.
     */
    private String jchemTable(JcTableInfo info) throws Exception {
        if (info.operation == 4) {
            String suffix = ".fingerprint.numberOfBits";
            List names = rows(session, "SELECT prop_name FROM " + info.jcPropTableName
                    + " WHERE prop_name LIKE ? ORDER BY prop_name", new Object[] {"table.%" + suffix});
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < names.size(); i++) {
                String name = ((String[]) names.get(i))[0];
                list.append(name.substring("table.".length(), name.length() - suffix.length()))
                        .append(LIST_SEPARATOR);
            }
            return list.toString();
        }
        String qName = qualify(info.tableName, info.userInfo).toUpperCase();
        String jcpt = (info.jcPropTableName == null)
                ? qName.substring(0, qName.indexOf('.')) + ".JChemProperties"
                : qualify(info.jcPropTableName, info.userInfo);
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        if (info.operation == 1) {
            createJChemTable(info, qName, jcpt);
            return null;
        }
        if (metaData.getJChemPropertyForIndex(jcpt, qName, true, "fingerprint.numberOfBits") == null) {
            throw new IllegalArgumentException(qName + " is not a JChem table of " + jcpt);
        }
        if (info.operation == 2) {
            refill(table(qName, true, jcpt, null, null), IndexingInfo.ON_ERROR_FAIL_IMMEDIATELY, true);
            markCurrent(jcpt, qName, true);
        } else {
            metaData.execDDLStatement("DROP TABLE " + qName + " CASCADE CONSTRAINTS");
            metaData.execDDLStatement("DROP SEQUENCE " + qName + "_SQ");
            metaData.execDDLStatement("DROP TABLE " + Indexing.generateUpdateLogTableName(qName));
            metaData.execDDLStatement("DROP SEQUENCE " + Indexing.generateUpdateLogSeqName(qName));
            exec(session, "DELETE FROM " + jcpt + " WHERE prop_name LIKE ? OR prop_name LIKE ?",
                    new Object[] {"table." + qName + ".%", "update.table." + qName + ".%"});
        }
        return null;
    }

    private void createJChemTable(JcTableInfo info, String qName, String jcpt) throws Exception {
        CxOptions options = new CxOptions(new String[] {"tableType"}, null, info.options, ",", '=');
        int tableType = tableType(options.getStringValue("tableType"));
        int[] fpProps = ChemServer.fingerprintProps(info.fpProps);
        setTableProperties(jcpt, qName, true, tableType, info.standardizerConfig,
                info.absoluteStereo, fpProps);
        StringBuffer columns = new StringBuffer("cd_id NUMBER(10) PRIMARY KEY, cd_structure BLOB, "
                + "cd_timestamp DATE");
        appendStructureColumns(columns, tableType, fpProps[0]);
        if (info.colDefs != null && info.colDefs.trim().length() > 0) {
            columns.append(", ").append(info.colDefs);
        }
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        metaData.execDDLStatement("CREATE TABLE " + qName + " (" + columns + ")");
        createSideObjects(metaData, qName);
        registerCacheIds(info.userInfo, jcpt);
    }

    private static String qualify(String name, UserInfo userInfo) {
        return (name.indexOf('.') < 0) ? userInfo.realUser + "." + name : name;
    }

    //------------------------------------------------------------------------
    // Rows
    //------------------------------------------------------------------------

    /**
     * Recomputes every row: of each base table row for an index table (rows of base rows gone
     * are deleted), of each row of a JChem table. Chemical term columns keep their values
     * unless withCts. Errors of single rows as the error handling mode of IndexingInfo says.
     */
    private void refill(Table t, String errorMode, boolean withCts) throws Exception {
        List errors = new ArrayList();
        String sql = t.jchemTable ? "SELECT cd_id, cd_structure FROM " + t.qName
                : "SELECT rowid, " + t.baseColumn + " FROM " + t.baseTable;
        List rows = rows(session, sql, new Object[0]);
        Set keys = new HashSet();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.get(i);
            keys.add(row[0]);
            index(t, row[0], row[1], errorMode, withCts, errors);
        }
        List indexed = t.jchemTable ? new ArrayList()
                : rows(session, "SELECT rid FROM " + t.qName, new Object[0]);
        for (int i = 0; i < indexed.size(); i++) {
            String rid = ((String[]) indexed.get(i))[0];
            if (!keys.contains(rid)) {
                deleteRow(t, rid);
            }
        }
        throwFirst(errors);
    }

    private static void throwFirst(List errors) throws Exception {
        if (!errors.isEmpty()) {
            throw (Exception) errors.get(0);
        }
    }

    /**
     * Computes and stores the row of one structure (key: rid, or cd_id of a JChem table). A
     * failure is thrown in mode "true", kept for later in "false", only reported in "never".
     */
    private void index(Table t, String key, String structure, String errorMode, boolean withCts,
            List errors) throws Exception {
        try {
            store(t, key, compute(t, structure), withCts);
        } catch (Exception e) {
            if (IndexingInfo.ON_ERROR_FAIL_IMMEDIATELY.equals(errorMode)) {
                throw e;
            }
            System.err.println("Row " + key + " of " + t.qName + " not indexed: " + e);
            if (IndexingInfo.ON_ERROR_FAIL_AT_COMPLETION.equals(errorMode)) {
                errors.add(e);
            }
        }
    }

    private InsertRespData compute(Table t, String structure) throws Exception {
        DmlImpl dml = (DmlImpl) directory.getLocal("DmlServer");
        if (t.idxSubType == Indexing.IDX_SUBTYPE_FINGERPRINT) {
            InsertFpReqData req = new InsertFpReqData();
            req.fpAsBitString = structure;
            InsertRespData resp = (structure == null) ? new InsertRespData() : dml.createInsertData(req);
            resp.fps = Arrays.copyOf((resp.fps == null) ? new int[0] : resp.fps,
                    JFunctions.translateBitCountToIntCount(t.fpProps[0]));
            return resp;
        }
        InsertReqData req = new InsertReqData();
        req.structure = structure;
        req.tableName = t.qName;
        req.isJChemTable = t.jchemTable;
        req.propTableName = t.jcpt;
        req.fingerPrintProps = t.fpProps;
        req.mdMetaData = t.mds;
        req.haltOnBadFormat = true;
        if (JFunctions.isEmptyMol(structure)) {
            InsertRespData resp = new InsertRespData();
            resp.setFpsEmpty(req);
            return resp;
        }
        return dml.createInsertData(req);
    }

    /** Inserts or updates the row, then its molecular descriptor rows. */
    private void store(Table t, String key, InsertRespData resp, boolean withCts) throws Exception {
        String found = t.jchemTable ? key
                : queryOne(session, "SELECT cd_id FROM " + t.qName + " WHERE rid = ?",
                        new Object[] {key});
        int cdId = (found == null) ? -1 : Integer.parseInt(found);
        if (t.dupFiltering && !JFunctions.isEmptyMol(resp.smilesOrSmarts)) {
            List same = rows(session, "SELECT rid, " + t.structColumn() + " FROM " + t.qName
                    + " WHERE cd_hash = ? AND cd_id <> ?",
                    new Object[] {Integer.valueOf(resp.hashCode), Integer.valueOf(cdId)});
            for (int i = 0; i < same.size(); i++) {
                String[] row = (String[]) same.get(i);
                if (resp.smilesOrSmarts.equals(row[1])) {
                    throw new DuplicateStructureException(
                            "Structure is a duplicate of structure with ROWID " + row[0]);
                }
            }
        }
        Map values = new LinkedHashMap();
        values.put(t.structColumn(), t.tableType == 4 ? JFunctions.encodeDbString(resp.smilesOrSmarts)
                : t.tableType == 3 ? resp.markushData : resp.smilesOrSmarts);
        values.put("cd_formula", resp.formula);
        values.put("cd_sortable_formula", (t.tableType == 4 || resp.formula == null) ? null
                : Chemistry.sortableFormula(Chemistry.read(resp.smilesOrSmarts)));
        values.put("cd_molweight", resp.mass);
        values.put("cd_hash", Integer.valueOf(resp.hashCode));
        values.put("cd_flags", resp.flags);
        for (int i = 0; i < resp.fps.length; i++) {
            values.put("cd_fp" + (i + 1), Integer.valueOf(resp.fps[i]));
        }
        for (int i = 0; withCts && resp.ctColNamesAndValues != null
                && i < resp.ctColNamesAndValues.length; i++) {
            values.put(resp.ctColNamesAndValues[i][0], resp.ctColNamesAndValues[i][1]);
        }
        StringBuffer names = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        StringBuffer sets = new StringBuffer();
        for (Iterator it = values.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            names.append(names.length() > 0 ? ", " : "").append(name);
            marks.append(marks.length() > 0 ? ", " : "").append("?");
            sets.append(sets.length() > 0 ? ", " : "").append(name).append(" = ?");
        }
        if (found == null) {
            cdId = Integer.parseInt(queryOne(session, "SELECT " + t.qName + "_SQ.nextval FROM dual",
                    new Object[0]));
            exec(session, "INSERT INTO " + t.qName + " (cd_id, rid, " + names + ") VALUES (?, ?, "
                    + marks + ")",
                    concat(new Object[] {Integer.valueOf(cdId), key}, values.values().toArray()));
        } else {
            exec(session, "UPDATE " + t.qName + " SET " + sets + " WHERE cd_id = ?",
                    concat(values.values().toArray(), new Object[] {Integer.valueOf(cdId)}));
        }
        for (int i = 0; resp.mdFps != null && i < t.mds.length; i++) {
            Object[] binds = {resp.mdFps[i], Integer.valueOf(cdId)};
            String md = t.mds[i].tableName;
            if (exec(session, "UPDATE " + md + " SET md_data = ? WHERE cd_id = ?", binds) == 0) {
                exec(session, "INSERT INTO " + md + " (md_data, cd_id) VALUES (?, ?)", binds);
            }
        }
    }

    private void deleteRow(Table t, String rid) throws Exception {
        String cdId = queryOne(session, "SELECT cd_id FROM " + t.qName + " WHERE rid = ?",
                new Object[] {rid});
        for (int i = 0; cdId != null && i < t.mds.length; i++) {
            exec(session, "DELETE FROM " + t.mds[i].tableName + " WHERE cd_id = ?",
                    new Object[] {cdId});
        }
        exec(session, "DELETE FROM " + t.qName + " WHERE rid = ?", new Object[] {rid});
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    //------------------------------------------------------------------------
    // Tables, columns and properties
    //------------------------------------------------------------------------

    /** The table of an index or JChem table request, with its settings. */
    private Table table(TableOpInfo info) throws Exception {
        return table(info.getIndexTableQName(), info.isJChemTable(), info.getJcpropTableName(),
                info.isJChemTable() ? null : info.getTableQName(), info.getIndexedColumn());
    }

    private Table table(String qName, boolean jchemTable, String jcpt, String baseTable,
            String baseColumn) throws Exception {
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        Table t = new Table();
        t.qName = qName.toUpperCase();
        t.jchemTable = jchemTable;
        t.jcpt = jcpt;
        t.baseTable = baseTable;
        t.baseColumn = baseColumn;
        t.tableType = metaData.getTableType(jcpt, t.qName, jchemTable);
        t.idxSubType = metaData.getIdxSubType(jcpt, t.qName, jchemTable);
        t.fpProps = storedFpProps(metaData, jcpt, t.qName, jchemTable);
        t.dupFiltering = "true".equals(metaData.getJChemPropertyForIndex(jcpt, t.qName, jchemTable,
                "duplicateFiltering"));
        t.mds = mdMetaData(session, jcpt, t.qName, jchemTable);
        return t;
    }

    /** {numberOfBits, numberOfOnes, numberOfEdges} of the table's fingerprint. */
    public static int[] storedFpProps(JcMetaDataFunctions metaData, String jcpt, String qName,
            boolean jchemTable) throws Exception {
        String[] names = {"numberOfBits", "numberOfOnes", "numberOfEdges"};
        int[] props = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            props[i] = Integer.parseInt(metaData.getJChemPropertyForIndex(jcpt, qName, jchemTable,
                    "fingerprint." + names[i]));
        }
        return props;
    }

    /** "[idx]table.&lt;T&gt;.", the start of the table's property names. */
    private static String propertyPrefix(String tableQName, boolean jchemTable) {
        return (jchemTable ? "" : "idx") + "table." + tableQName.toUpperCase() + ".";
    }

    /** A table type number or name (InteropOptions); 2 (any structures) when null. */
    private static int tableType(String tableType) {
        if (tableType == null) {
            return 2;
        }
        tableType = tableType.trim();
        return tableType.matches("\\d+") ? Integer.parseInt(tableType)
                : InteropOptions.tableTypeStringToInt(tableType);
    }

    private static void appendStructureColumns(StringBuffer columns, int tableType, int fpBits) {
        IndexTableColSuppport.ColumnDescriptor[] misc =
                IndexTableColSuppport.getMiscColumnDefs(tableType);
        for (int i = 0; i < misc.length; i++) {
            columns.append(", ").append(misc[i].toString().trim());
        }
        for (int i = 0; i < JFunctions.translateBitCountToIntCount(fpBits); i++) {
            columns.append(", cd_fp").append(i + 1).append(" NUMBER(10)");
        }
    }

    /** {column, term} of an AUTOCALCCTWCN value "COL:term". */
    private static String[] columnAndTerm(String spec) {
        int colon = spec.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("Expected column:chemical term, not " + spec);
        }
        return new String[] {spec.substring(0, colon).trim().toUpperCase(),
            spec.substring(colon + 1).trim()};
    }

    private static String freeColumnName(Set used) {
        int n = 1;
        while (used.contains("CT_" + n)) {
            n++;
        }
        used.add("CT_" + n);
        return "CT_" + n;
    }

    /**
     * Registers the chemical term column and appends ", COL type" to columns: NUMBER for a
     * numeric term, else VARCHAR2(4000). An unknown term fails here.
     */
    private void addChemTermColumn(String jcpt, String qName, boolean jchemTable, String column,
            String term, StringBuffer columns) throws Exception {
        boolean numeric = Chemistry.evaluate(term, Chemistry.read("C")) instanceof Number;
        columns.append(", ").append(column).append(numeric ? " NUMBER" : " VARCHAR2(4000)");
        new JcMetaDataFunctions(session).setProperty(jcpt,
                CTColumnPropUtil.getChemTermColumnPropName(qName.toUpperCase(), !jchemTable, column),
                term);
    }

    private void dropChemTermColumn(Table t, String column) throws Exception {
        new JcMetaDataFunctions(session).execDDLStatement("ALTER TABLE " + t.qName + " DROP COLUMN "
                + column);
        exec(session, "DELETE FROM " + t.jcpt + " WHERE prop_name = ?", new Object[] {
            CTColumnPropUtil.getChemTermColumnPropName(t.qName, !t.jchemTable, column)});
    }

    /** {column, term} of each chemical term column, in column name order. */
    public static String[][] chemTermColumns(DbSession session, String jcpt, String qName,
            boolean jchemTable) throws Exception {
        List cts = properties(session, jcpt, CTColumnPropUtil.getChemTermColumnPropNamePfx(
                qName.toUpperCase(), !jchemTable));
        return (String[][]) cts.toArray(new String[cts.size()][]);
    }

    /**
     * {name after the prefix, value} of the JChemProperties rows whose name starts with the
     * prefix, in name order; a value is prop_value, else the text of prop_value_ext.
     */
    private static List properties(DbSession session, String jcpt, String prefix)
            throws Exception {
        List rows = rows(session, "SELECT prop_name, prop_value, prop_value_ext FROM " + jcpt
                + " WHERE prop_name LIKE ? ORDER BY prop_name", new Object[] {prefix + "%"});
        List props = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.get(i);
            if (row[0].startsWith(prefix)) {
                props.add(new String[] {row[0].substring(prefix.length()),
                    (row[1] != null) ? row[1] : row[2]});
            }
        }
        return props;
    }

    private List columnNames(String qName) throws Exception {
        PreparedStatement ps = session.prepareStatement("SELECT * FROM " + qName + " WHERE 1 = 2");
        try {
            ResultSet rs = ps.executeQuery();
            List names = new ArrayList();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnName(i).toUpperCase());
            }
            return names;
        } finally {
            session.close(null, ps);
        }
    }

    /**
     * Creates the JChemProperties table when missing, then writes the settings an index table and
     * a JChem table have in common.
     */
    private void setTableProperties(String jcpt, String qName, boolean jchemTable, int tableType,
            String stdrConfig, boolean absoluteStereo, int[] fpProps) throws Exception {
        createPropertyTableMaybe(jcpt);
        setProperties(jcpt, propertyPrefix(qName, jchemTable), new String[] {
            "validityTimestamp", now(),
            "version", String.valueOf(JFunctions.TABLE_VERSION),
            "tableType", String.valueOf(tableType),
            "standardizerConfig", stdrConfig,
            "absoluteStereo", String.valueOf(absoluteStereo),
            "fingerprint.numberOfBits", String.valueOf(fpProps[0]),
            "fingerprint.numberOfOnes", String.valueOf(fpProps[1]),
            "fingerprint.numberOfEdges", String.valueOf(fpProps[2]),
            "fingerprint.numberOfStrucFPCols", "0"});
    }

    /**
     * Creates the JChemProperties table when missing; prop_value_ext is binary (LONG RAW, as in
     * the master table), since JcMetaDataFunctions writes and reads it as bytes.
     */
    private void createPropertyTableMaybe(String jcpt) throws Exception {
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        if (!metaData.tableExists(jcpt)) {
            metaData.execDDLStatement("CREATE TABLE " + jcpt + " (prop_name VARCHAR2(4000) "
                    + "PRIMARY KEY, prop_value VARCHAR2(200), prop_value_ext LONG RAW)");
        }
    }

    /** &lt;T&gt;_SQ, &lt;T&gt;_UL, &lt;T&gt;_USQ and &lt;T&gt;hx. */
    private static void createSideObjects(JcMetaDataFunctions metaData, String qName)
            throws Exception {
        metaData.execDDLStatement("CREATE SEQUENCE " + qName + "_SQ INCREMENT BY 1 START WITH 1");
        Indexing.createUpdateLogTable(metaData, qName);
        Indexing.createUpdateLogSequence(metaData, qName);
        Indexing.completeIndexTable(metaData, qName);
    }

    private void registerCacheIds(UserInfo userInfo, String jcpt) throws Exception {
        ((Admin) directory.getLocal("AdminServer")).registerCacheIds(userInfo, jcpt);
    }

    /** Sets the properties prefix + name, value of {name, value, ...}. */
    private void setProperties(String jcpt, String prefix, String[] namesAndValues)
            throws Exception {
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            metaData.setProperty(jcpt, prefix + namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    /** Sets the current table version and renews validityTimestamp. */
    private void markCurrent(String jcpt, String qName, boolean jchemTable) throws Exception {
        setProperties(jcpt, propertyPrefix(qName, jchemTable), new String[] {
            "version", String.valueOf(JFunctions.TABLE_VERSION), "validityTimestamp", now()});
    }

    /** Renews validityTimestamp, so that the cartridge reads the table's settings again. */
    private void touch(String jcpt, String qName, boolean jchemTable) throws Exception {
        setProperties(jcpt, propertyPrefix(qName, jchemTable),
                new String[] {"validityTimestamp", now()});
    }

    private static String now() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }
}
