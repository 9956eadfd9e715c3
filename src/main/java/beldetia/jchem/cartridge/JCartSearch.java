/*
 * Runs a search for one query structure and returns its result set. It loads the index descriptor
 * from the search info and builds an insert-style request carrying the query, then asks JCartDml
 * for the molecule's properties. An empty query molecule returns a CdIdResultSet at once.
 * Otherwise each property response becomes its own EarlyCdIdResultSet, and all of them are
 * gathered into one MultiResultSet.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.resultset.MultiResultSet;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

public class JCartSearch {	
	private static final JCartLogger logger = JCartLogger.getLogger(JCartSearch.class);
	
	public static JCCartResultSet perfectSearchInTx(SearchInfo searchInfo) throws Exception { 
		InsertReqData requestData = new InsertReqData();

		JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
				JavaStoredProcSession.instance(),
				searchInfo.getIndexSchemaName(),
				searchInfo.getIndexName(),
				searchInfo.getIndexPartition(),
				searchInfo.getBaseSchemaName(),
				searchInfo.getBaseTableName(),
				searchInfo.getIndexedColumn()
		);

		// The request is reset first, then filled with the query and the index's common settings
		// before any lookup uses it.
		requestData.reset();
		requestData.structure = searchInfo.getQuery();
		requestData.haltOnBadFormat = true;
		JCartDml.fillInCommonRequestData(idxDescriptor, requestData);
		
		// An empty query molecule skips getMolProps entirely and returns a set built from an empty
		// byte array with Long.MAX_VALUE.
		if (JFunctions.isEmptyMol(searchInfo.getQuery())) {
			return CdIdResultSet.createCdIdResultSet(searchInfo, new byte[0], Long.MAX_VALUE);		
		} else {
			// A one-element array serves as an out-parameter: getMolProps stores its response
			// array in holder[0].
			InsertRespData[][] holder = new InsertRespData[1][];
			JCartDml.getMolProps(idxDescriptor, requestData, holder);
			// The termination time is derived once from the options and shared by every
			// per-response set.
			long termTime = JFunctions.getTermTime(searchInfo.getOptions()); 
			MultiResultSet multiSet = new MultiResultSet();
			InsertRespData[] resp = holder[0];
			// Each response adds one EarlyCdIdResultSet with its own smilesOrSmarts,
			// genericTautomer and hashCode; an empty response array yields a MultiResultSet with
			// no members.
			for (int i = 0; i < resp.length; i++) {
				InsertRespData responseData = resp[i];
				JCCartResultSet currSet = 
					new EarlyCdIdResultSet(
						searchInfo,
						requestData.structure,
						responseData.smilesOrSmarts,
						Integer.MAX_VALUE, 
						responseData.genericTautomer, 
						termTime,
						responseData.hashCode
					);
				multiSet.add(currSet);			
			}
			
			return multiSet;
		}
	}
}
