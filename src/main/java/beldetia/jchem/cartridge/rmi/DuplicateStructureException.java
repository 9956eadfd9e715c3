package beldetia.jchem.cartridge.rmi;

/**
 * The structure being inserted duplicates one already in the table; the message names the
 * ROWID or cd_id of that structure. Reported to PL/SQL as error 103.
 */
public class DuplicateStructureException extends Exception {

    public DuplicateStructureException(String message) {
        super(message);
    }

}
