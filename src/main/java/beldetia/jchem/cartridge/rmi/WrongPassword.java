package beldetia.jchem.cartridge.rmi;

/**
 * The administrator password given to Admin.execute is wrong.
 */
public class WrongPassword extends Exception {

    public WrongPassword(String message) {
        super(message);
    }

}
