package beldetia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an option string made of <code>name:value</code> items, for example
 * <code>"t:s maxTime:1000 transport:rmi"</code>. By default the items are separated by
 * whitespace and the name is separated from the value by ':'; other separators can be given,
 * for example "," and '=' for <code>"TABLESPACE=users, ABSOLUTESTEREO=true"</code>.
 * <p>
 * Option names are case-insensitive. A value that starts with a double quote runs to the closing
 * double quote and may then contain the item separator; a doubled quote inside stands for one
 * quote. A null or empty option string has no options. Unknown names (when a list of allowed
 * names is given), items without a name or value separator, and repeated options that are not
 * declared repeatable are rejected with an IllegalArgumentException.
 */
public class CxOptions {

    /** Item separator of the default style: any run of whitespace. */
    private static final String DEFAULT_SEPARATOR = " ";
    /** Name-value separator of the default style. */
    private static final char DEFAULT_KEY_VALUE_SEPARATOR = ':';
    /** A double-quoted value: doubled quotes inside, the closing quote missing at the end. */
    private static final Pattern QUOTED = Pattern.compile("\"(?:[^\"]|\"\")*\"?");

    private final String separator;
    private final char kvSeparator;
    /** Lower-case name to Option, in the order the options were given. */
    private final Map options = new LinkedHashMap();

    /** One option: its name as written and its values. */
    private static class Option {
        String name;
        ArrayList values = new ArrayList();
    }

    public CxOptions(String options) {
        this(null, null, options, DEFAULT_SEPARATOR, DEFAULT_KEY_VALUE_SEPARATOR);
    }

    public CxOptions(String[] allowedOptions, String options) {
        this(allowedOptions, null, options, DEFAULT_SEPARATOR, DEFAULT_KEY_VALUE_SEPARATOR);
    }

    public CxOptions(String[] allowedOptions, String options, String separator, char kvSeparator) {
        this(allowedOptions, null, options, separator, kvSeparator);
    }

    /**
     * @param allowedOptions the names accepted, or null to accept any name
     * @param repeatableOptions the names that may be given more than once, or null
     * @param options the option string, may be null
     * @param separator the item separator; whitespace means any run of whitespace
     * @param kvSeparator the separator between name and value
     */
    public CxOptions(String[] allowedOptions, String[] repeatableOptions, String options,
                     String separator, char kvSeparator) {
        this.separator = separator;
        this.kvSeparator = kvSeparator;
        if (options == null) {
            return;
        }
        ArrayList items = split(options);
        for (int i = 0; i < items.size(); i++) {
            String item = (String) items.get(i);
            int pos = item.indexOf(kvSeparator);
            if (pos <= 0) {
                throw new IllegalArgumentException("Invalid option \"" + item
                        + "\": expected name" + kvSeparator + "value");
            }
            String name = item.substring(0, pos).trim();
            String value = unquote(item.substring(pos + 1).trim());
            if (allowedOptions != null && !contains(allowedOptions, name)) {
                throw new IllegalArgumentException("Unknown option: " + name);
            }
            Option option = (Option) this.options.get(key(name));
            if (option == null) {
                option = new Option();
                option.name = name;
                this.options.put(key(name), option);
            } else if (!contains(repeatableOptions, name)) {
                throw new IllegalArgumentException("Option " + name + " is given more than once");
            }
            option.values.add(value);
        }
    }

    /**
     * Returns the value of the option, or null if it is absent. For a repeated option the first
     * value is returned.
     */
    public String getStringValue(String name) {
        Option option = (Option) options.get(key(name));
        return (option == null) ? null : (String) option.values.get(0);
    }

    public String getStringValue(String name, String defaultValue) {
        String value = getStringValue(name);
        return (value == null) ? defaultValue : value;
    }

    /**
     * "true", "t", "y", "yes" and nonzero numbers are true; "false", "f", "n", "no" and 0 are
     * false (case-insensitive). Any other value throws IllegalArgumentException.
     */
    public boolean getBoolValue(String name, boolean defaultValue) {
        String value = getStringValue(name);
        if (value == null) {
            return defaultValue;
        }
        String v = value.toLowerCase();
        if (v.equals("true") || v.equals("t") || v.equals("y") || v.equals("yes")) {
            return true;
        }
        if (v.equals("false") || v.equals("f") || v.equals("n") || v.equals("no")) {
            return false;
        }
        try {
            return Integer.parseInt(v) != 0;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Option " + name + " must be true or false: " + value);
        }
    }

    public int getIntValue(String name, int defaultValue) {
        String value = getStringValue(name);
        return (value == null) ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Returns the characters of the value, or null if the option is absent.
     */
    public char[] getValue(String name) {
        String value = getStringValue(name);
        return (value == null) ? null : value.toCharArray();
    }

    /**
     * Returns every value given for the option, in order, or null if it is absent.
     */
    public ArrayList getValueList(String name) {
        Option option = (Option) options.get(key(name));
        return (option == null) ? null : new ArrayList(option.values);
    }

    public void removeOption(String name) {
        options.remove(key(name));
    }

    /**
     * Writes the options back in the form they were parsed from, so that the result parses to the
     * same options.
     */
    public String toString() {
        String sep = isWhitespace(separator) ? " " : separator;
        StringBuffer sb = new StringBuffer();
        for (Iterator it = options.values().iterator(); it.hasNext();) {
            Option option = (Option) it.next();
            for (int i = 0; i < option.values.size(); i++) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(option.name).append(kvSeparator)
                        .append(quote((String) option.values.get(i)));
            }
        }
        return sb.toString();
    }

    private static String key(String name) {
        return name.trim().toLowerCase();
    }

    private static boolean contains(String[] names, String name) {
        if (names == null) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWhitespace(String s) {
        return s.trim().length() == 0;
    }

    private boolean isSeparatorAt(String s, int pos) {
        if (isWhitespace(separator)) {
            return Character.isWhitespace(s.charAt(pos));
        }
        return s.startsWith(separator, pos);
    }

    /**
     * Splits the option string into trimmed, non-empty items. A value starting with a double
     * quote is kept whole up to its closing quote.
     */
    private ArrayList split(String s) {
        ArrayList items = new ArrayList();
        StringBuffer item = new StringBuffer();
        int sepLength = isWhitespace(separator) ? 1 : separator.length();
        Matcher quoted = QUOTED.matcher(s);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '"' && startsValue(item) && quoted.region(i, s.length()).lookingAt()) {
                // the quoted value, including its quotes
                item.append(quoted.group());
                i = quoted.end();
            } else if (isSeparatorAt(s, i)) {
                addItem(items, item);
                item.setLength(0);
                i += sepLength;
            } else {
                item.append(c);
                i++;
            }
        }
        addItem(items, item);
        return items;
    }

    /** True if the item read so far ends with its first name-value separator (blanks ignored). */
    private boolean startsValue(StringBuffer item) {
        String s = item.toString().trim();
        return s.length() > 0 && s.indexOf(kvSeparator) == s.length() - 1;
    }

    private static void addItem(ArrayList items, StringBuffer item) {
        String s = item.toString().trim();
        if (s.length() > 0) {
            items.add(s);
        }
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1).replaceAll("\"\"", "\"");
        }
        return value;
    }

    /** Quotes a value that could not be parsed back as written. */
    private String quote(String value) {
        boolean needsQuotes = value.startsWith("\"");
        for (int i = 0; i < value.length() && !needsQuotes; i++) {
            needsQuotes = isSeparatorAt(value, i);
        }
        if (!needsQuotes) {
            return value;
        }
        return "\"" + value.replaceAll("\"", "\"\"") + "\"";
    }
}
