package beldetia.jchem.cartridge.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class OptUtil {


    private OptUtil() {
    }

    /**
     * Kiolvassa a "maxTime:" opcio erteket az opcio stringbol (pl. "maxTime:1000").
     *
     * @param data az opcio string ami maxTime:-ot tartalmazhat
     * @return 0 ha nics benne (azaz nem lesz max time), kulonben a megadott ertek
     */
    public static long extractMaxTime(String data) {
        if (data == null || data.length() == 0) {
            return 0;
        } else {
            String optName = "maxTime:";
            int optStart = data.indexOf(optName);
            if (optStart == -1) {
                return 0;
            }
            optStart += optName.length();
            StringBuffer numBuffer = new StringBuffer();
            for (int ix = optStart; ix < data.length(); ix++) {
                char c = data.charAt(ix);
                if (Character.isDigit(c)) {
                    numBuffer.append(c);
                } else {
                    break;
                }
            }

            if (numBuffer.length() == 0) {
                return 0;
            } else {
                return Long.parseLong(numBuffer.toString());
            }
        }
    }

    /**
     * Igaz, ha a flag stringben 'C' vagy 'c' szerepel.
     *
     * @param flags a flag string
     * @return a chiral flag be van-e allitva
     */
    public static boolean isChiralFlagSet(String flags) {
        if (flags == null) {
            return false;
        } else {
            return !(flags.indexOf('C') == -1) || !(flags.indexOf('c') == -1);
        }
    }

    /**
     * Felbontja a "mezo=oszlop;mezo=oszlop" alaku stringet [mezo, oszlop] parokra.
     *
     * @param optionString a feldolgozando string
     * @return a parok, vagy null ha a string ures vagy "null"
     */
    public static String[][] createField2ColNameMap(String optionString) {
        if (optionString == null || optionString.length() == 0 || optionString.equals("null")) {
            return null;
        } else {
            String[][] result = null;
            ArrayList l = new ArrayList();
            StringTokenizer tokenizer = new StringTokenizer(optionString, ";");
            while (tokenizer.hasMoreTokens()) {
                String f2c = tokenizer.nextToken();
                int eqSignPos = f2c.indexOf('=');
                String field = f2c.substring(0, eqSignPos);
                String column = f2c.substring(eqSignPos + 1);
                l.add(new String[]{field, column});
            }
            result = new String[l.size()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String[]) l.get(i);
            }
            return result;
        }
    }

    /**
     * Elemenkent osszehasonlitja a ket tombot, b hossza szerint.
     *
     * @param a array to compare
     * @param b array to compare
     * @return true ha b minden eleme egyezik a megfelelo a-beli elemmel
     */
    public static boolean equals(String[][] a, String[][] b) {
        for (int i = 0; i < b.length; i++) {
            String[] sa = a[i];
            String[] sb = b[i];
            if (!equals(sa, sb)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(String[] a, String[] b) {
        for (int i = 0; i < b.length; i++) {
            String sa = a[i];
            String sb = b[i];
            if (!sa.equals(sb)) {
                return false;
            }
        }
        return true;
    }

}
