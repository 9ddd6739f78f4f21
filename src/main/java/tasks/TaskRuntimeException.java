package tasks;

/**
 * An exception that wraps a checked exception into an unchecked exception.
 * 
 */
public class TaskRuntimeException extends RuntimeException {
    /**
     * Creates a new {@link TaskRuntimeException} that wraps the provided value.
     *
     */
    public TaskRuntimeException(Throwable cause) {
        // The message comes from cause.toString(), as RuntimeException(Throwable) does.
        super(cause);
    }
}
