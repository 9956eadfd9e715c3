/*
 * Shared base for JChem service clients that picks a service endpoint, builds each request and
 * fails over when a connection is refused. The current endpoint and the fallback counter are
 * static, so every client instance in the JVM shares them. Subclasses implement callService using
 * initCall, which opens the connection and writes the header and payload, and getInputStream to
 * read the reply. A ConnectException on either stream becomes ServiceEndPointUnavailable. call
 * catches it, marks the endpoint down, locates another and retries.
 */
package beldetia.jchem.cartridge.jcservcli;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.Tunnel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;

public abstract class JcsClientBase implements JChemServerClient, Debug {

    /**
     * Located lazily on the first call and then reused by all instances; it changes only in
     * failOver.
     */
    private static ServiceEndPoint lastEndPoint;

    /**
     * Allows one fallback endpoint before locateEndPoint gives up; the counter is reset when it
     * does give up.
     */
    private static int fallbackCount = 0;

    /**
     * Replaced by each initCall, so subclasses always read the reply to the latest request from
     * it.
     */
    protected URLConnection urlConnection;

    public abstract void cleanup();

    protected abstract byte[] callService(String jcStreamsUrl, String operatorClass, byte[] data, BatchInfo batchInfo, int nrRequestedBytes) throws Exception;

    public byte[] call(String operatorClass, byte[] inputParams, int nrRequestedBytes) throws Exception {
        return call(operatorClass, inputParams, null, nrRequestedBytes);
    }

    public byte[] call(String operatorClass, byte[] data, BatchInfo batchInfo) throws Exception {
        return call(operatorClass, data, batchInfo, Integer.MAX_VALUE);
    }

    protected byte[] call(String operatorClass, byte[] data, BatchInfo batchInfo, int nrRequestedBytes) throws Exception {
        if (lastEndPoint == null) {
            lastEndPoint = locateEndPoint();
        }

        try {
            // A ServiceEndPointUnavailable is caught by the first handler and does not reach the
            // generic Exception handler.
            return callService(lastEndPoint.getUrl(), operatorClass, data, batchInfo, nrRequestedBytes);
        } catch (ServiceEndPointUnavailable e) {
            // The retry goes through the three-argument call, so it asks for the whole reply
            // (Integer.MAX_VALUE) instead of nrRequestedBytes.
            return failOver(operatorClass, data, batchInfo);
        } catch (Exception e) {
            // Other exceptions are rethrown unchanged. Non-Exception throwables are printed and
            // wrapped in a RuntimeException that carries only their message.
            throw e;
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            throw new RuntimeException(tbl.getMessage());
        }
    }

    public abstract byte[] readMore(int nrRequestedBytes) throws Exception;

    protected byte[] failOver(String operatorClass, byte[] data, BatchInfo batchInfo) throws Exception {
        // The failed endpoint is marked down before a new one is requested. If each retry fails,
        // failOver and call keep recursing until locateEndPoint throws.
        lastEndPoint.setStatus(false);
        lastEndPoint = locateEndPoint();

        Tunnel.sendUserInfoIfAvailable();

        return call(operatorClass, data, batchInfo);
    }

    /**
     * Asks the locator for an endpoint. If none is returned, the first time uses the fallback and
     * sets the counter to 1; the next time it resets the counter to 0 and throws. For example, two
     * successive null results give a fallback endpoint and then the exception.
     */
    protected ServiceEndPoint locateEndPoint() throws Exception {
        ServiceEndPoint endPoint;
        endPoint = ServiceEndPointLocator.getInstance(JavaStoredProcSession.instance()).getEndPoint();
        if (endPoint == null) {
            if (fallbackCount < 1) {
                endPoint = ServiceEndPointLocator.getInstance(JavaStoredProcSession.instance()).fallback();
                fallbackCount++;
            } else {
                fallbackCount = 0;
                throw new Exception("All registered JChem service endpoints are unusable. Check if Tomcat is running");
            }
        }
        return endPoint;
    }

    /**
     * Sets the connection up for a two-way binary exchange: output and input enabled, octet-stream
     * content type, and no caching or user interaction.
     */
    protected URLConnection openUrlConnection(String urlString) throws Exception {
        URLConnection uc = new URL(urlString).openConnection();
        uc.setDoOutput(true);
        uc.setDoInput(true);
        uc.setRequestProperty("Content-type", "application/octet-stream");
        uc.setAllowUserInteraction(false);
        uc.setUseCaches(false);
        return uc;
    }

    protected static OutputStream getOutputStream(URLConnection uc) throws Exception {
        try {
            return uc.getOutputStream();
        } catch (ConnectException ce) {
            throw new ServiceEndPointUnavailable("There is a problem with the connection with Tomcat. Please, check if Tomcat is running");
        }
    }

    /**
     * The URL is the endpoint URL plus "/" plus operatorClass, so "misc" posts to
     * "<endpoint>/misc". The body is the JChem version, the {JCHEM_VERSION_END} marker, then data.
     * The stream is returned open so the caller can append to it and close it.
     */
    protected ByteArrayOutputStream initCall(String jcStreamsUrl, String operatorClass, byte[] data) throws Exception {
        final String url = jcStreamsUrl + "/" + operatorClass;
        urlConnection = openUrlConnection(url);
        ByteArrayOutputStream out = (ByteArrayOutputStream) getOutputStream(urlConnection);

        StringBuffer header = new StringBuffer();
        header.append(JFunctions.getJChemVersion()).append("{JCHEM_VERSION_END}");

        // With null data, only the header is sent.
        if (data == null) {
            data = new byte[0];
        }

        // For "cached" operator classes under profiling, a new profile entry and its starting
        // point are recorded before the request is written.
        if (JFunctions.isProfiling() && operatorClass.startsWith("cached")) {
            StringBuffer sb = new StringBuffer();
            JFunctions.profileList.add(sb);
            JFunctions.newProfilePoint();
        }

        try {
            out.write(header.toString().getBytes("US-ASCII"));
            out.write(data);
            out.flush();
            return out;

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                out.close();
            } catch (Exception e) { ; }
            throw ex;
        }
    }

    /**
     * Applies the same ConnectException translation as getOutputStream, so a refused connection
     * also triggers failover when the reply is read.
     */
    protected static InputStream getInputStream(URLConnection uc) throws Exception {
        InputStream in = null;
        try {
            in = uc.getInputStream();
        } catch (ConnectException ce) {
            throw new ServiceEndPointUnavailable("There is a problem with the connection with Tomcat. Please, check if Tomcat is running");
        }
        return in;
    }
}
