package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;

/**
 * Source of bytes read in exact counts.
 */
public interface ExactByteCountReader {

    /**
     * Reads n bytes, blocking until they have arrived or the stream has ended.
     */
    byte[] readExact(int n) throws IOException;

}
