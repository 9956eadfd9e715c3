package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Memory figures of the chemistry server's JVM, in bytes.
 */
public class GlobalMemoryInfo implements Serializable {

    public long maxMemory;
    public long totalMemory;
    public long freeMemory;

}
