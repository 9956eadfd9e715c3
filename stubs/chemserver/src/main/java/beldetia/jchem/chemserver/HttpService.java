// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.chemserver;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.TunnelImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The HTTP service: POST &lt;any path&gt;/&lt;operator&gt;. The body is the client's version,
 * "{JCHEM_VERSION_END}", then the operator's data. The reply is the payload and one status
 * byte, 0 for success; on failure the error text followed by the byte 1.
 * <p>
 * Operators: "misc" (ASCII command, see MiscCommands) and "tunnel" (one Java-serialized
 * request, run by TunnelImpl; an int[] result is sent as 4-byte big-endian ints, null as
 * nothing, anything else serialized).
 */
public class HttpService implements HttpHandler {

    private static final byte[] VERSION_END =
        "{JCHEM_VERSION_END}".getBytes(StandardCharsets.US_ASCII);

    private final MiscCommands misc;
    private final TunnelImpl tunnel;

    public HttpService(DbSession session, TunnelImpl tunnel) {
        this.misc = new MiscCommands(session);
        this.tunnel = tunnel;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String operator = path.substring(path.lastIndexOf('/') + 1);
            reply = append(process(operator, stripVersion(body)), (byte) 0);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = append(t.toString().getBytes(StandardCharsets.US_ASCII), (byte) 1);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /**
     * @return the data after the version header; fails for another version than the server's
     */
    private static byte[] stripVersion(byte[] body) {
        int end = indexOf(body, VERSION_END);
        if (end < 0) {
            throw new IllegalArgumentException("No version header in the request");
        }
        String version = new String(body, 0, end, StandardCharsets.US_ASCII);
        if (!version.equals(JFunctions.getJChemVersion())) {
            throw new IllegalArgumentException("Client version " + version
                    + " does not match server version " + JFunctions.getJChemVersion());
        }
        return Arrays.copyOfRange(body, end + VERSION_END.length, body.length);
    }

    private byte[] process(String operator, byte[] data) throws Exception {
        if (operator.equals("misc")) {
            return misc.run(new String(data, StandardCharsets.US_ASCII))
                    .getBytes(StandardCharsets.US_ASCII);
        }
        if (operator.equals("tunnel")) {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return toBytes(tunnel.process(in.readObject()));
        }
        throw new IllegalArgumentException("Unknown operator: " + operator);
    }

    private static byte[] toBytes(Object result) throws IOException {
        if (result == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (result instanceof int[]) {
            DataOutputStream out = new DataOutputStream(bytes);
            int[] ints = (int[]) result;
            for (int i = 0; i < ints.length; i++) {
                out.writeInt(ints[i]);
            }
            out.flush();
        } else {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(result);
            out.close();
        }
        return bytes.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] append(byte[] data, byte last) {
        byte[] result = Arrays.copyOf(data, data.length + 1);
        result[data.length] = last;
        return result;
    }
}
