package beldetia.jchem.cartridge.jcservcli;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one client of each client class, made with its no-argument constructor on first use.
 */
public class JcsClientImplRepos {

    private static final Map clients = new HashMap();

    private JcsClientImplRepos() {
    }

    public static synchronized JChemServerClient getClient(Class clientClass) throws Exception {
        JChemServerClient client = (JChemServerClient) clients.get(clientClass);
        if (client == null) {
            client = (JChemServerClient) clientClass.getDeclaredConstructor().newInstance();
            clients.put(clientClass, client);
        }
        return client;
    }
}
