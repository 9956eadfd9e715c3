-- Objects of the cartridge owner that the cartridge's Java code names, for the stand-in host
-- (H2 in Oracle mode). Run once by the owner, with the owner's schema as the current schema.
-- The package variable jchem_core_pkg.lastError is the session variable @JCHEM_CORE_PKG_LASTERROR.

-- The package is a schema of that name: jchem_core_pkg.f() calls function f in it.
CREATE SCHEMA JCHEM_CORE_PKG;

-- The owner of the package, i.e. the user who ran this script.
CREATE ALIAS JCHEM_CORE_PKG.GET_CARTOWNER_SCHEMA AS $$
String getCartownerSchema(Connection conn) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery("SELECT SCHEMA_OWNER"
            + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'JCHEM_CORE_PKG'");
    rs.next();
    return rs.getString(1);
}
$$;

-- Numbers the sessions of the cartridge (JavaStoredProcSession's jcId).
CREATE SEQUENCE JCHEM_SESSIONID_SQ;
