package tasks;

import java.util.concurrent.Executor;

/**
 * Represents an ongoing asynchronous operation.
 * 
 * @param <TResult> The result type of the asynchronous operation.
 */
public abstract class Task<TResult> {

    /**
     * Registers a listener that is called when this {@link Task} is complete.
     * @param listener The listener to assign as the called when the {@link Task}
     * is complete.
     * @return A {@link Task} that allows chaining.
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /**
     * Registers a listener that is called when this {@link Task} is complete.
     * @param listener The listener to assign as the called when the {@link Task}
     * is complete.
     * @return A {@link Task} that allows chaining.
     */
    public abstract Task<TResult> addOnCompleteListener(Executor executor,
                                                        OnCompleteListener<TResult> listener);
    /**
     * Returns the exception thrown if the {@link Task} failed.
     */
    public abstract Exception getException();

    /**
     * Gets the result of the {@link Task}.
     *
     * @return The result of the {@link Task}
     */
    public abstract TResult getResult();

    /**
     * Returns whether the {@link Task} was canceled before completion.
     *
     * @return True if this {@link Task} was canceled before completion; false otherwise.
     */
    public abstract boolean isCanceled();

    /**
     * Returns whether the {@link Task} is completed.
     *
     * @return True if this {@link Task} is completed; false otherwise.
     */
    public abstract boolean isComplete();

    /**
     * Returns whether the {@link Task} was completed successfully.
     *
     * @return True if this {@link Task} was completed successfully; false otherwise.
     */
    public abstract boolean isSuccessful();

}
