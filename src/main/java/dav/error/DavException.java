package dav.error;

import app.errors.CodedException;

/**
 * A DAV request that failed or was answered with an unexpected status (code 0, a general DAV
 * failure).
 */
public class DavException extends CodedException {
    public DavException(String message) {
        super(0, message);
    }

    public DavException(String message, Throwable cause) {
        super(0, message, cause);
    }
}
