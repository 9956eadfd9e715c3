package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Base of the requests sent to the DML server: the user the request is made for.
 */
public class RequestData implements Serializable {

    public UserInfo userInfo;

}
