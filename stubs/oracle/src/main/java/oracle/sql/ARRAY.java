// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/** SQL collection value: the elements (boxed) and the collection type's descriptor. */
public class ARRAY implements Array {

    private final ArrayDescriptor descriptor;
    private Object[] elements;

    /** elements is an Object[] or an array of primitives such as int[]. */
    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
        this.descriptor = descriptor;
        this.elements = new Object[java.lang.reflect.Array.getLength(elements)];
        for (int i = 0; i < this.elements.length; i++) {
            this.elements[i] = java.lang.reflect.Array.get(elements, i);
        }
    }

    public String getSQLTypeName() throws SQLException {
        return descriptor.getName();
    }

    public String getBaseTypeName() throws SQLException {
        return descriptor.getName();
    }

    public int getBaseType() throws SQLException {
        return Types.JAVA_OBJECT;
    }

    public Object getArray() throws SQLException {
        return elements.clone();
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    public Object getArray(long index, int count) throws SQLException {
        return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLException {
        return getResultSet(1, elements.length);
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    /** One row per element: INDEX (1-based) and VALUE. */
    public ResultSet getResultSet(long index, int count) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("INDEX", Types.BIGINT, 19, 0);
        rs.addColumn("VALUE", Types.JAVA_OBJECT, 0, 0);
        for (int i = (int) index - 1; i < index - 1 + count; i++) {
            rs.addRow(i + 1L, elements[i]);
        }
        return rs;
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet(index, count);
    }

    public void free() throws SQLException {
        elements = new Object[0];
    }
}
