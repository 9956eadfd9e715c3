package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * Describes the machine and JVM a profiled program runs on.
 */
public class HostEnv implements Serializable {
}
