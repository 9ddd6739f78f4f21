package parse.error;

/**
 * A message could not be read as MIME.
 */
public class MimeParseException extends Exception {
    public MimeParseException(String message) {
        super(message);
    }

    public MimeParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
