package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.util.CxOptions;

import java.util.Arrays;

/**
 * JChem properties read lazily through the <code>init*</code> hooks and cached on the instance.
 * An instance of this class holds the session's default properties, which are the default
 * properties of the master table (JcMetaDataFunctions.getDefaultProperty, under the same names
 * as the index properties, for example "standardizerConfig"). JCartIndexDescriptor overrides the
 * hooks to read the properties of one index.
 */
public class JCartDefaultProperties implements JChemProperties {

    /** Marks mdMetaData as not read yet; compared by identity. */
    public static final MdMetaData[] UNINITIALIZED_MDDATA = new MdMetaData[0];

    /**
     * The defaults object of the session last asked for. Inside the database there is one session
     * per JVM, so this keeps one object per session.
     */
    private static JCartDefaultProperties instance;

    protected DbSession dbSession;
    protected String validityTimestamp;
    protected Boolean absoluteStereo;
    protected String standardizerConfig = JcCartContstants.UNINITIALIZED_STRING;
    protected MdMetaData[] mdMetaData = UNINITIALIZED_MDDATA;
    protected int[] fingerPrintProps;
    protected Boolean tautomerDuplicateFiltering;
    private Boolean protectTautomerChirality;
    private Integer structuralFpColCount;

    protected JCartDefaultProperties(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * Returns the default properties of the session. A new object is made when the defaults have
     * changed since the cached one was made (master property
     * defaultProperties.validityTimestamp).
     */
    public static synchronized JCartDefaultProperties getInstance(DbSession dbSession) throws Exception {
        String timestamp = new JcMetaDataFunctions(dbSession).getMasterProperty(null,
                JcMetaDataFunctions.DEFAULTPROPERTIES_TIMESTAMP_KEY);
        if (instance == null || instance.dbSession != dbSession
                || (timestamp == null ? instance.validityTimestamp != null
                                      : !timestamp.equals(instance.validityTimestamp))) {
            instance = new JCartDefaultProperties(dbSession);
            instance.validityTimestamp = timestamp;
        }
        return instance;
    }

    public DbSession getDbSession() {
        return dbSession;
    }

    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    public String getStandardizerConfig() throws Exception {
        if (standardizerConfig == JcCartContstants.UNINITIALIZED_STRING) {
            standardizerConfig = initStandardizerConfig();
        }
        return standardizerConfig;
    }

    public boolean isProtectTautomerChirality() throws Exception {
        if (protectTautomerChirality == null) {
            protectTautomerChirality = initProtectTautomerChirality();
        }
        return protectTautomerChirality.booleanValue();
    }

    public boolean isTautomerDuplicateFiltering() throws Exception {
        return initTautomerDuplicateFiltering().booleanValue();
    }

    /**
     * An absoluteStereo option starting with 'y' gives true, one starting with 'n' or 'f' gives
     * false; otherwise (no option, or 't' for the stored setting) the stored setting is returned,
     * which is ABSOLUTE_STEREO_DEFAULT when nothing is stored.
     */
    public boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception {
        if (cxOptions != null) {
            String opt = cxOptions.getStringValue("absoluteStereo");
            if (opt != null && opt.length() > 0) {
                switch (opt.charAt(0)) {
                case 'y': case 'Y':
                    return true;
                case 'n': case 'N': case 'f': case 'F':
                    return false;
                }
            }
        }
        if (absoluteStereo == null) {
            String v = initAbsoluteStereo();
            absoluteStereo = (v == null) ? Boolean.valueOf(ABSOLUTE_STEREO_DEFAULT)
                                         : Boolean.valueOf(v);
        }
        return absoluteStereo.booleanValue();
    }

    public int[] getFingerPrintProps() throws Exception {
        if (fingerPrintProps == null) {
            fingerPrintProps = initFingerPrintProps();
        }
        return fingerPrintProps;
    }

    public int getStructuralFpColCount() throws Exception {
        if (structuralFpColCount == null) {
            structuralFpColCount = initStructuralFpColCount();
        }
        return structuralFpColCount.intValue();
    }

    public MdMetaData[] getMdMetaData() throws Exception {
        if (mdMetaData == UNINITIALIZED_MDDATA) {
            mdMetaData = initMdMetaData();
        }
        return mdMetaData;
    }

    private String getDefaultProperty(String name) throws Exception {
        return new JcMetaDataFunctions(dbSession).getDefaultProperty(name);
    }

    /** The default standardizer configuration, or null. */
    protected String initStandardizerConfig() throws Exception {
        return getDefaultProperty("standardizerConfig");
    }

    /** True unless the default is set to something other than "true". */
    protected Boolean initProtectTautomerChirality() throws Exception {
        String s = getDefaultProperty("genericTautomerProtectsChirality");
        return Boolean.valueOf(s == null || s.equals("true"));
    }

    /** True only if the default is set to "true". */
    public Boolean initTautomerDuplicateFiltering() throws Exception {
        if (tautomerDuplicateFiltering == null) {
            String s = getDefaultProperty("tautomerDuplicateFiltering");
            tautomerDuplicateFiltering = Boolean.valueOf("true".equals(s));
        }
        return tautomerDuplicateFiltering;
    }

    /** The stored absolute stereo setting as text, or null. */
    protected String initAbsoluteStereo() throws Exception {
        return getDefaultProperty("absoluteStereo");
    }

    /**
     * {numberOfBits, numberOfOnes, numberOfEdges}, or null when no default fingerprint size is
     * set.
     */
    protected int[] initFingerPrintProps() throws Exception {
        String bits = getDefaultProperty("fingerprint.numberOfBits");
        if (bits == null) {
            return null;
        }
        return new int[] {
                Integer.parseInt(bits),
                Integer.parseInt(getDefaultProperty("fingerprint.numberOfOnes")),
                Integer.parseInt(getDefaultProperty("fingerprint.numberOfEdges"))};
    }

    /** The number of structural fingerprint columns; 0 when not set. */
    protected Integer initStructuralFpColCount() throws Exception {
        String s = getDefaultProperty("fingerprint.numberOfStrucFPCols");
        return Integer.valueOf(s == null ? 0 : Integer.parseInt(s));
    }

    /** The defaults define no molecular descriptors. */
    protected MdMetaData[] initMdMetaData() throws Exception {
        return new MdMetaData[0];
    }

    public String toString() {
        return "JCartDefaultProperties[standardizerConfig = "
                + (standardizerConfig == JcCartContstants.UNINITIALIZED_STRING ? "(not read)" : standardizerConfig)
                + ", absoluteStereo = " + absoluteStereo
                + ", tautomerDuplicateFiltering = " + tautomerDuplicateFiltering
                + ", protectTautomerChirality = " + protectTautomerChirality
                + ", fingerPrintProps = " + (fingerPrintProps == null ? null : Arrays.toString(fingerPrintProps))
                + ", validityTimestamp = " + validityTimestamp + "]";
    }
}
