package beldetia.jchem.db;

/**
 * One row of a cache registration table: the id of a structure cache, whether it is protected,
 * and when it was registered.
 */
public class CacheRegistrationInfo {

    private String cacheId;
    private boolean isProtected;
    private String registrationTime;

    public CacheRegistrationInfo(String cacheId, boolean isProtected, String registrationTime) {
        this.cacheId = cacheId;
        this.isProtected = isProtected;
        this.registrationTime = registrationTime;
    }

    public String getCacheId() {
        return cacheId;
    }
}
