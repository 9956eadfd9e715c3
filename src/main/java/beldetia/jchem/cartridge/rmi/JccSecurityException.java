package beldetia.jchem.cartridge.rmi;

/**
 * The user may not do what was asked. Unchecked, so that the chemistry server can throw it from
 * any remote method. Reported to PL/SQL as error 104.
 */
public class JccSecurityException extends RuntimeException {

    public JccSecurityException(String message) {
        super(message);
    }

}
