package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Computes the index table values of structures being inserted or updated ("DmlServer").
 * A structure that cannot be read fails with StructureFormatException.
 */
public interface Dml extends Remote {

    InsertRespData createInsertData(InsertFpReqData reqData) throws RemoteException;

    InsertRespData createInsertData(InsertReqData reqData) throws RemoteException;

    /**
     * For a request whose structure holds several molecules: one response each.
     */
    InsertRespData[] createMultiInsertData(InsertReqData reqData) throws RemoteException;

}
