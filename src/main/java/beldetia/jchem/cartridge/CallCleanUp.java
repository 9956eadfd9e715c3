/*
 * Defers disposal of TableScan objects until the end of the current database call. The first
 * registerResultRef call creates the single instance, registers it with EndOfCallRegistry and
 * starts a list; later calls only append to that list. When the registry invokes act, each
 * collected scan is disposed and the list is dropped, so the next registration sets everything up
 * again.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;

public class CallCleanUp implements Callback
{
    private static final JCartLogger logger =
            JCartLogger.getLogger(CallCleanUp.class);
    private static CallCleanUp self;
    private static ArrayList scanResultRefs;


    public static void registerResultRef(TableScan ref) {
        if (logger.isDebugEnabled()) {
            logger.debug("registerResultRef called with " + ref);
        }
        // A null list means no callback is pending, so the registry is told about it only once per
        // round of registrations.
        if (scanResultRefs == null) {
            self = new CallCleanUp();
            EndOfCallRegistry.registerCallback(self);
            scanResultRefs = new ArrayList();
        }
        scanResultRefs.add(ref);
    }

    public void act(Object obj)
    {
        if (scanResultRefs == null)
        {
            return;
        }
        self = null;
        if (logger.isDebugEnabled()) {
            logger.debug("act called with " + obj);
        }
        for (Iterator iter = scanResultRefs.iterator(); iter.hasNext(); ) {
            TableScan ref = (TableScan)iter.next();
            if (logger.isDebugEnabled()) {
                logger.debug("Calling dispose on " + ref);
            }
            // A failure in one dispose is printed and skipped so the remaining scans are still
            // disposed.
            try {
                ref.dispose();
            }
            catch (Throwable tbl) {
                tbl.printStackTrace();
            }
        }
        scanResultRefs.clear();
        // Setting the list to null, not just clearing it, makes the next registerResultRef
        // register a fresh callback.
        scanResultRefs = null;
    }
}
