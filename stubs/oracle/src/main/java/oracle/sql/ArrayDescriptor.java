// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** Names the SQL collection type of an ARRAY. */
public class ArrayDescriptor {

    private final String name;

    public ArrayDescriptor(String name) {
        this.name = name;
    }

    public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        return new ArrayDescriptor(name);
    }

    public String getName() throws SQLException {
        return name;
    }
}
