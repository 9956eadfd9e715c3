package beldetia.jchem.cartridge.structs;

import beldetia.util.CxOptions;

/**
 * The JChem properties a structure operation works with: those of an index, or the session's
 * default properties when there is no index.
 */
public interface JChemProperties {

    /**
     * Absolute stereo setting used when neither the index nor the defaults set it. False: a
     * structure's stereo centres are then absolute only when its chiral flag says so.
     */
    boolean ABSOLUTE_STEREO_DEFAULT = false;

    String getStandardizerConfig() throws Exception;

    /**
     * @return {numberOfBits, numberOfOnes, numberOfEdges} of the fingerprint, or null if not set
     */
    int[] getFingerPrintProps() throws Exception;

    /**
     * @param cxOptions search options whose absoluteStereo option may override the setting; may
     *        be null
     */
    boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception;

    boolean isTautomerDuplicateFiltering() throws Exception;

    boolean isProtectTautomerChirality() throws Exception;
}
