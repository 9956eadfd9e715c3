// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.rmi.impl.DirectoryImpl;
import beldetia.jchem.cartridge.rmi.impl.DmlImpl;
import beldetia.jchem.cartridge.rmi.impl.EvalTableScannerImpl;
import beldetia.jchem.cartridge.rmi.impl.EvaluatorImpl;
import beldetia.jchem.cartridge.rmi.impl.IndexImpl;
import beldetia.jchem.cartridge.rmi.impl.JchemSearchImpl;
import beldetia.jchem.cartridge.rmi.impl.MiscellaniousImpl;
import beldetia.jchem.cartridge.rmi.impl.MolSearchImpl;
import beldetia.jchem.cartridge.rmi.impl.TunnelImpl;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openscience.cdk.interfaces.IAtomContainer;

import sqlj.runtime.HostConnection;

/**
 * The chemistry server: an RMI registry with the "jcc/Directory" of its servers and the HTTP
 * service (operators "misc" and "tunnel"), both on 127.0.0.1 only, and one JDBC connection
 * (autocommit on) to the cartridge's database.
 * <p>
 * Settings (system properties of main): jcart.db.url, jcart.db.user (default "sa"),
 * jcart.db.password (default ""), chemserver.rmi.port (default 1099), chemserver.http.port
 * (default 8080). Port 0 takes a free port.
 */
public class ChemServer {

    public static final String DIRECTORY_NAME = "jcc/Directory";

    /** {numberOfBits, numberOfOnes, numberOfEdges} when a request gives no fingerprint size. */
    private static final int[] DEFAULT_FINGERPRINT_PROPS = {512, 2, 5};

    private static volatile ChemServer current;

    private final ServerDbSession session;
    /** The id of this server's structure cache, 32 hex digits. */
    private final String cacheId = UUID.randomUUID().toString().replace("-", "");
    private final LoopbackSocketFactory socketFactory = new LoopbackSocketFactory();
    private DirectoryImpl directory;
    private Registry registry;
    private HttpServer httpServer;
    private ExecutorService httpExecutor;
    private int rmiPort;
    private int httpPort;

    private ChemServer(ServerDbSession session) {
        this.session = session;
    }

    /**
     * Starts a server on 127.0.0.1 with the given ports (0 = a free port).
     */
    public static synchronized ChemServer start(String dbUrl, String dbUser, String dbPassword,
            int rmiPort, int httpPort) throws Exception {
        if (dbUrl == null) {
            throw new IllegalArgumentException("No database URL (jcart.db.url)");
        }
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", LoopbackSocketFactory.HOST);
        }
        Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        conn.setAutoCommit(true);
        ChemServer server = new ChemServer(new ServerDbSession(HostConnection.wrap(conn)));
        try {
            server.startRmi(rmiPort);
            server.startHttp(httpPort);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        current = server;
        return server;
    }

    /**
     * Starts a server with the settings of the system properties.
     */
    public static ChemServer start() throws Exception {
        return start(System.getProperty("jcart.db.url"),
                System.getProperty("jcart.db.user", "sa"),
                System.getProperty("jcart.db.password", ""),
                Integer.parseInt(System.getProperty("chemserver.rmi.port", "1099")),
                Integer.parseInt(System.getProperty("chemserver.http.port", "8080")));
    }

    private void startRmi(int port) throws Exception {
        if (port == 0) {
            ServerSocket probe = socketFactory.createServerSocket(0);
            port = probe.getLocalPort();
            probe.close();
        }
        registry = LocateRegistry.createRegistry(port, null, socketFactory);
        rmiPort = port;
        directory = new DirectoryImpl(socketFactory);
        TunnelImpl tunnel = new TunnelImpl();
        directory.add("DmlServer", new DmlImpl(session));
        directory.add("MolSearchServer", new MolSearchImpl());
        directory.add("MiscellaniousServer", new MiscellaniousImpl(session));
        directory.add("EvaluatorServer", new EvaluatorImpl());
        directory.add("AdminServer", new AdminImpl(session, cacheId));
        directory.add("IndexServer", new IndexImpl(new IndexService(session, directory)));
        directory.add("TunnelServer", tunnel);
        directory.add("JchemSearchServer", new JchemSearchImpl(session, socketFactory));
        directory.add("EvalTableScanner", new EvalTableScannerImpl(session, socketFactory));
        registry.rebind(DIRECTORY_NAME, directory.export());
    }

    private void startHttp(int port) throws Exception {
        httpServer = HttpServer.create(new InetSocketAddress(
                InetAddress.getByName(LoopbackSocketFactory.HOST), port), 0);
        httpServer.createContext("/", new HttpService(session,
                (TunnelImpl) directory.getLocal("TunnelServer")));
        httpExecutor = Executors.newCachedThreadPool();
        httpServer.setExecutor(httpExecutor);
        httpServer.start();
        httpPort = httpServer.getAddress().getPort();
    }

    /** The server started last in this JVM and not yet stopped, or null. */
    public static ChemServer current() {
        return current;
    }

    public DirectoryImpl getDirectory() {
        return directory;
    }

    public int getRmiPort() {
        return rmiPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getCacheId() {
        return cacheId;
    }

    /**
     * Stops the HTTP service, unexports the servers and the registry and closes the database
     * connection.
     */
    public synchronized void stop() throws Exception {
        if (current == this) {
            current = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpExecutor.shutdown();
        }
        if (directory != null) {
            directory.unexportAll();
        }
        if (registry != null) {
            UnicastRemoteObject.unexportObject(registry, true);
        }
        session.close();
    }

    /**
     * Reads a structure, standardized first when a standardizer configuration is given.
     */
    public static IAtomContainer read(String structure, String stdrConfig) {
        if (stdrConfig != null && stdrConfig.trim().length() > 0) {
            structure = Chemistry.standardize(structure, stdrConfig);
        }
        return Chemistry.read(structure);
    }

    /** The fingerprint settings with the defaults for those not given (null, or not above 0). */
    public static int[] fingerprintProps(int[] given) {
        int[] props = (int[]) DEFAULT_FINGERPRINT_PROPS.clone();
        for (int i = 0; given != null && i < props.length; i++) {
            if (given[i] > 0) {
                props[i] = given[i];
            }
        }
        return props;
    }

    /**
     * For remote methods that declare only RemoteException: unchecked exceptions pass as they
     * are, checked ones are wrapped.
     */
    public static RemoteException remote(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof RemoteException) {
            return (RemoteException) e;
        }
        return new RemoteException(e.toString(), e);
    }

    public static void main(String[] args) throws Exception {
        ChemServer server = start();
        System.out.println("Chemistry server: RMI registry 127.0.0.1:" + server.getRmiPort()
                + ", HTTP http://127.0.0.1:" + server.getHttpPort() + "/jchem");
        Thread.currentThread().join();
    }
}
