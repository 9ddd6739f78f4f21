/*
 * Hook called with a task once that task has completed.
 */
package tasks;

interface TaskCallback<TResult> {
    void onTaskComplete(Task task);
}
