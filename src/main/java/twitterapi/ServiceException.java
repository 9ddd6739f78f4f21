package twitterapi;

/**
 * A failed API request. An HTTP error reads "HTTP <status> <reason>", e.g. "HTTP 401 Unauthorized".
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
