// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.jdbc;

import java.sql.ResultSet;

/** Result set of the host connection. */
public interface OracleResultSet extends ResultSet {
}
