package beldetia.jchem.cartridge.jcservcli;

/**
 * A JChem service endpoint: its URL and whether it is thought usable. It starts usable; a client
 * marks it unusable when it cannot connect.
 */
public class ServiceEndPoint {

    private String url;
    private boolean status = true;

    public ServiceEndPoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
