/*
 * Describes the extra columns that each index table type should carry and reads the columns an
 * index table or its update log table actually has from the Oracle dictionary view all_tab_cols.
 * getMiscColumnDefs builds the expected list from a lookup table, and getActualColDefList builds
 * the actual list as ColumnDescriptor objects, so callers can compare the two with
 * ColumnDescriptor.equals. toString turns a descriptor into a column clause for DDL. The query
 * methods use the JDBC connection of the descriptor's database session and close their statement
 * before returning.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class IndexTableColSuppport
{
    private static JCartLogger logger = JCartLogger.getLogger(IndexTableColSuppport.class);
    /**
     * Positions 0 to 8 in this array are the numbers used in MISC_COLS_BY_TABLETYPE, so reordering
     * or inserting entries changes every table type's column set. Only cd_hash is declared NOT
     * NULL, with precision 10.
     */
    public static final ColumnDescriptor[] ALL_MISC_COLUMNS =
        {
            new ColumnDescriptor("cd_markush", Types.BLOB),
            new ColumnDescriptor("cd_smarts", Types.BLOB),
            new ColumnDescriptor("cd_smiles", Types.VARCHAR, 1000),
            new ColumnDescriptor("cd_formula", Types.VARCHAR, 100),
            new ColumnDescriptor("cd_sortable_formula", Types.VARCHAR, JcCartContstants.SORTABLE_FORMULA_LENGTH),
            new ColumnDescriptor("cd_molweight", Types.FLOAT),
            new ColumnDescriptor("cd_hash", Types.NUMERIC, 10, null, true),
            new ColumnDescriptor("cd_flags", Types.VARCHAR, 20),
            new ColumnDescriptor("cd_pre_calculated", Types.BIT, 1)
        };
    /* First element of each row is the table type, the rest are indices
     * into ALL_MISC_COLUMNS. */
    public static final int[][] MISC_COLS_BY_TABLETYPE = {
        {2, 2, 3, 4, 5, 6, 7, 8},
        {0, 0, 2, 3, 4, 5, 6, 7, 8},
        {1, 1, 2, 3, 4, 5, 6, 7, 8},
        {3, 0, 2, 3, 4, 5, 6, 7, 8},
        {4, 1, 3, 4, 5, 6, 7, 8},
    };

    /**
     * Scans the rows linearly for the one whose first element equals tableType and maps the
     * remaining indices to descriptors. For example, type 4 matches the row {4, 1, 3, 4, 5, 6, 7,
     * 8} and yields seven columns: cd_smarts, cd_formula, cd_sortable_formula, cd_molweight,
     * cd_hash, cd_flags and cd_pre_calculated. The returned descriptors are the shared instances
     * from ALL_MISC_COLUMNS.
     */
    public static ColumnDescriptor[] getMiscColumnDefs(int tableType) {
        for (int i = 0; i < MISC_COLS_BY_TABLETYPE.length; i++) {
            int[] colDefIndices = MISC_COLS_BY_TABLETYPE[i];
            if (colDefIndices[0] == tableType) {
                ColumnDescriptor[] colDefs =
                    new ColumnDescriptor[colDefIndices.length - 1];
                for (int j = 1; j < colDefIndices.length; j++) {
                    int colDefIndex = colDefIndices[j];
                    colDefs[j - 1] = ALL_MISC_COLUMNS[colDefIndex];
                }
                return colDefs;
            }
        }
        // Reached for any type not present as a row's first element.
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }

    /**
     * Returns one ColumnDescriptor per dictionary row for the index table, in whatever order the
     * query yields, and an empty list if the table is not visible.
     */
    public static ArrayList getActualColDefList(JCartIndexDescriptor idesc)
            throws SQLException {
        String owner = idesc.getIndexSchemaName();
        String tableName = idesc.getIdxTableName();
        ArrayList actualColDefList = new ArrayList();
        String sql = "select * from all_tab_cols where owner = ? and" +
                " table_name = ?";
        Connection conn = idesc.getDbSession().getConnection();
        ResultSet rs = null;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            // Owner and table name are upper-cased because the dictionary stores unquoted
            // identifiers in upper case.
            pstmt.setString(1, owner.toUpperCase());
            pstmt.setString(2, tableName.toUpperCase());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                actualColDefList.add(new ColumnDescriptor(rs));
            }
            return actualColDefList;
        } finally {
            // Closing the statement also closes its result set under JDBC, so rs is not closed
            // separately.
            pstmt.close();
        }
    }

    public static ArrayList getExistingColNames(JCartIndexDescriptor idesc)
            throws SQLException {
        return getExistingColNames(idesc, false);
    }

    /**
     * With logTable set, the update log table name is used instead of the index table name. It is
     * split at its first dot, so "S.LOG" gives owner S and table LOG. A name without a dot keeps
     * the index schema as owner.
     */
    public static ArrayList getExistingColNames(JCartIndexDescriptor idesc,
                                                boolean logTable)
            throws SQLException {
        String owner = idesc.getIndexSchemaName();
        String tableName = idesc.getIdxTableName();
        if (logTable) {
            String ltname = idesc.getUpdateLogTableName();
            int dotPos = ltname.indexOf('.');
            if (dotPos == -1) {
                tableName = ltname;
            } else {
                owner = ltname.substring(0, dotPos);
                tableName = ltname.substring(dotPos + 1);
            }

        }
        ArrayList actualColNameList = new ArrayList();
        String sql = "select column_name from all_tab_cols where owner = ?" +
                " and table_name = ?";
        Connection conn = idesc.getDbSession().getConnection();
        ResultSet rs = null;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, owner.toUpperCase());
            pstmt.setString(2, tableName.toUpperCase());
            if (logger.isDebugEnabled()) {
                logger.debug(sql + " [owner=" + owner + ",table_name=" +
                    tableName + "]");
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                actualColNameList.add(rs.getString(1));
            }
            return actualColNameList;
        } finally {
            pstmt.close();
        }
    }

    /**
     * Holds one column's name, SQL type, size, default and nullability. A size of -1 means the
     * type takes no size in toString.
     */
    public static class ColumnDescriptor {
        public String colName;
        public int colType = Types.OTHER;
        public int colSize = -1;
        public String dfltValue;
        public boolean notNull;

        public ColumnDescriptor(String name, int type, int size,
                                String dfltValue,
                                boolean notNull) {
            // Names are upper-cased so they compare equal to the names read back from the
            // dictionary.
            this.colName = name.toUpperCase();
            this.colType = type;
            this.colSize = size;
            this.dfltValue = dfltValue;
            this.notNull = notNull;
        }

        public ColumnDescriptor(String name, int type, int size) {
            this(name, type, size, null, false);
        }

        public ColumnDescriptor(String name, int type) {
            this(name, type, -1, null, false);
        }

        /**
         * Maps dictionary type names to java.sql.Types. NUMBER takes its size from DATA_PRECISION
         * and VARCHAR2 from DATA_LENGTH. Any other type leaves colType as OTHER, which toString
         * rejects.
         */
        public ColumnDescriptor(ResultSet rs) throws SQLException {
            colName = rs.getString("COLUMN_NAME");
            String typeStr = rs.getString("DATA_TYPE");
            if (typeStr.equals("BLOB")) {
                colType = Types.BLOB;
            } else if (typeStr.equals("NUMBER")) {
                colType = Types.NUMERIC;
                colSize = rs.getInt("DATA_PRECISION");
            } else if (typeStr.equals("VARCHAR2")) {
                colType = Types.VARCHAR;
                colSize = rs.getInt("DATA_LENGTH");
            } else if (typeStr.equals("FLOAT")) {
                colType = Types.FLOAT;
            }
            // A null result leaves dfltValue null. Otherwise the bytes are decoded with the
            // platform default charset.
            byte[] dfltValueAsBytes =
                    JFunctions.readBytes(rs, "DATA_DEFAULT");
            if (dfltValueAsBytes != null) {
                dfltValue = new String(dfltValueAsBytes);
            }
            // The dictionary marks mandatory columns with NULLABLE equal to N.
            notNull = rs.getString("NULLABLE").equals("N");
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ColumnDescriptor)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Other object is instance of " +
                        (obj == null ? "null" : obj.getClass().getName()) +", returning false");
                }
                return false;
            }
            ColumnDescriptor other = (ColumnDescriptor)obj;
            // All five fields must match, so a column with the same name but a different size or
            // default counts as different.
            boolean retVal = other.colName.equals(colName) &&
                    other.colType == colType &&
                    other.colSize == colSize &&
                    dfltValuesEqual(other.dfltValue, dfltValue) &&
                    other.notNull == notNull;
            if (logger.isDebugEnabled()) {
                logger.debug("returning " + retVal);
            }
            return retVal;
        }

        /**
         * Two null defaults are equal, a single null is not, and otherwise the strings are
         * compared exactly, including any whitespace.
         */
        private boolean dfltValuesEqual(String first, String second) {
            if (first == null && second == null) {
                return true;
            } else if (first == null && second != null) {
                return false;
            } else if (first != null && second == null) {
                return false;
            } else {
                return first.equals(second);
            }
        }

        /**
         * Renders a column clause such as "CD_HASH NUMBER(10,0)  NOT NULL". The extra space comes
         * from the separator appended after the type. BIT is written as NUMBER(1,0).
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(colName).append(" ");
            switch (colType) {
                case Types.BIT:
                    buffer.append("NUMBER(1,0)");
                    break;
                case Types.NUMERIC:
                    buffer.append("NUMBER(").append(colSize).append(",0)");
                    break;
                case Types.BLOB:
                    buffer.append("BLOB");
                    break;
                case Types.VARCHAR:
                    buffer.append("VARCHAR2(").append(colSize).append(")");
                    break;
                case Types.FLOAT:
                    buffer.append("FLOAT");
                    break;
                default:
                    // Descriptors built from unmapped dictionary types, which keep Types.OTHER,
                    // end up here.
                    throw new IllegalArgumentException("Unexpected SQL type: " + colType);

            }
            buffer.append(" ");
            if (dfltValue != null) {
                buffer.append(" DEFAULT ").append(dfltValue);
            }
            if (notNull) {
                buffer.append(" NOT NULL");
            }
            return buffer.toString();
        }
    }
}
