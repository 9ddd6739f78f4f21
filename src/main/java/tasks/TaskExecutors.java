package tasks;

import java.util.concurrent.Executor;

/**
 * Common Executors used to execute Task listeners.
 */
public final class TaskExecutors {
	/**
	 * Executor for executing callbacks on the current thread immediately.
	 */
	static final Executor immediateExecutor = new DirectExecutor();

	/**
	 * Executor that runs on the main thread.
	 */
	public static final Executor mainThreadExecutor = new MainThreadExecutor();
}
