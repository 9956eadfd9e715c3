// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.jdbc;

import java.sql.Types;

/** SQL type codes, the same as java.sql.Types. */
public class OracleTypes {
    public static final int BLOB = Types.BLOB;
    public static final int CLOB = Types.CLOB;
}
