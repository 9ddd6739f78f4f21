package tasks;

/**
 * Listener callback in which the results of a method call
 * are made available.
 * 
 * @param <TResult> The result type of the calling method.
 */
public interface OnCompleteListener<TResult> {
    /**
     * Method called when the call has completed.
     * @param task The {@link Task} that completed.
     */
    void onComplete(Task<TResult> task);
}
