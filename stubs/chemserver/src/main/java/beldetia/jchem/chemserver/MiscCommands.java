// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The commands of the "misc" operator. A request is the command name, then each argument
 * preceded by JFunctions.MISC_SEPARATOR (an empty argument stands for null); the reply is the
 * result text:
 * <ul>
 * <li>calcValue(query, params, property), calcMolProp(query, propertyType): the molecule
 *     property;</li>
 * <li>molconvert(structure, inputFormat, outputFormat): the converted structure;</li>
 * <li>react(reaction, r1, r2, r3, r4, options, oldJcReact): the products, separated by
 *     MISC_SEPARATOR;</li>
 * <li>standardize(structure, options): the standardized structure;</li>
 * <li>userFunc(name, delimiter, params): the user function registered under the name, given
 *     the params split at the delimiter;</li>
 * <li>getMolsByField(type, tableQName, isJChemTable, value, jcpid): the ROWIDs (of a JChem
 *     table) or base table ROWIDs (rid of an index table) of the rows whose column named by
 *     type equals value, separated by ','.</li>
 * </ul>
 */
public class MiscCommands {

    /** A user-defined function callable through "userFunc". */
    private interface UserFunction {
        String call(String[] params) throws Exception;
    }

    private static final Map userFunctions = new HashMap();

    static {
        // concatenation of the parameters
        userFunctions.put("concat", new UserFunction() {
            public String call(String[] params) {
                return String.join("", params);
            }
        });
        // length of the first parameter
        userFunctions.put("length", new UserFunction() {
            public String call(String[] params) {
                return String.valueOf(params.length == 0 ? 0 : params[0].length());
            }
        });
    }

    private final DbSession session;

    public MiscCommands(DbSession session) {
        this.session = session;
    }

    public String run(String request) throws Exception {
        String[] parts = request.split(String.valueOf(JFunctions.MISC_SEPARATOR), -1);
        String command = parts[0];
        String[] a = new String[parts.length - 1];
        for (int i = 0; i < a.length; i++) {
            a[i] = (parts[i + 1].length() == 0) ? null : parts[i + 1];
        }
        if (command.equals("calcValue")) {
            return Chemistry.molProp(Chemistry.read(a[0]), a[2]);
        } else if (command.equals("calcMolProp")) {
            return Chemistry.molProp(Chemistry.read(a[0]), a[1]);
        } else if (command.equals("molconvert")) {
            return Chemistry.convert(a[0], a[1], a[2]);
        } else if (command.equals("react")) {
            List reactants = new ArrayList();
            for (int i = 1; i <= 4; i++) {
                if (a[i] != null) {
                    reactants.add(a[i]);
                }
            }
            String[] products = Chemistry.react(a[0],
                    (String[]) reactants.toArray(new String[reactants.size()]));
            return String.join(String.valueOf(JFunctions.MISC_SEPARATOR), products);
        } else if (command.equals("standardize")) {
            return Chemistry.standardize(a[0], a[1]);
        } else if (command.equals("userFunc")) {
            return userFunc(a[0], a[1], a[2]);
        } else if (command.equals("getMolsByField")) {
            return getMolsByField(a[0], a[1], Boolean.valueOf(a[2]).booleanValue(), a[3]);
        }
        throw new IllegalArgumentException("Unknown misc command: " + command);
    }

    private static String userFunc(String name, String delimiter, String params) throws Exception {
        UserFunction function = (UserFunction) userFunctions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("Unknown user function: " + name);
        }
        String[] p;
        if (params == null) {
            p = new String[0];
        } else if (delimiter == null) {
            p = new String[] {params};
        } else {
            p = params.split(Pattern.quote(delimiter), -1);
        }
        return function.call(p);
    }

    private String getMolsByField(String column, String tableQName, boolean isJChemTable,
            String value) throws Exception {
        String sql = "SELECT " + (isJChemTable ? "rowid" : "rid") + " FROM " + tableQName
                + " WHERE " + column + " = ?";
        List rows;
        synchronized (session) {
            rows = ServerDbSession.rows(session, sql, new Object[] {value});
        }
        StringBuffer hits = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            hits.append(i > 0 ? "," : "").append(((String[]) rows.get(i))[0]);
        }
        return hits.toString();
    }
}
