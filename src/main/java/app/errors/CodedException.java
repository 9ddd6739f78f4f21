package app.errors;

/**
 * Base exception that carries an error code.
 */
public class CodedException extends Exception {

    /**
     * Changing this value breaks deserialization of instances that were serialized with the old
     * value.
     */
    public static final long serialVersionUID = -1L;

    protected int code;

    /**
     * Always null after construction here; subclasses can set it because it is protected.
     */
    protected Object data;

    /**
     * Create a coded exception.
     * 
     * @param code the error code.
     */
    public CodedException(int code) {
        this(code, null, null);
    }

    /**
     * Create a coded exception from another {@link Throwable}.
     * 
     * @param code the error code.
     * @param cause the exception.
     */
    public CodedException(int code, Throwable cause) {
        this(code, null, cause);
    }

    /**
     * Create a coded exception from a message.
     * 
     * @param code the error code.
     * @param detailMessage the message describing the error.
     */
    public CodedException(int code, String detailMessage) {
        this(code, detailMessage, null);
    }

    /**
     * @param code the error code.
     * @param detailMessage the message describing the error.
     * @param cause the exception.
     */
    public CodedException(int code, String detailMessage, Throwable cause) {
        // Message and cause may each be null; both are passed to Exception unchanged.
        super(detailMessage, cause);
        this.code = code;
        this.data = null;
    }

    /**
     * @return the error code.
     */
    public int getCode() {
        return code;
    }
}
