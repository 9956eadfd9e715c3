package beldetia.jchem.cartridge.tunnel;

/**
 * Value object for molecule search requests.
 */
public class MolSearchReqData {

	/**
	 * Plain public fields; the class has no validation or behavior.
	 */
	public String searchTypeToken;
	public String structure;
	
	public String query;
	
	public String stdrConfig;
	public boolean stdrNeeded;
	
	public String options;
	
	public boolean absStereo;
}
