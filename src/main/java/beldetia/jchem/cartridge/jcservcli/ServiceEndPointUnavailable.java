package beldetia.jchem.cartridge.jcservcli;

/**
 * Thrown when a service endpoint cannot be connected to; the client then fails over to another
 * endpoint.
 */
public class ServiceEndPointUnavailable extends Exception {

    public ServiceEndPointUnavailable(String message) {
        super(message);
    }
}
