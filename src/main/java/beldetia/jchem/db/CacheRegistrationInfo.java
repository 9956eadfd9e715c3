package beldetia.jchem.db;

/**
 * One row of a cache registration table: the id of a structure cache, whether it is protected,
 * and when it was registered. Only the id is kept: nothing reads the rest.
 */
public class CacheRegistrationInfo {

    private String cacheId;

    public CacheRegistrationInfo(String cacheId, boolean isProtected, String registrationTime) {
        this.cacheId = cacheId;
    }

    public String getCacheId() {
        return cacheId;
    }
}
