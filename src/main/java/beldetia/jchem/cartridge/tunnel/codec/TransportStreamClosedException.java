package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;

/**
 * The stream ended while more bytes were expected.
 */
public class TransportStreamClosedException extends IOException {

    public TransportStreamClosedException() {
        super();
    }

}
