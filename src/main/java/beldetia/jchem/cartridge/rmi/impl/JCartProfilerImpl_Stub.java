/*
 * Proxy for the JCartProfiler interface over Java RMI, forwarding four calls through one shared
 * RemoteRef. The static block resolves each Method once when the class loads. Every method passes
 * its arguments in an Object array, or null when there are none, and casts the reply to the
 * declared type. Runtime and remote exceptions pass through unchanged and all others are wrapped,
 * so callers see RemoteException as the only checked failure.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class JCartProfilerImpl_Stub
    extends RemoteStub
    implements JCartProfiler
{
    private static final long serialVersionUID = 2;

    private static Method $method_createHostEnv_0;
    private static Method $method_createJcsrvHost_1;
    private static Method $method_startProfiling_2;
    private static Method $method_stopProfiling_3;

    static {
        // The empty Class arrays select the no-argument methods, and a missing method turns into
        // NoSuchMethodError at class initialization.
        try {
            $method_createHostEnv_0 =
                    JCartProfiler.class.getMethod("createHostEnv",
                                                    (new Class[] {
                                                    }));
            $method_createJcsrvHost_1 =
                    JCartProfiler.class.getMethod("createJcsrvHost",
                                                    (new Class[] {
                                                    }));
            $method_startProfiling_2 =
                    JCartProfiler.class.getMethod("startProfiling",
                                                    (new Class[] {
                                                        UserInfo.class
                                                    }));
            // Long.class, not Long.TYPE, matches a parameter declared as the boxed Long, so time
            // may be null, unlike the primitive long that startProfiling returns.
            $method_stopProfiling_3 =
                    JCartProfiler.class
                        .getMethod("stopProfiling",
                                   (new Class[] {
                                       Long.class,
                                       byte[].class
                                   }));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public JCartProfilerImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public HostEnv createHostEnv()
        throws RemoteException
    {
        try {
            // A null argument array is how a call with no parameters is sent, and the long
            // constant is the method hash that identifies createHostEnv to the server.
            Object $result =
                ref.invoke(this, $method_createHostEnv_0, null,
                        8142897233142528492L);
            return ((HostEnv) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public JcsrvHost createJcsrvHost()
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(this, $method_createJcsrvHost_1, null,
                        8663274438016342391L);
            return ((JcsrvHost) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public long startProfiling(UserInfo userInfo)
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(this,
                        $method_startProfiling_2,
                        (new Object[] { userInfo }),
                        -1405106267967730658L);
            // The primitive long result arrives boxed as a Long and is unboxed here.
            return ((Long) $result).longValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public byte[] stopProfiling(Long time, byte[] log)
        throws RemoteException
    {
        try {
            // Both the time and the log array go into the argument array as they are, so a null
            // for either is sent as null and is not rejected here.
            Object $result =
                ref.invoke(this,
                        $method_stopProfiling_3,
                        (new Object[] { time, log }),
                        -8315284648980370793L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Wrapping keeps undeclared checked exceptions within the RemoteException that the
            // method declares.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
