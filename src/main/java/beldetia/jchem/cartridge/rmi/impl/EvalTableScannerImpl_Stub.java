/*
 * Client-side proxy for EvalTableScanner over Java RMI. The RemoteRef given to the constructor
 * carries every call, and the static block resolves the two interface Method objects once per
 * class load. Each method boxes its arguments into an Object array, calls ref.invoke and casts the
 * reply back to the declared return type.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class EvalTableScannerImpl_Stub
    extends RemoteStub
    implements EvalTableScanner
{
    /**
     * A fixed serial version lets a serialized copy of this proxy, sent between JVMs, deserialize
     * against this class.
     */
    private static final long serialVersionUID = 2;

    private static Method $method_getHitCount_0;
    private static Method $method_scan_1;

    static {
        // If the interface lacks either signature, class initialization fails with
        // NoSuchMethodError and no instance of this proxy can be made.
        try {
            $method_getHitCount_0 = EvalTableScanner.class.getMethod(
                    "getHitCount",
                    (new Class[] {
                        EvalChemTermInfo.class
                    }));
            $method_scan_1 = EvalTableScanner.class.getMethod("scan",
                                                               (new Class[] {
                                                                   TableScanInfo.class,
                                                                   Integer.TYPE
                                                               }));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public EvalTableScannerImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public int getHitCount(EvalChemTermInfo evalChemTermInfo)
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(
                        this,
                        $method_getHitCount_0,
                        (new Object[] {
                            evalChemTermInfo
                        }),
                        1490283578545061805L);
            // The primitive int result comes back boxed as an Integer and is unboxed here.
            return ((Integer) $result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // The interface does not declare checked exceptions other than RemoteException, so any
            // such exception is wrapped in UnexpectedException, which is itself a RemoteException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public TableScan scan(TableScanInfo scanInfo, int maxHits)
        throws RemoteException
    {
        try {
            // The int maxHits is boxed to fit the Object array, and the long constant is the
            // method hash the server side uses to select scan.
            Object $result =
                ref.invoke(this,
                        $method_scan_1,
                        (new Object[] { scanInfo, new Integer(maxHits) }),
                        -1057492831251181992L);
            return ((TableScan) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
