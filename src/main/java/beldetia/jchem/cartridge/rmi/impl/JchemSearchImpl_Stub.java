/*
 * Proxy for the JchemSearch interface over Java RMI, in which six methods each forward one call
 * through the shared RemoteRef and cast the reply to their declared type. searchReturnSearchId,
 * getNextHits and disposeSearch share a long search id type. The proxy keeps no state between
 * calls, so the order of calls and the pairing of ids are left to the remote side. The static
 * block resolves the Method objects once. Every method rethrows runtime and remote exceptions as
 * they are and wraps any other in UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.tunnel.SearchInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class JchemSearchImpl_Stub
    extends RemoteStub
    implements JchemSearch
{
    /**
     * A constant serial version lets a serialized copy of this proxy deserialize against this
     * class.
     */
    private static final long serialVersionUID = 2;

    private static Method $method_disposeSearch_0;
    private static Method $method_getHitCount_1;
    private static Method $method_getNextHits_2;
    private static Method $method_hitColorAndAlign_3;
    private static Method $method_search_4;
    private static Method $method_searchReturnSearchId_5;

    static {
        try {
            // Long.TYPE matches a parameter of primitive long, and a lookup with Long.class would
            // find no method and fail class loading.
            $method_disposeSearch_0 =
                    JchemSearch.class.getMethod("disposeSearch",
                                                  (new Class[] {
                                                      Long.TYPE
                                                  }));
            $method_getHitCount_1 =
                    JchemSearch.class.getMethod("getHitCount",
                                                  (new Class[] {
                                                      SearchInfo.class
                                                  }));
            $method_getNextHits_2 =
                    JchemSearch.class.getMethod("getNextHits",
                                                  (new Class[] {
                                                      Long.TYPE
                                                  }));
            // The lookup must list all three parameter types in order, SearchInfo and then two
            // Strings, to match the declared signature.
            $method_hitColorAndAlign_3 =
                    JchemSearch.class.getMethod("hitColorAndAlign",
                                                  (new Class[] {
                                                      SearchInfo.class,
                                                      String.class,
                                                      String.class
                                                  }));
            $method_search_4 =
                    JchemSearch.class.getMethod("search", (new Class[] {
                                                      SearchInfo.class
                                                  }));
            $method_searchReturnSearchId_5 =
                    JchemSearch.class.getMethod("searchReturnSearchId",
                                                  (new Class[] {
                                                      SearchInfo.class
                                                  }));
        } catch (NoSuchMethodException e) {
            // This is thrown if any of the six lookups fails, so class initialization stops and
            // the proxy cannot be used.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public JchemSearchImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public void disposeSearch(long searchId)
        throws RemoteException
    {
        try {
            // The primitive searchId is boxed into a Long to fit the Object array, and the result
            // of invoke is ignored because the method is void.
            ref.invoke(this,
                    $method_disposeSearch_0,
                    (new Object[] { new Long(searchId) }),
                    -203635917239260712L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public int getHitCount(SearchInfo searchInfo)
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(this,
                        $method_getHitCount_1,
                        (new Object[] { searchInfo }),
                        5868969535515863300L);
            // An int result comes back boxed as an Integer, and the cast and intValue restore it.
            return ((Integer) $result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public int[] getNextHits(long searchId)
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(this,
                        $method_getNextHits_2,
                        (new Object[] { new Long(searchId) }),
                        -721035730247569327L);
            // The reply is cast straight to int[], so a null reply stays null and does not become
            // an empty array.
            return ((int[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String[] hitColorAndAlign(SearchInfo searchInfo, String serverKey,
                                     String cuaNumber)
        throws RemoteException
    {
        try {
            // The three arguments go in declaration order, and the long constant is the method
            // hash that tells the server which method to run.
            Object $result =
                ref.invoke(this,
                        $method_hitColorAndAlign_3,
                        (new Object[] { searchInfo, serverKey, cuaNumber }),
                        -4652780499503293399L);
            return ((String[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public TableScan search(SearchInfo info)
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(this,
                        $method_search_4,
                        (new Object[] { info }),
                        -5251305546685811649L);
            // The reply is cast to the TableScan interface, whatever concrete class RMI delivered
            // for it.
            return ((TableScan) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public long searchReturnSearchId(SearchInfo info)
        throws RemoteException
    {
        try {
            Object $result =
                ref.invoke(this,
                        $method_searchReturnSearchId_5,
                        (new Object[] { info }),
                        -2893351137682051340L);
            // The id comes back as a boxed Long and is unboxed to the primitive long that the
            // method declares.
            return ((Long) $result).longValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Only checked exceptions that are neither runtime nor remote reach this point, and
            // they are wrapped so that the method's throws clause holds.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
