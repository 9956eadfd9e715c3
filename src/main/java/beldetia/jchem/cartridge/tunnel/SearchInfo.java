/*
 * Describes a search run as a table scan, holding query text, search type, the early-results flag,
 * a profile id and an oldVsn string on top of the index context. searchOptions is not a field
 * here; it becomes the options of TableScanInfo.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class SearchInfo extends TableScanInfo {
    
    private String query;
    private String searchType;
    private boolean earlyResults;
    private String oldVsn;
    /**
     * Boxed, so null is a possible value.
     */
    private Long profileId;
    
    public SearchInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String predicateInfo, String query, String searchType, 
    		String searchOptions, boolean earlyResults, Long profileId, String oldVsn) {
        super(idesc, userInfo, threadCount, predicateInfo, searchOptions);
        this.query = query;
        this.searchType = searchType;
        this.earlyResults = earlyResults;
        this.profileId = profileId;
        this.oldVsn = oldVsn;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public boolean isEarlyResults() {
        return earlyResults;
    }

    public void setEarlyResults(boolean earlyResults) {
        this.earlyResults = earlyResults;
    }
    
    /**
     * Leaves out profileId and oldVsn; DissimilaritySearchInfo inherits this method, so its output
     * also starts with SearchInfo.
     */
    public String toString() {
        return "SearchInfo[super="+super.toString()+", query="+query+", searchType="+searchType+",  earlyResults"+earlyResults+"]";
    }

	public String getOldVsn() {
		return oldVsn;
	}

	public Long getProfileId() {
		return profileId;
	}

}
