/*
 * Finds a service endpoint from numbered master properties read through the database session and
 * caches them as ServiceEndPoint objects. getEndPoint rereads the list when enough time has
 * passed, then returns the first cached endpoint whose isStatus() is true. fallback returns the
 * first cached endpoint regardless, and getInstance keeps one shared instance.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;

import java.util.ArrayList;

public class ServiceEndPointLocator {

    public static final String MASTER_PROPERTY_KEY = "jchem.service.endPoint.url";

    private DbSession dbSession;
    private String jcartOwnerSchema;
    private ArrayList srvEndPointCache;
    // servEndPoints refresh interval in millisecs
    private long endPointsRefreshIval;
    // unix time in millisecs when getEndPoint was last called
    private long lastCall;

    private static ServiceEndPointLocator instance;

    public ServiceEndPointLocator(DbSession dbSession) throws Exception {
        this.srvEndPointCache = new ArrayList();
        // servEndPoints refresh interval in millisecs
        this.endPointsRefreshIval = 10 * 60 * 1000;
        // unix time in millisecs when getEndPoint was last called
        this.lastCall = 0;
        
        this.dbSession = dbSession;
        this.jcartOwnerSchema = dbSession.getCartOwnerSchema();
    }

    private void readServiceEndPoints() throws Exception {
        srvEndPointCache.clear();
        // Properties are read as key.1, key.2 and so on, and the loop stops at the first index
        // whose property is null, so a gap ends the list; e.g. with .1 and .3 set, only .1 is
        // cached.
        for( int ix = 1; ix < Integer.MAX_VALUE; ix++) {
            String endPoint = readServiceEndPoint( ix);
            if( endPoint == null) {
                break;
            }
            srvEndPointCache.add( new ServiceEndPoint( endPoint));
        }
    }
    private String readServiceEndPoint(int ix) throws Exception {
        return new JcMetaDataFunctions(dbSession).getMasterProperty(
                jcartOwnerSchema, MASTER_PROPERTY_KEY + '.' + ix);
    }

    public ServiceEndPoint getEndPoint() throws Exception {
        long now = System.currentTimeMillis();
        // lastCall is set on every call, so the list is reread only when at least ten minutes have
        // passed since the previous call, not since the previous reread; the first call always
        // rereads because lastCall starts at 0.
        if( now - lastCall >= endPointsRefreshIval) {
            readServiceEndPoints();
        }
        lastCall = now;
        ServiceEndPoint endPoint = null;
        for( int ix = 0; ix < srvEndPointCache.size(); ix++) {
            endPoint = ( ServiceEndPoint)srvEndPointCache.get( ix);
            if( endPoint.isStatus()) {
                return endPoint;
            }
        }
        return null;
    }

    public ServiceEndPoint fallback() {
        // Requires a non-empty cache: if no endpoints were read, get(0) throws
        // IndexOutOfBoundsException.
        return ( ServiceEndPoint)srvEndPointCache.get(0);
    }

    public static ServiceEndPointLocator getInstance( DbSession dbSession) {
        // Later calls return the existing instance and ignore their dbSession argument.
        if( instance == null) {
            try {
                instance = new ServiceEndPointLocator(dbSession);
            }
            catch(Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return instance;
    }
}
