package beldetia.util;

/**
 * Text conversions for web pages.
 */
public class HTMLTools {

    private HTMLTools() {
    }

    /**
     * Escapes a string so that it can be put between the quotes of a JavaScript string literal
     * (single or double quoted), also inside an HTML script element: backslash, quotes and line
     * breaks are escaped, "&lt;/" becomes "&lt;\/", and other control characters and the Unicode
     * line separators become \\uXXXX escapes.
     *
     * @param s the text, may be null
     * @return the escaped text, or null for null
     */
    public static String convertForJavaScript(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '"': sb.append("\\\""); break;
            case '\'': sb.append("\\'"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '/':
                if (i > 0 && s.charAt(i - 1) == '<') {
                    sb.append("\\/");
                } else {
                    sb.append(c);
                }
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int j = hex.length(); j < 4; j++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
