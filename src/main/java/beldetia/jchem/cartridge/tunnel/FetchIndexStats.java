package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Request for the statistics of an index; the server answers them as a String.
 */
public class FetchIndexStats extends TableOpInfo {

    public FetchIndexStats(JCartIndexDescriptor idesc, UserInfo userInfo) {
        super(idesc, userInfo, 0);
    }

}
