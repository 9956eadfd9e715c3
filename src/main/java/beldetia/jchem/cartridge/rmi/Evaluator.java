package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Evaluates chemical terms on a structure ("EvaluatorServer").
 */
public interface Evaluator extends Remote {

    /**
     * One result per chemical term given in the options.
     */
    Object[] evaluateToArray(byte[] target, String stdrConfig, String options) throws RemoteException;

    String evaluate(byte[] target, String stdrConfig, String options) throws RemoteException;

    String evaluateToNumeric(byte[] target, String stdrConfig, String chemTerms) throws RemoteException;

}
