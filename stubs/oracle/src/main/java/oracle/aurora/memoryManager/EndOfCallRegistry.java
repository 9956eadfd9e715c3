// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.aurora.memoryManager;

import java.util.ArrayList;
import java.util.List;

/** Callbacks registered for the end of the current database call. */
public class EndOfCallRegistry {

    private static final List<Callback> callbacks = new ArrayList<>();

    public static synchronized void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    /** Called by the host when a call ends: runs each registered callback once, then forgets them. */
    public static void endOfCall() {
        List<Callback> due;
        synchronized (EndOfCallRegistry.class) {
            due = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Callback callback : due) {
            callback.act(null);
        }
    }
}
