/*
 * Finds the Directory service that hands out named Remote servers, and caches both. locate() first
 * asks an in-JVM DirectoryImpl through reflection. If there is none, it looks up "jcc/Directory"
 * in the RMI registry whose host and port come from the "rmi.server.1" master property, read
 * through the DbSession. getServer() then resolves names through that Directory and remembers each
 * result. JavaStoredProcSession callers share one lazily built instance, whose caches
 * clearRemoteRefCache() resets; the locale is static and is reset separately by clearLocale().
 */
package beldetia.jchem.cartridge.rmi.client;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Locating the RMI server which provides the actual service.
 */
public class RmiDirectory {
    private static final JCartLogger logger = 
        JCartLogger.getLogger(RmiDirectory.class);

    public static RmiDirectory instance;

    private RmiServerDesc rmiServerDesc;
    private Directory directory;
    /**
     * True only when locateInJvm found an in-process Directory; getServer then uses getLocal
     * instead of get.
     */
    private boolean local;
    /**
     * Maps service name to the Remote returned by getServer; emptied by clearRemoteRefCache0.
     */
    private Map cache = new HashMap();

    private static Locale locale;
    
    private List tunnlets = new LinkedList();
    private int tunnelSocketTimeout = -1;
    
    // the database session which is used or will be used to retrieve
    // remote server descriptor info (like hostname, port)
    private DbSession dbSession;
    
    public RmiDirectory(RmiServerDesc rmiServerDesc) 
        throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        this.rmiServerDesc = rmiServerDesc;
    }
    
    private RmiDirectory(DbSession dbSession) {
        if(dbSession == null)
            throw new IllegalArgumentException("dbSession must not be null");
        this.dbSession = dbSession;
    }
    
    /**
     * @return locates the RMI Directory service
     * @throws Exception in case nothing is registered
     */
    public Directory locate() throws Exception {
        // Once a Directory is held it is reused until clearRemoteRefCache0 drops it.
        if (directory != null)
            return directory;
        
        // check the presence of a Directory instance in the JVM first
        directory = locateInJvm();
        // No in-JVM Directory (class absent or getInstance returned null), so fall back to the
        // registry named by the master property.
        if (directory == null) {
            RmiServerDesc rmiServerDesc = getRmiServerDesc();
            if (rmiServerDesc == null)
                throw new Exception("Problem connecting to JChemServer: master property rmi.server.1 is not set");
            try {
                return locate(rmiServerDesc);
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug(JCartLogger.stackTrace(e));
                throw new Exception("Problem connecting to JChemServer: rmi://" +
                    rmiServerDesc.host + ":" + rmiServerDesc.port + ": " + e.getMessage());
            }
        }
        return directory;
    }
    
    // locates the Directory at the given RMI server unless one is already cached
    public Directory locate(RmiServerDesc rmiServerDesc) throws Exception {
        if (logger.isDebugEnabled())
            logger.debug("locate(): directory="+directory);
        if (directory == null)
            directory = locateBypassCache(rmiServerDesc);
        return directory;
    }

    public Directory locateBypassCache() throws Exception {
        return locateBypassCache(rmiServerDesc);
    }
    
    /**
     * Unlike locate(RmiServerDesc), the result is only returned and never stored in the directory
     * field.
     */
    private Directory locateBypassCache(RmiServerDesc rsd) throws Exception {
        Directory directory = null;
        if (directory == null) {
            Registry registry = LocateRegistry.getRegistry(rsd.host, rsd.port);
            // The version check runs on every lookup, so a server with a version this client does
            // not accept fails here.
            directory = (Directory)registry.lookup("jcc/Directory");

            directory.checkVersion(JFunctions.getJChemVersion());
            if (logger.isDebugEnabled())
                logger.debug("locate(): version checked");
        }
        return directory;
    }
    
    /**
     * Reads one serialized Directory straight from a socket rather than from a registry;
     * readTimeOut is the socket read timeout in milliseconds.
     */
    public static Directory locateViaSocket(RmiServerDesc rsd, int readTimeOut) throws Exception {
        Directory directory = null;
        Socket s = new Socket(rsd.host, rsd.port);
        s.setSoTimeout(readTimeOut);
        try {
            ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    Class c = super.resolveClass(desc);
                    // Only Remote types, client socket factories and Proxy may be deserialized;
                    // any other class in the stream stops reading with InvalidClassException.
                    if (Remote.class.isAssignableFrom(c)
                            || RMIClientSocketFactory.class.isAssignableFrom(c)
                            || c == Proxy.class)
                        return c;
                    throw new InvalidClassException(desc.getName(),
                        "unexpected class in directory stream");
                }
            };
            directory = (Directory)ois.readObject();
        }
        finally {
            // The socket is closed before the version check, since the stub has already been read.
            s.close();
        }
        directory.checkVersion(JFunctions.getJChemVersion());
        if (logger.isDebugEnabled())
            logger.debug("locate(): version checked");
        return directory;
    }
    
    public synchronized static RmiDirectory instance() {
        if (instance == null) {
            // The singleton is always bound to the stored-procedure session.
            instance = new RmiDirectory(JavaStoredProcSession.instance());
        }
        return instance;
    }
    
    public synchronized static RmiDirectory instance(DbSession dbSession) {
        // Other sessions get a fresh object on each call, so their Directory and server caches are
        // not shared.
        if(dbSession instanceof JavaStoredProcSession) // work for existing solution & do not instantiate new object every time
            return instance();
        return new RmiDirectory(dbSession);
    }

    public Remote getServer(String name) throws Exception {
        Remote r = (Remote)cache.get(name);
        if (r == null) {
            Directory d = locate();
            if (local) {
                r = (Remote)d.getLocal(name);
            } else {
                r = d.get(name);
            }
            // A null result is stored as well, but cache.get then returns null again, so the
            // lookup is repeated on the next call.
            cache.put(name, r);
        }
        return r;
    }

    private Directory locateInJvm() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            Class clazz = Class.forName("beldetia.jchem.cartridge.rmi.impl.DirectoryImpl");
            Method m = clazz.getMethod("getInstance", (Class[])null);
            // getInstance is static, so it is invoked with a null target.
            Directory dir = (Directory)m.invoke(null, (Object[])null);
            if (dir != null) {
                local = true;
            }
            return dir;
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
    }

    private void clearRemoteRefCache0() {
        if (logger.isDebugEnabled())
            logger.debug("clearing directory cache...");
        directory = null;
        local = false;
        cache.clear();
        // Dropping the descriptor makes the next locate re-read the master property, so a changed
        // server address takes effect.
        rmiServerDesc = null;
        if (logger.isDebugEnabled())
            logger.debug("directory cache cleared, directory="+directory);
    }

    public Locale getLocale() throws Exception {
        // locale is static, so the first instance to fetch it fixes it for all instances until
        // clearLocale.
        if (locale == null) {
            String[] l = locate().getLocale();
            // The server returns language at index 0 and country at index 1.
            locale = new Locale(l[0], l[1]);
            if (logger.isDebugEnabled()) {
                logger.debug("Locale is set to " + locale);
            }
        }
        return locale;
    }

    public NumberFormat getNumberFormat() throws Exception {
        // A new format is built on each call. Up to 30 fraction digits and no grouping means
        // 1234.5 prints as "1234.5", or "1234,5" under a German locale.
        NumberFormat nf = NumberFormat.getInstance(getLocale());
        nf.setMaximumFractionDigits(30);
        nf.setGroupingUsed(false);
        return nf;
    }
    
    public static void clearLocale() {
        Locale tmpLocale = locale;
        locale = null;
        if (logger.isDebugEnabled()) {
            logger.debug("locale (was " + tmpLocale + ") cleared");
        }       
    }
    
    /**
     * Returns the descriptor of the RMI server, read from the master
     * properties if not yet known; null if no server is configured.
     */
    public RmiServerDesc getRmiServerDesc() throws Exception {
        if (rmiServerDesc == null) {
            String connectString = new JcMetaDataFunctions(
                    dbSession).getMasterProperty(
                    dbSession.getCartOwnerSchema(), "rmi.server.1");
            // A missing property is not cached, so the property is read again on the next call.
            if (connectString == null)
                return null;
            // "host:port" sets both fields, while a bare "host" or "host:" keeps port 1099.
            rmiServerDesc = new RmiServerDesc(connectString);
        }
        return rmiServerDesc;
    }
    
    public static void clearRemoteRefCache() {
        // Only the shared singleton is cleared; instances made for other sessions keep their
        // caches.
        RmiDirectory.instance().clearRemoteRefCache0();
    }
}
