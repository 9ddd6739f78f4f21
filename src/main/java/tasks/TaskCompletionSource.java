package tasks;

/**
 * The producer side of a Task. Whoever holds this completes the task, and consumers get it through
 * getTask().
 */
public class TaskCompletionSource<TResult>
{
    /**
     * One task per source, created up front, so getTask always returns the same instance.
     */
    private final TaskImpl task = new TaskImpl();
    
    /**
     * Sets the specified exception as the error state of the associated {@link Task}.
     *
     * @param ex The exception to set on the {@link Task}.
     */
    public void setException(Exception ex)
    {
        task.setException(ex);
    }
    
    /**
     * Sets the specified result as the successful state of the associated {@link Task}.
     *
     * @param result The result to set on the {@link Task}.
     */
    public void setResult(TResult result)
    {
        task.setResult(result);
    }
    
    /**
     * Attempts to set the specified exception as the error state of the associated {@link Task}.
     *
     * @param ex The exception to set on the {@link Task}.
     * @return True if successfully set, false if the {@link Task} was already completed.
     */
    public boolean trySetException(Exception ex)
    {
        // Use the try forms when several paths may complete the task. The return value tells which
        // one took effect.
        return task.trySetException(ex);
    }
    
    /**
     * Attempts to set the specified result as the successful state of the associated {@link Task}.
     *
     * @param result The result to set on the {@link Task}.
     * @return True if successfully set, false if the {@link Task} was already completed.
     */
    public boolean trySetResult(TResult result)
    {
        return task.trySetResult(result);
    }
    
    /**
     * Gets the associated {@link Task}.
     *
     * @return The associated {@link Task}
     */
    public Task<TResult> getTask()
    {
        return task;
    }
    
    
}
