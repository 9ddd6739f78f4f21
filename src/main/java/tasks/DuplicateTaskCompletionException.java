package tasks;

/**
 * An exception indicating that a task was completed more than once.
 * 
 *
 */
public final class DuplicateTaskCompletionException extends
		IllegalStateException {
	/**
	 * Creates a new {@link DuplicateTaskCompletionException} including a
	 * developer message.
	 */
	private DuplicateTaskCompletionException(String message, Throwable cause) {
		super(message, cause);
	}

	public static IllegalStateException create(final Task<?> task) {
		// The exception is returned, not thrown. For a task that is not complete, a plain
		// IllegalStateException is returned instead.
		if (!task.isComplete()) {
			return new IllegalStateException(
					"DuplicateTaskCompletionException can only be created from completed Task.");
		}
		Exception thrown = task.getException();
		String issue;

		// A stored exception wins over the other states and also becomes the cause.
		if (thrown != null) {
			issue = "failure";
		} else if (task.isSuccessful()) {
			Object result = task.getResult();
			issue = "result " + String.valueOf(result);
		} else {
			if (task.isCanceled())
				issue = "cancellation";
			else
				issue = "unknown issue";
		}
		return new DuplicateTaskCompletionException("Complete with: " + issue,
				thrown);
	}
	
}
