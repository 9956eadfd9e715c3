package beldetia.jchem.interop.core;

import beldetia.util.CxOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class InteropUtil {

    /**
     * For temporary storage of md fingerprints in string format 
     */
    private static ByteArrayOutputStream mdFpTmpBuffer
	= new ByteArrayOutputStream();

    private InteropUtil(){

    }

    /**
     * Retrieves the base name of a table, that is everything after the
     * first dot, or the table name itself if it contains no dot.
     * @param tableName a table name possibly with schema prefix.
     * @return the table name without schema.
     */
    public static String getTableBaseName(String tableName){
	// Only the first dot splits, so "a.b.c" gives "b.c".
	int dotPos = tableName.indexOf('.');
	if(dotPos != -1){
	    return tableName.substring(dotPos + 1);
	}
	return tableName;
    }

    /**
     * Converts a byte array to a tab separated string.
     * It converts a byte array for example to a molecular descriptor (MD)
     * string. If one wants to store the MD fingerprint in a database which
     * when gotten back returns it in a byte array and you want to obtain a
     * string representation then this method converts it just like
     * <pre>
     * byte [] bytes = {13, 26, 2};
     * //... after a query
     * String fpString = mdByteArrayToString(bytes);
     * //here fpString will be "13\t26\t2\t"
     * </pre>
     * @param bytes the byte array to convert
     */
    public static String mdByteArrayToString(byte [] bytes){
	StringBuffer sbuffer = new StringBuffer();
	for(int i = 0; i < bytes.length; i++){
	    byte b = bytes[i];
	    // Bytes are written as signed decimals, so (byte) 200 appears as "-56". Every value,
	    // including the last, is followed by a tab. An empty array gives "".
	    sbuffer.append(Byte.toString(b)).append('\t');
	}
	return sbuffer.toString();
    }

    /**
     * Converts a string representation obtained from mdByteArrayToString back
     * to the byte fingerprint.
     * Note that this method is not thread safe.
     */
    public static byte [] mdDataStringToBytes(String mdFpString){
	// Resetting first keeps bytes from an earlier call out of the result.
	mdFpTmpBuffer.reset(); //clears the buffer.
	// Repeated or trailing tabs give no empty tokens. Each token must be a decimal in -128..127,
	// or NumberFormatException is thrown.
	StringTokenizer fpTokenizer = new StringTokenizer(mdFpString, "\t");
	while(fpTokenizer.hasMoreTokens()){
	    String byteString = fpTokenizer.nextToken();
	    byte b = Byte.parseByte(byteString);
	    mdFpTmpBuffer.write(b);
	}

	// toByteArray returns a new array, so the result stays valid after the next reset.
	return mdFpTmpBuffer.toByteArray();
    }

    /**
     * Round-trip check over the values 0..254 cast to byte. Values from 128 up become negative, so
     * negative bytes are covered too.
     */
    public static void main(String [] args)
	throws Exception {
	byte [] bytes = new byte[255];
	for(int i = 0; i < 255; i++){
	    bytes[i] = (byte) i;
	}
	String tmp = mdByteArrayToString(bytes);
	final byte [] result = mdDataStringToBytes(tmp);
	System.err.println(result);
	for(int i = 0; i < result.length; i++){
	    if(result.length != bytes.length){
		throw new Exception("result.length=" + result.length +
				    ", byte.length="+bytes.length);
	    }
	    if(result[i] != bytes[i]){
		throw new Exception("result["+i+"]="+result[i]+
				    ", but bytes["+i+"]="+bytes[i]);
	    }
	}
	System.err.println("OK");
    }

    /**
     * Parses a String holding a list of Strings separated by some separators
     * into an array of those Strings.
     * @param str the String containing the original list, or null.
     * @param separator a String containing the possible characters which can be used
     *             between two String parts as separators in the String.
     */
    public static String [] parseStringList(String str,
    		String separator){
    	// Both null input and input made only of separators return null, never an empty array.
    	if(str == null){
    		return null;
    	}
    	ArrayList strList = new ArrayList();
    	StringTokenizer tokenizer = new StringTokenizer(str, separator);
    	while(tokenizer.hasMoreTokens()){
    		strList.add(tokenizer.nextToken());
    	}
    	if(strList.size() == 0){
    		return null;
    	}
    	return (String [])strList.toArray(new String[strList.size()]);
    }
    
    /**
     * Rows are joined with ";" and items with ",". A null row is written as "null", so
     * {{"a","b"},null} gives "a,b;null".
     */
    public static String flattenStringArrays(String[][] sa)
    {
    	if (sa == null)
    		return("null");
    	StringBuffer b = new StringBuffer();
    	for (int i= 0; i < sa.length; i++)
    	{
    		if (i > 0)
    			b.append(";");
    		String[] strings = sa[i];
    		if (strings != null)
    		{
    			for (int j= 0; j < strings.length; j++)
    			{
    				if (j > 0)
    					b.append(",");
    				String string = strings[j];
    				// A null item is appended as the text "null".
    				b.append(string);
    			}
    		}
    		else
    			b.append("null");
    	}
    	return(b.toString());
    }

    /**
     * Same as flattenStringArrays for a single row: {"a","b"} gives "a,b", and an empty array
     * gives "".
     */
    public static String flattenStringArray(String[] sa)
    {
    	if (sa == null)
    		return("null");
    	StringBuffer b = new StringBuffer();
    	{
    		String[] strings = sa;
    		{
    			for (int j= 0; j < strings.length; j++)
    			{
    				if (j > 0)
    					b.append(",");
    				String string = strings[j];
    				b.append(string);
    			}
    		}
    	}
	return(b.toString());
    }

    /**
     * Parses a String holding a list of integers separated by some separators
     * into an array of those integers.
     * @param str the String containing the original list.
     * @param separator a String containing the possible characters which can be used
     *             between two String parts as separators in the String.
     */
    public static int [] parseIntList(String str, String separator){

    	// Unlike parseStringList, input with no tokens gives a zero-length array rather than null.
    	if(str == null){
    		return null;
    	}
    	ArrayList intList = new ArrayList();
	StringTokenizer tokenizer = new StringTokenizer(str, separator);
	while(tokenizer.hasMoreTokens()){
	    intList.add(tokenizer.nextToken());
	}

	int [] intArray = new int[intList.size()];
	for(int ix = 0; ix < intList.size(); ix++){
	    // A token that is not an int throws NumberFormatException.
	    intArray[ix] = Integer.parseInt((String)intList.get(ix));
	}
	return intArray;
    }

    /**
     * Retrieves the structure type from the search options.
     * @param cxOptions the options of a search query. If null or does not
     *                  contain the structure type, 0 is returned.
     * @param remove if set, the structure type option removed from the options
     *               object.
     * @return the structure type for the given search options.
     */
    public static int getStructureType(CxOptions cxOptions, boolean remove){
    	if(cxOptions == null){
    		return 0;
    	}
    	String tableTypeString = cxOptions.getStringValue("structureType");
    	if(tableTypeString == null){
    		return 0;
    	}
    	// The option is removed before conversion, so an invalid name is removed even though the
    	// conversion then throws.
    	if(remove){
    		cxOptions.removeOption("structureType");
    	}
    	return InteropOptions.tableTypeStringToInt(tableTypeString);
    }

    /**
     * Retrieves the index subtype from the search options.
     * @param cxOptions the options of a search query. If null or does not
     *                  contain the subtype, 0 is returned.
     */
    public static int getIdxSubType(CxOptions cxOptions){
    	if(cxOptions == null){
    		return 0;
    	}
    	String idxSubTypeString = cxOptions.getStringValue("idxSubType");
    	if(idxSubTypeString == null){
    		return 0;
    	}
    	// Only "fp", in any letter case, maps to 1. Every other value gives 0.
    	if(idxSubTypeString.equalsIgnoreCase("fp")){
    		// fingerprint index subtype
    		return 1;
    	} else {
    		return 0;
    	}
    }
}
