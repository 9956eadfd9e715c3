/*
 * Converts between strings and JDBC values for a table's user-defined columns, choosing the setter
 * or getter from each column's JDBC type. The static setValue and getValue fetch a per-table
 * handler from a static cache, and each handler fills its column-type map from the table's
 * result-set metadata on first use. Before each lookup the handler reads the table's
 * validityTimestamp index property and empties the map when it differs from the last value seen,
 * so the next lookup reloads the types. Date, time, binary and LOB types are recognised but
 * rejected.
 */
package beldetia.jchem.cartridge.jctable;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ColumnTypeHandler {


    private static JCartLogger logger = JCartLogger.getLogger( ColumnTypeHandler.class);

	private String tableName;
    private String jchemPropTableName;
    private boolean jchemTable;
    /**
     * Null until the first validity check; a differing value read later empties colTypes.
     */
    private String tableValidity; // contents of validityTimestamp index property

	private Map colTypes = new HashMap(); // key: String, value: Integer

	/**
	 * Shared by all callers and keyed by qualified table name; entries are replaced but never
	 * removed.
	 */
	private static Hashtable colTypeCache = new Hashtable(); // key: tableName, value: ColumnTypeHandler
	
	
	private ColumnTypeHandler( String tableName, String jchemPropTableName, boolean jchemTable) {
		this.tableName = tableName;
        this.jchemPropTableName = jchemPropTableName;
        this.jchemTable = jchemTable;
	}

    private void checkCacheValidity( DbSession dbSession) throws Exception {
        String currTableValidity = new JcMetaDataFunctions(dbSession).
                getJChemPropertyForIndex( jchemPropTableName, tableName, jchemTable, "validityTimestamp");
        if( logger.isDebugEnabled()) {
            logger.debug( "checkCacheValidity: tableValidity=" + tableValidity + ", currTableValidity=" + currTableValidity);
        }
        // A stored null counts as changed, so the first call clears the map; if the property
        // itself reads null, tableValidity stays null and the map is cleared and reloaded on every
        // call.
        if( tableValidity == null || ! tableValidity.equals( currTableValidity)) {
            colTypes.clear();
            if( logger.isDebugEnabled()) {
                logger.debug( "colTypes cleared");
            }
            tableValidity = currTableValidity;
        }
    }

	private int getColumnType( DbSession dbSession, String colName) throws Exception {
        checkCacheValidity( dbSession);
		
		// An empty map means first use or a cache just cleared by the validity check, so the types
		// are loaded again.
		if( colTypes.size() == 0) {
			ResultSet rs = null;

			// The condition 1 = 2 matches no row, so the query yields only the column metadata
			// without fetching data.
			String sql = "SELECT * FROM " + tableName + " WHERE 1 = 2";
			if( logger.isDebugEnabled()) {
				logger.debug( "getColumnType: Executing \"" + sql + "\"...");
			}

			Statement stmt = dbSession.getConnection().createStatement();
			try {
				rs = stmt.executeQuery( sql);
                
                ResultSetMetaData rsMetaData = rs.getMetaData();
                
                int colCount = rsMetaData.getColumnCount();
                // JDBC column indexes start at 1, hence ix + 1.
                for( int ix = 0; ix < colCount; ix++) {
                    String name = rsMetaData.getColumnName( ix + 1);
                    Integer type = new Integer( rsMetaData.getColumnType( ix + 1));
                    colTypes.put( name, type);
                    if( logger.isDebugEnabled()) {
                        logger.debug( "column '" + name + "' of type " + type);
                    }
                }
            } finally {
				// Closing the statement also closes the result set opened on it.
				stmt.close();
			}
		}

		// The requested name is upper-cased, so a column is found only if the metadata reported
		// its name in upper case; e.g. "mw" finds "MW" but not "Mw".
		Integer colType = ( Integer)colTypes.get( colName.toUpperCase());

		if( colType == null) {
			throw new IllegalArgumentException( "Column " + colName + " has no type info.");
		}

		return colType.intValue();
	}

    public synchronized String getJchemPropTableName() {
        return jchemPropTableName;
    }

	public void setValue( 
		DbSession dbSession,
		String colName, String stringValue, 
		PreparedStatement ps, int paramIdx)
	throws Exception {
		if( logger.isDebugEnabled()) {
			logger.debug( "setValue: colName=" + colName + ", stringValue=" + stringValue);
		}

		int targetType = getColumnType( dbSession, colName);

		// A null string becomes SQL NULL of the column's own type before any type check, so null
		// is accepted even for date or LOB columns.
		if( stringValue == null) {
			ps.setNull( paramIdx, targetType);
			return;
		}

		String oraDataType = null;

		// Numeric cases use the standard Java parsers, which throw NumberFormatException on bad
		// text, e.g. "1.5" for an INTEGER column.
		switch( targetType) {

			// supported character data types
			case java.sql.Types.VARCHAR :
            case java.sql.Types.LONGVARCHAR :
			case java.sql.Types.CHAR :
				ps.setString( paramIdx, stringValue); 
				break;

			case java.sql.Types.INTEGER :
				ps.setInt( paramIdx, Integer.parseInt( stringValue));
				break;

			case java.sql.Types.REAL :
				ps.setFloat( paramIdx, Float.parseFloat( stringValue));
				break;

			case java.sql.Types.DOUBLE :
            case java.sql.Types.FLOAT :
				ps.setDouble( paramIdx, Double.parseDouble( stringValue));
				break;

			case java.sql.Types.DECIMAL :
            case java.sql.Types.NUMERIC :
				ps.setBigDecimal( paramIdx, new java.math.BigDecimal( stringValue));
				break;

			case java.sql.Types.TIMESTAMP :
			case java.sql.Types.TIME :
			case java.sql.Types.DATE :
				// Rejected types only record a name here; the exception is thrown after the
				// switch.
				oraDataType = "DATE";
				break;

			// further supported number data types
			case java.sql.Types.BIT : 
				// Only "true" in any letter case gives true; any other text, such as "1" or "yes",
				// sets false.
				ps.setBoolean( paramIdx, stringValue != null && stringValue.equalsIgnoreCase( "true"));
				break;
			case java.sql.Types.TINYINT : 
				ps.setByte( paramIdx, Byte.parseByte( stringValue));
				break;
			case java.sql.Types.SMALLINT : 
				ps.setShort( paramIdx, Short.parseShort( stringValue));
				break;

			// unsupported LOB data types
			case java.sql.Types.LONGVARBINARY : 
				oraDataType = "LONGRAW";
				break;
			case java.sql.Types.CLOB :
				oraDataType = "CLOB";
				break;
			case java.sql.Types.BLOB : 
				oraDataType = "BLOB";
				break;

			// unsupported binary data types
			case java.sql.Types.BINARY : 
			case java.sql.Types.VARBINARY : 
				oraDataType = "RAW";
				break;

			case java.sql.Types.BIGINT :
				ps.setLong( paramIdx, Long.parseLong( stringValue));
				break;

			default:
				// Types with no case here fail with IllegalArgumentException, while recognised but
				// rejected types fail with a plain Exception below.
				throw new IllegalArgumentException( 
					"Obscure, unsupported JDBC type for user defined column (" + 
					colName + "): " + targetType);

		} // of switch

		if( oraDataType != null) {
			throw new Exception( 
				"Unsupported type for user defined column (" + 
				colName + "): " + oraDataType);
		}
	}
	
	private String getValue( 
		DbSession dbSession,
        String colName, 
		ResultSet rs, int colIdx)
	throws Exception {
        
		int targetType = getColumnType( dbSession, colName);

		String oraDataType = null;

		switch( targetType) {

			// supported character data types
			case java.sql.Types.VARCHAR :
            case java.sql.Types.LONGVARCHAR :
			case java.sql.Types.CHAR :
				return rs.getString( colIdx);
			// The primitive getters return 0 or false for SQL NULL, so a null INTEGER, REAL,
			// DOUBLE, BIT or other integer column comes back as "0", "0.0" or "false"; character
			// and decimal columns return null instead.
			case java.sql.Types.INTEGER :
				return String.valueOf( rs.getInt( colIdx));
			case java.sql.Types.REAL :
				return String.valueOf( rs.getFloat( colIdx));
			case java.sql.Types.DOUBLE :
            case java.sql.Types.FLOAT :
				return String.valueOf( rs.getDouble( colIdx));
			case java.sql.Types.DECIMAL :
            case java.sql.Types.NUMERIC :
                java.math.BigDecimal value = rs.getBigDecimal( colIdx);
                if( value == null) {
                    return null;
                }
				return String.valueOf( value);
			case java.sql.Types.TIMESTAMP :
			case java.sql.Types.TIME :
			case java.sql.Types.DATE :
				oraDataType = "DATE";
				break;

			// further supported number data types
			case java.sql.Types.BIT : 
				return String.valueOf( rs.getBoolean( colIdx));
			case java.sql.Types.TINYINT : 
				return String.valueOf( rs.getByte( colIdx));
			case java.sql.Types.SMALLINT : 
				return String.valueOf( rs.getShort( colIdx));
			case java.sql.Types.BIGINT :
				return String.valueOf( rs.getLong( colIdx));

			// unsupported binary data types
			case java.sql.Types.BINARY : 
			case java.sql.Types.VARBINARY : 
				oraDataType = "RAW";
				break;
			case java.sql.Types.LONGVARBINARY : 
				oraDataType = "LONGRAW";
				break;
			case java.sql.Types.BLOB : 
				oraDataType = "BLOB";
				break;
			case java.sql.Types.CLOB :
				oraDataType = "CLOB";
				break;

            default:
				throw new IllegalArgumentException( 
					"Obscure, unsupported JDBC type for user defined column (" + 
						colName + "): " + targetType);
		}
        
		if( oraDataType != null) {
			throw new Exception( 
				"Unsupported type for user defined column (" + 
				colName + "): " + oraDataType);
		} else {
            // Not reached for the listed types, since every case either returns, sets oraDataType
            // or throws.
            return null;
        }        
	}
	
	private static ColumnTypeHandler getColumnTypeHandler( DbSession dbSession, String idxTableQName, String jcptName, boolean jchemTable) { 
		ColumnTypeHandler userDefColCache = 
			( ColumnTypeHandler)colTypeCache.get( idxTableQName);

		// A miss creates an empty handler whose column types load on first use.
		if( userDefColCache == null) {
			userDefColCache = new ColumnTypeHandler( idxTableQName, jcptName, jchemTable);
			colTypeCache.put( idxTableQName, userDefColCache);
		} else {
            String cachedJcpTabName = userDefColCache.getJchemPropTableName();
			// A different properties-table name replaces the cached handler with a fresh one,
			// discarding its column types; a change of jchemTable alone keeps the old handler.
			if( ! cachedJcpTabName.equals( jcptName)) {
				userDefColCache = new ColumnTypeHandler( idxTableQName, jcptName, jchemTable);
				colTypeCache.put( idxTableQName, userDefColCache);
			}
		}

		return userDefColCache;
	}

	
	/**
	 * Resolves the handler for idxTableQName, then binds colName's string value to parameter
	 * paramIdx of ps.
	 */
	public static void setValue(
			DbSession dbSession,
			String idxTableQName, String jcptName, boolean jchemTable,
			String colName, String stringValue, 
			PreparedStatement ps, int paramIdx)
	throws Exception {

		getColumnTypeHandler( dbSession, idxTableQName, jcptName, jchemTable)
			.setValue( dbSession, colName, stringValue, ps, paramIdx);
	}
	
	/**
	 * Resolves the handler for idxTableQName, then reads column colIdx of rs as a string according
	 * to colName's type.
	 */
	public static String getValue(
			DbSession dbSession,
			String idxTableQName, String jcptName, boolean jchemTable,
			String colName, ResultSet rs, int colIdx)
	throws Exception {

		return getColumnTypeHandler( dbSession, idxTableQName, jcptName, jchemTable)
			.getValue( dbSession, colName, rs, colIdx);
	}
	
} // of class ColumnTypeHandler
