/*
 * Forwards requests about managed structure tables to an RMI tunnel. Each method fills a
 * JcTableInfo with table names, the session's user info and an operation code (1 create, 3 drop, 4
 * list), then calls process. Creating a table also passes fingerprint sizes, column definitions,
 * standardizer configuration, the stereo flag and options. Listing splits the returned string into
 * names and converts them into a database array.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;

import java.util.ArrayList;

import oracle.sql.ARRAY;

public class JcTableFunctions extends JFunctions {
	public static void createJChemTable(String tableName,
										String jcPropTable,
										int numberOfInts, int numberOfOnes, int numberOfEdges, 
										String colDefs,
										String standardizerConfig, int absStereo, String options) 
			throws Exception {
		// A null column definition list is sent as an empty string.
		if (colDefs == null) {
			colDefs = "";
		} 
		boolean absoluteStereo = (absStereo == 0) ? false : true;
		// The first entry is a bit count: 16 ints give 512. If any of the three inputs is -1, no
		// fingerprint sizes are sent.
		int[]fpProps = new int[]{numberOfInts * 32, numberOfOnes, numberOfEdges};
		if (numberOfEdges == -1 || numberOfOnes == -1 || numberOfInts == -1) {
			fpProps = null;
		}
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.tableName = tableName;
		jcTableInfo.fpProps = fpProps;
		jcTableInfo.colDefs = colDefs;
		jcTableInfo.standardizerConfig = standardizerConfig;
		jcTableInfo.absoluteStereo = absoluteStereo;
		jcTableInfo.options = options;
		jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
		jcTableInfo.operation = 1; // create table
		
		JFunctions.getRmiTunnel().process(jcTableInfo);
	}
	
	public static void dropJChemTable(String tableName, String jcPropTable) throws Exception {
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.tableName = tableName;
		jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
		jcTableInfo.operation = 3; // drop table
		
		JFunctions.getRmiTunnel().process(jcTableInfo);
	}
	
	public static ARRAY listJChemTablesArr(String jcPropTable) throws Exception {
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
		jcTableInfo.operation = 4; // list tables
		
		String resp = (String)JFunctions.getRmiTunnel().process(jcTableInfo);
		
		ArrayList list = new ArrayList();
		// Each name must be followed by "{sep}"; "A{sep}B{sep}" gives [A, B], while "A{sep}B"
		// gives only [A] because text after the last separator is dropped.
		String sep = "{sep}";
		int idxStart = 0;
		int idxEnd = resp.indexOf(sep, idxStart);
		while (idxEnd != -1) {
			list.add(resp.substring(idxStart, idxEnd));
			idxStart = idxEnd + sep.length();
			idxEnd = resp.indexOf(sep, idxStart);
		}
		Object[] objArray = new Object[list.size()]; 
		objArray = list.toArray(objArray);
		
		// The array type is resolved in the cartridge owner's schema, not in the caller's schema.
		String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
		return convertToARRAY(objArray, installSchema + ".CHAR_ARRAY");
	}
}
