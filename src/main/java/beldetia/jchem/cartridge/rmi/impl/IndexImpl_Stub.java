/*
 * Proxy for the Index interface over Java RMI. Both methods send one IndexingInfo argument through
 * the RemoteRef held by the superclass and return nothing, and the static block resolves their
 * Method objects once when the class loads.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class IndexImpl_Stub
    extends RemoteStub
    implements Index
{
    /**
     * The serial version stays constant so that serialized copies of this proxy match this class
     * on both ends.
     */
    private static final long serialVersionUID = 2;

    private static Method $method_truncateIndex_0;
    private static Method $method_truncateUpdateLogTable_1;

    static {
        try {
            $method_truncateIndex_0 = Index.class.getMethod("truncateIndex",
                                                             (new Class[] {
                                                                 IndexingInfo.class
                                                             }));
            $method_truncateUpdateLogTable_1 =
                    Index.class
                        .getMethod("truncateUpdateLogTable",
                                   (new Class[] {
                                       IndexingInfo.class
                                   }));
        } catch (NoSuchMethodException e) {
            // This is raised during class initialization when Index has no matching method, and it
            // leaves this class unusable.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * The RemoteRef identifies the remote object and carries the calls, and RemoteStub stores it
     * in the inherited ref field used below.
     */
    public IndexImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public void truncateIndex(IndexingInfo indexingInfo)
        throws RemoteException
    {
        try {
            // The method is void, so the result of invoke is discarded, but a remote failure still
            // surfaces as an exception.
            ref.invoke(this,
                    $method_truncateIndex_0,
                    (new Object[] { indexingInfo }),
                    -6326786148158052695L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Any other checked exception is wrapped in UnexpectedException, a RemoteException
            // subclass, so callers only handle what the interface declares.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void truncateUpdateLogTable(IndexingInfo indexingInfo)
        throws RemoteException
    {
        try {
            ref.invoke(this,
                    $method_truncateUpdateLogTable_1,
                    (new Object[] { indexingInfo }),
                    2325516325303507888L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
