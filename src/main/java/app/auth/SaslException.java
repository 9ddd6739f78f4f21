/*
 * An IOException for SASL failures that keeps its own copy of the cause. initCause records the
 * cause both in Throwable and in a private field, getCause returns that field, and toString
 * appends the cause when there is one.
 */
package app.auth;

import java.io.IOException;

/**
 * Возникает при ошибке в работе SaslClient или SaslClientFactory.
 */
public class SaslException extends IOException {
    private static final long serialVersionUID = 4579784287983423626L;

    /*
     * @serial Possibly null container for exception that caused authentication
     * to fail.
     */
    private Throwable cause;

    public SaslException(String detail) {
        super(detail);
    }

    public SaslException(String detail, Throwable ex) {
        super(detail);
        if (ex != null) {
            initCause(ex);
        }
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public Throwable initCause(Throwable ex) {
        // Throwable.initCause runs first, so a second call or a self-cause throws before the
        // private field changes.
        super.initCause(ex);
        this.cause = ex;
        return this;
    }

    @Override
    public String toString() {
        String answer = super.toString();
        if ((cause != null) && (cause != this)) {
            answer += " [Caused by " + cause.toString() + "]";
        }
        return answer;
    }
}
