package dav.error;

/**
 * A DAV request that failed or was answered with an unexpected status.
 */
public class DavException extends Exception {
    public DavException(String message) {
        super(message);
    }

    public DavException(String message, Throwable cause) {
        super(message, cause);
    }
}
