// Stand-in for the Oracle database host's server-side API: ojdbc from Maven cannot create LOBs
// or arrays without a live Oracle server, and no registry serves the server-side classes.
package oracle.aurora.memoryManager;

/** Action the host runs at the end of a database call. */
public interface Callback {
    void act(Object obj);
}
