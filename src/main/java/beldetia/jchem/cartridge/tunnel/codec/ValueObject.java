package beldetia.jchem.cartridge.tunnel.codec;

import java.io.Serializable;

/**
 * Marks the objects that a codec writes and reads; they also cross RMI as they are.
 */
public interface ValueObject extends Serializable {
}
