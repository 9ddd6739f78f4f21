package exchange.ews;

/**
 * The text of an automatic reply.
 */
public class OofMessage {
    private final String message;

    public OofMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
