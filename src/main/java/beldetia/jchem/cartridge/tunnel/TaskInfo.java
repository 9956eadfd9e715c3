package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * One task running on the chemistry server.
 */
public class TaskInfo implements Serializable {
}
