package beldetia.jchem.interop.core;

public class InteropOptions {
    /**
     * This value lies outside the codes in tableTypeNameMap, so tableTypeToString throws for it.
     */
    public static final int TABLE_TYPE_FINGERPRINTS = 10000; 

    /**
     * Each row pairs a plural type name with its integer code. The singular form is derived by
     * dropping the last character, so every name must end in a one-letter plural suffix.
     */
    private static final Object [][] tableTypeNameMap = {
	{"anyStructures", new Integer(2)},
	{"molecules", new Integer(0)},
	{"reactions", new Integer(1)},
	{"queries", new Integer(4)},
	{"markush", new Integer(3)},
    };

    /**
     * All allowed options for the search function are listed here.
     */ 
    public static final String [] allowedSearchOptions = new String[]{
	"t", "queryType", "absoluteStereo", "exactQueryAtomMatching",
	"exactRadicalMatching", "exactIsotopeMatching",
	"exactChargeMatching", "doubleBondStereo", "HCountMatching",
	"ctFilter", "filterQuery", "simThreshold", "exactStereoMatching",
	"stereoSearch", "maxHitCount", "maxTime", "ignoreMixtureBrackets",
	"exactRadicalMatchingOption", "exactIsotopeMatchingOption",
	"exactChargeMatchingOption", "dissimilarityMetric", "tautomerSearch",
	"earlyResults", "vagueBond",
    };

    /**
     * Converts a type string to a table type integer representing a
     * structure type. Both the plural and the singular form of the type
     * name are accepted, case insensitively.
     */
    public static int tableTypeStringToInt(String ttString){
	for(int i = 0; i < tableTypeNameMap.length; i++){
	    Object [] pair = tableTypeNameMap[i];
	    String ttName = (String) pair[0];
	    // For example "anyStructures" becomes "anyStructure" and "queries" "query".
	    String stName = ttName.endsWith("ies") ? ttName.substring(0, ttName.length() - 3) + "y"
	        : ttName.substring(0, ttName.length() - 1); //singular ver
	    // A null ttString throws NullPointerException here.
	    if(ttString.equalsIgnoreCase(ttName)
	       || ttString.equalsIgnoreCase(stName)){
	        return ((Integer) pair[1]).intValue();
	    }
	}

	// Unknown names throw instead of falling back to a default code.
	throw new IllegalArgumentException("Invalid type: " + ttString);
    }

    /**
     * Converts a table type integer for a structure type to a string used in 
     * the tool options.
     * @param tableType the table type.
     */
    public static String tableTypeToString(int tableType){
	// Always returns the plural name, so 1 gives "reactions".
	for(int i = 0; i < tableTypeNameMap.length; i++){
	    Object [] pair = tableTypeNameMap[i];
	    int ttype = ((Integer) pair[1]).intValue();
	    if(ttype == tableType){
		return (String) pair[0];
	    }
	}

	throw new IllegalArgumentException("Unknown table type: " + tableType);
    }
    
    public static void main(String [] args){
	System.out.println(InteropOptions.tableTypeStringToInt("reaction"));
    }
}
