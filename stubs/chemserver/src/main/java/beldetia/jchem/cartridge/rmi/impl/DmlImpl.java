// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.chemserver.ChemServer;
import beldetia.jchem.chemserver.Chemistry;
import beldetia.jchem.chemserver.IndexService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Computes the index table or JChem table values of the structures being inserted
 * ("DmlServer"). The table's type, standardizer configuration and chemical term columns are
 * read from its JChemProperties table. The structure is stored as given; the other values are
 * computed from it after standardization.
 */
public class DmlImpl implements Dml {

    private final DbSession session;

    public DmlImpl(DbSession session) {
        this.session = session;
    }

    /** Only the fingerprint, from the bit string; the other values keep their defaults. */
    public InsertRespData createInsertData(InsertFpReqData reqData) {
        InsertRespData resp = new InsertRespData();
        resp.fps = Chemistry.fingerprintFromBitString(reqData.fpAsBitString);
        return resp;
    }

    public InsertRespData createInsertData(InsertReqData reqData) throws RemoteException {
        try {
            return createResp(reqData, new TableInfo(reqData), reqData.structure);
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    /** One response per molecule: per SDF record or per line of a multi-line SMILES input. */
    public InsertRespData[] createMultiInsertData(InsertReqData reqData) throws RemoteException {
        try {
            TableInfo table = new TableInfo(reqData);
            List records = Chemistry.records(reqData.structure);
            if (records.size() == 1) {
                records.set(0, reqData.structure);
            }
            InsertRespData[] resp = new InsertRespData[records.size()];
            for (int i = 0; i < resp.length; i++) {
                resp[i] = createResp(reqData, table, (String) records.get(i));
            }
            return resp;
        } catch (Exception e) {
            throw ChemServer.remote(e);
        }
    }

    private InsertRespData createResp(InsertReqData req, TableInfo table, String structure)
            throws IOException {
        IAtomContainer mol = ChemServer.read(structure, table.stdrConfig);
        InsertRespData resp = new InsertRespData();
        resp.structure = structure;
        if (table.tableType == 4) {
            resp.smilesOrSmarts = Chemistry.write(mol, "smarts");
        } else {
            resp.smilesOrSmarts = Chemistry.write(mol, "smiles");
            resp.genericTautomer = resp.smilesOrSmarts;
        }
        resp.formula = Chemistry.formula(mol);
        resp.mass = Double.valueOf(Chemistry.mass(mol));
        resp.hashCode = Chemistry.hash(mol);
        resp.flags = (req.flags != null) ? req.flags : Chemistry.flags(mol);

        int[] props = req.fingerPrintProps;
        int intCount = (props == null) ? 0 : JFunctions.translateBitCountToIntCount(props[0]);
        resp.fps = new int[intCount + req.structuralFpColCount];
        if (props != null) {
            int[] fp = Chemistry.fingerprint(mol, props[0], props[1], props[2]);
            System.arraycopy(fp, 0, resp.fps, 0, Math.min(fp.length, intCount));
        }

        if (table.ctColumns.length > 0) {
            resp.ctColNamesAndValues = new String[table.ctColumns.length][];
            for (int i = 0; i < table.ctColumns.length; i++) {
                Object value = Chemistry.evaluate(table.ctColumns[i][1], mol);
                resp.ctColNamesAndValues[i] = new String[] {table.ctColumns[i][0],
                        (value == null) ? null : String.valueOf(value)};
            }
        }

        String[][] fieldToCol = OptUtil.createField2ColNameMap(req.userDefinedColMap);
        if (fieldToCol != null) {
            Map fields = sdfFields(structure);
            resp.xColNamesAndValues = new String[fieldToCol.length][];
            for (int i = 0; i < fieldToCol.length; i++) {
                resp.xColNamesAndValues[i] = new String[] {fieldToCol[i][1],
                        (String) fields.get(fieldToCol[i][0])};
            }
        }

        if (req.mdMetaData != null && req.mdMetaData.length > 0) {
            resp.mdFps = new byte[req.mdMetaData.length][];
            for (int i = 0; i < req.mdMetaData.length; i++) {
                resp.mdFps[i] = toBytes(Chemistry.descriptor(mol, req.mdMetaData[i].settings));
            }
        }
        return resp;
    }

    private static byte[] toBytes(double[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            out.writeDouble(values[i]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The data fields of an SDF record: a line "&gt; ... &lt;name&gt;" starts the field, its
     * value is the lines up to the next blank line.
     */
    private static Map sdfFields(String record) {
        Map fields = new HashMap();
        String[] lines = record.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int start = lines[i].indexOf('<');
            int end = lines[i].indexOf('>', start + 1);
            if (!lines[i].startsWith(">") || start < 0 || end < 0) {
                continue;
            }
            String name = lines[i].substring(start + 1, end);
            StringBuffer value = new StringBuffer();
            while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
                if (value.length() > 0) {
                    value.append('\n');
                }
                value.append(lines[++i]);
            }
            fields.put(name, value.toString());
        }
        return fields;
    }

    /** What the table's JChemProperties say about it. */
    private class TableInfo {
        int tableType;
        String stdrConfig;
        /** {column, chemical term} of each chemical term column */
        String[][] ctColumns;

        TableInfo(InsertReqData req) throws Exception {
            synchronized (session) {
                JcMetaDataFunctions metaData = new JcMetaDataFunctions(session);
                tableType = metaData.getTableType(req.propTableName, req.tableName,
                        req.isJChemTable);
                stdrConfig = metaData.getJChemPropertyForIndex(req.propTableName,
                        req.tableName, req.isJChemTable, "standardizerConfig");
                ctColumns = IndexService.chemTermColumns(session, req.propTableName,
                        req.tableName, req.isJChemTable);
            }
        }
    }
}
