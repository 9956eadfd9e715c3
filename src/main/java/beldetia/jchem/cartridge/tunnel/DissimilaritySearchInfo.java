/*
 * Describes a similarity or dissimilarity search: it carries everything SearchInfo carries, and
 * the constructor rejects any search type other than the two constants below.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class DissimilaritySearchInfo extends SearchInfo {
    
    public static final String SEARCHTYPE_SIMILARITY = "similarity";
    public static final String SEARCHTYPE_DISSIMILARITY = "dissimilarity";
    
    public DissimilaritySearchInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String predicateInfo, String query, String searchType, 
    		String searchOptions, boolean earlyResults, Long profileId, String oldVsn) {
        super(idesc, userInfo, threadCount, predicateInfo, query, searchType, searchOptions, earlyResults, profileId, oldVsn);
        checkSimilaritySearchType(searchType);
    }
    
    /**
     * Checks the value the super constructor stored, which is the same string as the argument; a
     * null type throws NullPointerException from equals instead of IllegalArgumentException.
     */
    private void checkSimilaritySearchType(String searchType) {
        if (getSearchType().equals(SEARCHTYPE_SIMILARITY)) return;
        if (getSearchType().equals(SEARCHTYPE_DISSIMILARITY)) return;
        throw new IllegalArgumentException("Unexpected similarity search type: "+searchType);  
    }

}
