package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.jcservcli.BlockingClient;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * Sends serialized objects to the server under the operator name "tunnel". Only the latest
 * UserInfo is kept, and it is shared by all instances.
 */
public class Tunnel implements Debug {
    
    /**
     * Static, so every Tunnel sees the last UserInfo sent by any instance.
     */
    private static UserInfo userInfo; //TODO: - not singleton
    
    private JChemServerClient jcsrvClient; 
    
    /**
     * Asks for up to Integer.MAX_VALUE response bytes, which in practice means no limit.
     */
    public byte[] sendMessage(Object message) throws Exception {
        return sendMessage(message, Integer.MAX_VALUE);
    }

    public byte[] sendMessage(Object message, int nrRequestedBytes) throws Exception {
        String operatorClass = "tunnel";
        if (message instanceof UserInfo) {
            userInfo = (UserInfo) message;
        }
        //serialize message
        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        // Serialization finishes before the server is contacted. A message that cannot be
        // serialized therefore fails without any call being made.
        ObjectOutputStream objOutStream = new ObjectOutputStream(objOut);
        objOutStream.writeObject(message);
        objOutStream.close();
        //send serialized object
        jcsrvClient = JcsClientImplRepos.getClient(BlockingClient.class);
        return jcsrvClient.call(operatorClass, objOut.toByteArray(), nrRequestedBytes);
    }
    
    /**
     * @param nrRequestedBytes size of buffer to be returned, if there are enough remaining 
     * unread response data available for this connection
     * @return return at most this many bytes
     * @throws Exception if anything goes wrong
     */
    public byte[] readMore(int nrRequestedBytes) throws Exception {
        return jcsrvClient.readMore(nrRequestedBytes);
    }
    
    /**
     * Resends the last user info sent through a tunnel, if any.
     * 
     * @throws Exception if anything goes wrong
     */
    public static void sendUserInfoIfAvailable() throws Exception {
    	System.err.println("Tunnel.userInfo="+userInfo);
        if (userInfo != null) {
            Tunnel tunnel = new Tunnel();
            tunnel.sendMessage(userInfo);
        }
    }
    
}
