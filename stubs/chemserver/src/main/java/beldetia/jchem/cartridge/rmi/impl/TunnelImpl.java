// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.chemserver.IndexService;

/**
 * Runs the requests sent through the tunnel ("TunnelServer" over RMI, operator "tunnel" over
 * HTTP), one at a time. A UserInfo is accepted and needs nothing done.
 */
public class TunnelImpl implements RmiTunnel {

    public synchronized Object process(Object request) throws Exception {
        if (request instanceof UserInfo) {
            return null;
        }
        if (request instanceof SearchInfo) { // all hits, sent as packed cd_ids
            return ((JchemSearchImpl) DirectoryImpl.getInstance().getLocal("JchemSearchServer")).hits((SearchInfo) request);
        }
        if (IndexService.accepts(request)) { // index and JChem table requests
            return ((IndexImpl) DirectoryImpl.getInstance().getLocal("IndexServer")).getService().process(request);
        }
        throw new IllegalArgumentException("Unsupported request: "
                + (request == null ? "null" : request.getClass().getName()));
    }
}
