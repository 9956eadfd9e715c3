// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.tunnel.UserInfo;

/**
 * Runs the requests sent through the tunnel ("TunnelServer" over RMI, operator "tunnel" over
 * HTTP). A UserInfo is remembered as the user of the requests that follow.
 */
public class TunnelImpl implements RmiTunnel {

    private UserInfo userInfo;

    public synchronized Object process(Object request) throws Exception {
        if (request instanceof UserInfo) {
            userInfo = (UserInfo) request;
            return null;
        }
        throw new IllegalArgumentException("Unsupported request: "
                + (request == null ? "null" : request.getClass().getName()));
    }

    /** The user last sent, or null. */
    public synchronized UserInfo getUserInfo() {
        return userInfo;
    }
}
