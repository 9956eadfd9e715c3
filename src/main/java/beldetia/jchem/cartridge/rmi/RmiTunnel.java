package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;

/**
 * Runs a serializable request (JcTableInfo or one of the *Info index operations) on the
 * chemistry server and returns its result: a String for statistics and table lists, otherwise
 * whatever the operation gives. Failures come back as the exception thrown.
 */
public interface RmiTunnel extends Remote {

    Object process(Object request) throws Exception;

}
