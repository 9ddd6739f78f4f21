package dav.error;

/**
 * A conditional DAV request whose precondition (If-Match, If-None-Match) failed: status 412.
 */
public class PreconditionException extends DavException {
    public PreconditionException(String message) {
        super(message);
    }
}
