package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Request to change the molecular descriptors of an index: operation 1 deletes the descriptor
 * named by value, 2 drops all descriptors of the index (value null), 3 adds the descriptor
 * configuration in value and 4 deletes it.
 */
public class MdInfo extends TableOpInfo {

    public int operation;
    public String value;

    public MdInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount,
            int operation, String value) {
        super(idesc, userInfo, threadCount);
        this.operation = operation;
        this.value = value;
    }

}
