// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Server sockets of the RMI registry and the exported servers, listening on 127.0.0.1 only.
 * All instances are equal, so every object exported with one shares a listening port.
 */
public class LoopbackSocketFactory implements RMIServerSocketFactory {

    public static final String HOST = "127.0.0.1";

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port, 0, InetAddress.getByName(HOST));
    }

    public boolean equals(Object o) {
        return o instanceof LoopbackSocketFactory;
    }

    public int hashCode() {
        return LoopbackSocketFactory.class.hashCode();
    }
}
