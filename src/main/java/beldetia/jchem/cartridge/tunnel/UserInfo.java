package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Identifies the database user on whose behalf the chemistry server works. It travels with every
 * request, over RMI and through the tunnel.
 */
public class UserInfo implements Serializable {

    /**
     * The user the database session runs as ("select user from dual").
     */
    public String realUser;
    /**
     * The user's password, or null when the session has none to give.
     */
    public String password;

    public UserInfo(String realUser, String password) {
        this.realUser = realUser;
        this.password = password;
    }

    /**
     * The password is not printed.
     */
    public String toString() {
        return "UserInfo[realUser=" + realUser + "]";
    }

}
