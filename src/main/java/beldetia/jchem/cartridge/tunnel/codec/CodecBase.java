package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class CodecBase {

    public static int INT_LEN = 10;
    public static int LONG_LEN = 20;
    public static int DBL_LEN = 26;

    private static final String[] intPadTable = new String[INT_LEN + 1];
    private static final String[] longPadTable;
    private static final String[] doublePadTable;



    private ExactByteCountReader reader;
    private OutputStream outputStream;

    static {
        initPadTable(intPadTable);

        longPadTable = new String[LONG_LEN + 1];
        initPadTable(longPadTable);

        doublePadTable = new String[DBL_LEN + 1];
        initPadTable(doublePadTable);
    }


    // One entry per value length from 0 to the field length, which needs no pad.
    private static void initPadTable(String[] padTable) {
        for (int ix = 0; ix < padTable.length; ix++) {
            padTable[ix] = createPadString(padTable.length - 1, ix);
        }
    }


    /**
     * @param maxLength A pad string maximalis hossza
     * @param len a kiirando ertek hossza
     * @return a pad string
     */

    private static String createPadString(int maxLength, int len) {
        StringBuffer pad = new StringBuffer("");
        for (int i = maxLength - len; i > 0; i--) {
            pad.append(" ");
        }
        return pad.toString();
    }


    //Note: ASCII karakterek csak. Nem UTF8 vagy ilyesmi. Pontosan 1 byte/char

    /**
     * Decimal string formatban ( 1.int**= 10 ) kiírja a számot(int ! szam + szóköz
     * ) a streemre. Mellé a paddingot is.
     *
     * @param i az int (sizeof= 4*byte)
     * @throws IOException iO exception
     */
    public void write(int i) throws IOException {
        String s = String.valueOf(i);
        s = s + intPadTable[s.length()];
        writeStringWoLen(s);
    }

    /**
     * Decimal string formatban ( 1.long**= 20 )kiírja a számot a streemre.
     * Mellé a paddingot is.
     *
     * @param i a long (sizeof= 8*byte)
     * @throws IOException IO prb
     */

    public void write(long i) throws IOException {
        String s = String.valueOf(i);
        s = s + longPadTable[s.length()];
        writeStringWoLen(s);
    }

    /**
     * Decimal string formatban ( 1.double**= 26 ) kiírja a számot a streemre.
     * Mellé a paddingot is.
     *
     * @param d a double
     * @throws IOException IO Exception
     */
    public void write(double d) throws IOException {
        String s = String.valueOf(d);
        s = s + doublePadTable[s.length()];
        writeStringWoLen(s);
    }

    /**
     * Flag kiirasa ascii kóddal ('t' vagy 'f')
     * @param b flag
     */
    public void write(boolean b) throws IOException {
        if (b) {
            outputStream.write("t".getBytes("US-ASCII"));
        } else {
            outputStream.write("f".getBytes("US-ASCII"));
        }
    }


    /** @param s a kiirando string (hossz nelkul) */
    public void writeStringWoLen(String s) throws IOException {
        outputStream.write(s.getBytes("US-ASCII"));
    }

    /**
     * For a certain String, it will write its padded length before the string
     *
     * @param s the string
     * @throws IOException IO exception
     */

    public void write(String s) throws IOException {
        if (s == null) {
            write(-1);
        } else {
            write(s.length());  //first writes the length ( string to be wriiten)
            writeStringWoLen(s);
        }
    }

    /**
     * Write the array of strings
     *
     * @param stringArray the array of strings
     * @throws IOException IO Exc.
     */

    public void write(String[] stringArray) throws IOException {
        if (stringArray == null) {
            write(-1);
        } else {
            write(stringArray.length);
            for (int i = 0; i < stringArray.length; i++) {
                String string = stringArray[i];
                write(string);
            }
        }
    }

    /**
     * Writes 2 dim String array
     *
     * @param ddStringArray the 2 dim string array
     * @throws IOException IO EXc
     */
    public void write(String[][] ddStringArray) throws IOException {
        if (ddStringArray == null) {
            write(-1);
        } else {
            write(ddStringArray.length);
            for (int i = 0; i < ddStringArray.length; i++) {
                String[] strings = ddStringArray[i];
                write(strings);
            }
        }
    }

    /** @return ez egy integer  */
    public int readInt() throws IOException {
        byte[] buffer = reader.readExact(INT_LEN);
        String s = new String(buffer, "US-ASCII");
        return Integer.parseInt(s.trim());
    }

    /** Beolvassa a hosszt, majd annyi int-et olvas readInt-tel */
    public int[] readIntArray() throws IOException {
        int len = readInt();
        if (len == -1) {
            return null;
        }

        return readInts(len);
    }

    private static void checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
    }

    private int[] readInts(int len) throws IOException {
        checkLength(len);
        ArrayList values = new ArrayList();
        for (int i = 0; i < len; i++) {
            values.add(Integer.valueOf(readInt()));
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) values.get(i)).intValue();
        }
        return result;
    }

    /** @return a beolvasott long  */
    public long readLong() throws IOException {
        byte[] buffer = reader.readExact(LONG_LEN);
        String s = new String(buffer, "US-ASCII");
        return Long.parseLong(s.trim());
    }

    /**
     *
     * @return a beolvasott double
     * @throws IOException IO expcetion
     */
    public double readDouble() throws IOException {
        byte[] buffer = reader.readExact(DBL_LEN);
        String s = new String(buffer, "US-ASCII");
        return Double.parseDouble(s.trim());
    }



    /**
     * olvasd is ezt be
     * @return egy string, vagy null
     * @throws IOException IO Exp.
     */
    public String readString() throws IOException {
        int len = readInt();
        if (len == -1) {
            return null;
        } else {
            checkLength(len);
            byte[] buffer = reader.readExact(len);
            return new String(buffer, "US-ASCII");
        }
    }

    /**
     * readts a string array
     * @return The string array
     * @throws IOException IO expcetion problem
     */
    public String[] readStringArray() throws IOException {
        int len = readInt();
        if (len == -1) {
            return null;
        }

        checkLength(len);
        ArrayList result = new ArrayList();
        for (int ix = 0; ix < len; ix++) {
            result.add(readString());
        }
        return (String[]) result.toArray(new String[result.size()]);
    }


    /**
     * Reads the 2dim string array
     * @return the array
     * @throws IOException IO Exception
     */
    public String[][] read2dStringArray() throws IOException {
        int len = readInt();
        if (len == -1) {
            return null;
        }

        checkLength(len);
        ArrayList result = new ArrayList();
        for (int ix = 0; ix < len; ix++) {
            result.add(readStringArray());
        }
        return (String[][]) result.toArray(new String[result.size()][]);
    }

    /**
     * Reads a byte from ASCII
     * @return The bool
     * @throws IOException IO exception
     */
    public boolean readBoolean() throws IOException {
        byte[] buffer = reader.readExact(1);
        return buffer[0] == 't';
    }



    /**
     * writes the number of elements, and the elements as int
     *
     * @param ia the int array to be written
     * @throws IOException IO exception
     */

    public void write(int[] ia) throws IOException {
        if (ia == null) {
            write(-1);
        } else {
            int len = ia.length;
            write(len);
            for (int i = 0; i < ia.length; i++) {
                int j = ia[i];
                write(j);
            }
        }
    }

    /**
     * Reads the int array
     *
     * @return The int[] (or null)
     * @throws IOException IO exception
     */
    public int[] read() throws IOException {
        int len = readInt();
        if (len == -1) {
            return null;
        } else {
            return readInts(len);
        }
    }


    /**
     * turns an int array into a byte array
     *
     * @param ints the int array
     * @return the byte array, 4 big-endian bytes per int
     */

    public static byte[] getFingerprintInBytes(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        int outIndex = 0;
        for (int i = 0; i < ints.length; i++) {
            int x = ints[i];
            bytes[outIndex++] = (byte) (x >>> 24 & 0xff);
            bytes[outIndex++] = (byte) (x >>> 16 & 0xff);
            bytes[outIndex++] = (byte) (x >>> 8 & 0xff);
            bytes[outIndex++] = (byte) (x & 0xff);
        }
        return bytes;
    }



    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setReader(ExactByteCountReader reader) {
        this.reader = reader;
    }


    public abstract void marshall(ValueObject value);

    public abstract void unmarshall(ValueObject value);


}
