package beldetia.jchem.cartridge;

/**
 * Marker interface of the classes that take part in debugging the cartridge. It declares no
 * members.
 */
public interface Debug {
}
