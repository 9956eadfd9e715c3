package beldetia.jchem.cartridge.dml;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The structure caches registered for a JChem properties table at one moment, and those of them
 * that came on line since the previous snapshot.
 */
public class CacheRegistrationSnapshot {

    private String[] onLineCaches;
    private ArrayList newlyRegisteredCaches;

    public CacheRegistrationSnapshot(String[] onLineCaches, ArrayList newlyRegisteredCaches) {
        this.onLineCaches = onLineCaches;
        this.newlyRegisteredCaches = newlyRegisteredCaches;
    }

    /** The ids of all registered caches. */
    public String[] onLineCaches() {
        return onLineCaches;
    }

    /**
     * The ids of the caches that came on line recently. This is the list the snapshot holds, not
     * a copy, so clearing it clears it in the snapshot.
     */
    public ArrayList getNewlyRegisteredCaches() {
        return newlyRegisteredCaches;
    }

    public String toString() {
        return "CacheRegistrationSnapshot[onLineCaches=" + Arrays.asList(onLineCaches)
                + ", newlyRegisteredCaches=" + newlyRegisteredCaches + "]";
    }
}
