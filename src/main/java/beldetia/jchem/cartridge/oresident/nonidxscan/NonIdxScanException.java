package beldetia.jchem.cartridge.oresident.nonidxscan;

/**
 * Thrown when a non-index operation cannot be made or fails.
 */
public class NonIdxScanException extends Exception {

    public NonIdxScanException(String message) {
        super(message);
    }

    public NonIdxScanException(Throwable cause) {
        super(cause);
    }
}
