package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Request to create (operation 1), regenerate (2), drop (3) or list (4) JChem structure tables.
 * Listing answers a String of table names, each followed by "{sep}".
 */
public class JcTableInfo implements Serializable {

    public String tableName;
    public String jcPropTableName;
    /**
     * {number of fingerprint bits, bits set per pattern, pattern length}, or null for the
     * defaults.
     */
    public int[] fpProps;
    public String colDefs;
    public String standardizerConfig;
    public boolean absoluteStereo;
    public String options;
    public UserInfo userInfo;
    public int operation;

}
