/*
 * Shared constants for the database-resident cartridge code: reference-compared sentinels, an
 * empty structure in text and byte form, column length limits and option keys.
 */
package beldetia.jchem.cartridge.oresident;

public interface JcCartContstants
{
    public final static byte[] UNINITIALIZED_BYTEARRAY = new byte[]{};
    /**
     * new String gives an object distinct from any equal literal, so the value can act as a
     * sentinel compared by reference.
     */
    public final static String UNINITIALIZED_STRING = new String("UNINITIALIZED_STRING");    
    public final static String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
    /**
     * Encoded with the platform default charset.
     */
    public final static byte[] EMPTY_STRUCTURE_AS_BYTES = EMPTY_STRUCTURE_AS_STRING.getBytes();
    
    public final static int VARCHAR_PROPNAME_LENGTH = 4000;
    public final static int VARCHAR_PROPVAL_LENGTH = 50;
    public final static int SORTABLE_FORMULA_LENGTH = 255;
    
    public final static String MDNAME_OPTNAME =  "descriptorName";
    public final static String MDSCREENCONFIG_OPTNAME = "screenConfig";
   
    /**
     * Key of the structure cache id list.
     */
    public final static String STRUCTURE_CACHEID_KEY = "structure.cache.id";
   
    /**
     * Separator of the entries in the structure cache id list.
     */
    public final static String STRUCTURE_CACHEID_LISTSEP = ";";
   
}
