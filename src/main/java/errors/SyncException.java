package errors;

/**
 * Unchecked; a sync step that cannot read its local rows throws it to end the sync.
 */
public class SyncException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
