package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Request to add a molecular descriptor to an index and calculate it for every row.
 */
public class CreateMolDescInfo extends IndexingInfo {

    /**
     * The descriptor specification given in the ADDMDDESC option.
     */
    public String mdSpec;

    public CreateMolDescInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            int insertSessionCount, String mdSpec) {
        super(idesc, userInfo, threadCount, null, null, insertSessionCount);
        this.mdSpec = mdSpec;
    }

}
