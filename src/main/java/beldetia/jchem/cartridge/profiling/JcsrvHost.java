package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

/**
 * The chemistry server host as seen by the profiler.
 */
public class JcsrvHost implements Serializable {
}
