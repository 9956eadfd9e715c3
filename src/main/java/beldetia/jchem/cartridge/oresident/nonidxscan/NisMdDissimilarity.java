package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.SQLException;

/**
 * Implements the Molecular Descriptor based (dis)similarity operation as a
 * non-index scan operator object.
 */
public class NisMdDissimilarity extends NisDissimilarity {

	private static final JCartLogger logger = JCartLogger.getLogger(NisMdDissimilarity.class);

	/**
	 * Evaluates dissimilarity using the server
	 * 
	 * @param target The byte array serialization of the target structure
	 * @param targetFp The fingerprint of the target
	 * @param query The byte array serialization of the query structure
	 * @param stdrConfig The configuration of the standardizer
	 * @param mdSettings The name of the Molecular Descriptor settings
	 * @param mdScreenConfig The Molecular Descriptor screening configuration
	 * @return The score value
	 * 
	 * @throws Exception if anything goes wrong
	 */
	private Object execute(byte[] target, byte[] targetFp, byte[] query, 
			String stdrConfig, String mdSettings, String mdScreenConfig) throws Exception {
		Miscellanious misc = (Miscellanious) RmiDirectory.instance().getServer("MiscellaniousServer");
		double dissim = misc.getMdDissimilarity(target, targetFp, query, stdrConfig, mdSettings, mdScreenConfig);
		return getReturnValue(dissim);
	}


	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(JChemProperties jchemProps, byte[] target, byte[] query)}
	 * interface method.
	 * <p>
	 * Calculates and returns with the score value of a pair of structures, but it uses Molecular Descriptors
	 * to find the dissimilarity.
	 * 
	 * @param jcp The properties this JChem database session is using at the moment
	 * @param target The target structure
	 * @param query The query structure
	 * @return The score value as String object 
	 * 
	 * @throws NonIdxScanException if the evaluation fails
	 * @throws SQLException if a database error occurs
	 */
	@Override
	public Object execute(JChemProperties jcp, byte[] target, byte[] query) throws NonIdxScanException, SQLException {
		try {
			String molDescName = this.cxOptions.getStringValue(JcCartContstants.MDNAME_OPTNAME);
			String screenConfigName = this.cxOptions.getStringValue(JcCartContstants.MDSCREENCONFIG_OPTNAME);
			JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), this.cxOptions.getStringValue("idxName"));
			MdMetaData[] mdMetaData = idxDesc.getMdMetaData();
			String mdSettings = MdMetaDataSupport.getMdSettingsNameByMdName(mdMetaData, molDescName);
			String mdScreenConfig = null;
			if (screenConfigName != null) {
				if (screenConfigName.toLowerCase().startsWith("select ")) {
					mdScreenConfig = JFunctions.getStringResult(idxDesc.getDbSession().getConnection(), screenConfigName);
				} else {
					mdScreenConfig = MdMetaDataSupport.getScreenConfig(mdMetaData, molDescName, screenConfigName);
				}
			}
			return execute(target, null, query, jcp.getStandardizerConfig(), mdSettings, mdScreenConfig);    
		} catch (Throwable e) {
			logger.error(e);
			throw new NonIdxScanException(e); 
		}
	}

	/**
	 * Implementation of the
	 * {@link NonIdxScanOperation#execute(IdxBasedTarget target, byte[] query)}
	 * interface method.
	 * <p>
	 * Calculates and returns with the score value of a pair of structures, but it uses Molecular Descriptors
	 * to find the dissimilarity.
	 * 
	 * @param target The target structure with its index information
	 * @param query The binary form of the query structure
	 * @return The score value as String object 
	 * 
	 * @throws NonIdxScanException if the evaluation fails
	 * @throws SQLException if a database error occurs
	 */
	@Override
	public Object execute(IdxBasedTarget target, byte[] query) throws NonIdxScanException, SQLException {
		try {
			String standardizerConfig = target.getJccIdxDesc().getStandardizerConfig();
			String molDescName = this.cxOptions.getStringValue(JcCartContstants.MDNAME_OPTNAME);
			String screenConfigName = this.cxOptions.getStringValue(JcCartContstants.MDSCREENCONFIG_OPTNAME);
			MdMetaData[] mdMetaData = target.getJccIdxDesc().getMdMetaData();
			String mdSettings = MdMetaDataSupport.getMdSettingsNameByMdName(mdMetaData, molDescName);
			String mdScreenConfig = null;
			if (screenConfigName != null) {
				if (screenConfigName.toLowerCase().startsWith("select ")) {
					mdScreenConfig = JFunctions.getStringResult(target.getJccIdxDesc().getDbSession().getConnection(), screenConfigName);
				} else {
					mdScreenConfig = MdMetaDataSupport.getScreenConfig(mdMetaData, molDescName, screenConfigName);
				}
			}
			return execute(target.getOriginalTarget(), null, query, standardizerConfig, mdSettings, mdScreenConfig);
		} catch (Exception e) {
			logger.error(e);
			throw new NonIdxScanException(e);
		}
	}
}
