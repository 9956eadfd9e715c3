package beldetia.jchem.cartridge.rmi;

/**
 * An option string is malformed or names an option not allowed there. Unchecked, so that the
 * chemistry server can throw it from any remote method. Reported to PL/SQL as error 102.
 */
public class IllegalOptionException extends RuntimeException {

    public IllegalOptionException(String message) {
        super(message);
    }

}
