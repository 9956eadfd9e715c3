package beldetia.jchem.cartridge.rmi;

/**
 * A structure cannot be read. Thrown by the chemistry server from remote methods that declare
 * only RemoteException, hence unchecked. Reported to PL/SQL as error 101.
 */
public class StructureFormatException extends RuntimeException {

    public StructureFormatException(String message) {
        super(message);
    }

}
