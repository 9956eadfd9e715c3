package beldetia.jchem.db;

/**
 * Utility for handling properties describing chemTerm columns.
 */
public class CTColumnPropUtil
{

    /**
     * Only static methods are offered, so no instances are created.
     */
    private CTColumnPropUtil()
    {
    }

    /**
     * Returns a common prefix for the names of the properties describing the
     * chemTerm columns of a table.
     * @param tableName the base name of the table
     * @param indexTable <code>true</code> if the columns belong to the
     * index table, <code>false</code> if the columns belong to the table
     * containing molecules.
     */
    public static String getChemTermColumnPropNamePfx
        (String tableName, boolean indexTable)
    {
        // Only the index table gets the "idx" lead. For table "T" the result is
        // "idxtable.T.chemTermColumn." or "table.T.chemTermColumn.".
        String preprefix = indexTable ? "idx" : "";
        return new StringBuffer()
                   .append(preprefix).append("table.").append(tableName)
                   .append(".chemTermColumn.")
                   .toString();
    }

    /**
     * Returns the name of the property describing the chemTerm column of the
     * given name of a table.
     * @param tableName the base name of the table
     * @param indexTable <code>true</code> if the column belongs to the
     * index table, <code>false</code> if the column belongs to the table
     * containing molecules.
     * @param columnName the name of the column
     */
    public static String getChemTermColumnPropName
        (String tableName, boolean indexTable, String columnName)
    {
        // Only the column name is upper-cased, not the table name, so "logp" and "LOGP" share one
        // property. ("T", false, "logp") gives "table.T.chemTermColumn.LOGP". A null column name
        // throws NullPointerException.
        return new StringBuffer()
                   .append(getChemTermColumnPropNamePfx(tableName, indexTable))
                   .append(columnName.toUpperCase())
                   .toString();
    }

}
