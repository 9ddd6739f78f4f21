package dav.error;

/**
 * A DAV request answered with a status its caller does not handle.
 */
public class HttpStatusException extends DavException {
    private final int status;

    public HttpStatusException(int status, String method, String path) {
        super(method + " " + path + ": " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
