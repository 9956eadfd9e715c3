package beldetia.jchem.cartridge.rmi.client;

import java.rmi.registry.Registry;

/**
 * This is the description of an RMI server.
 * It simply says on which host and port the RMI server
 * should be looked for.
 */
public class RmiServerDesc {
    public static final String MASTERPROPERTY_KEY  = "rmi.server";

    public String host = "localhost";
    public int port = Registry.REGISTRY_PORT;

    public RmiServerDesc(String connectString) {
        // Accepts "host" or "host:port"; "host" and "host:" keep port 1099, while a non-numeric
        // port throws NumberFormatException.
        int colonPos = connectString.indexOf(':');
        if (colonPos == -1) {
            host = connectString;
        } else {
            host = connectString.substring(0, colonPos);
            String portStr = connectString.substring(colonPos + 1);
            if (portStr.length() > 0)
                port = Integer.parseInt(portStr);
        }
    }

    public String toString() {
        return host + ":" + port;
    }
}
