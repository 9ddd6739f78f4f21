package sync.util;

/**
 * HTTP status classes of DAV answers.
 */
public final class HttpStatus {
    private HttpStatus() {
    }

    /** A 2xx status, 207 multistatus included. */
    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
