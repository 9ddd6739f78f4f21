/*
 * Executor wrapper that runs each task on the delegate inside a guard. The guard logs any thrown
 * Exception under the tag "Executor" instead of letting it escape into the delegate's thread.
 */
package transport;

import app.log.TLog;

import java.util.concurrent.Executor;

class LoggingExecutor implements Executor {

  private final Executor delegate;

  LoggingExecutor(Executor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void execute(Runnable runnable) {
    delegate.execute(new LoggingRunnable(runnable));
  }

  static class LoggingRunnable implements Runnable {
    private final Runnable runnable;

    LoggingRunnable(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public void run() {
      try {
        runnable.run();
      } catch (Exception ex) {
        TLog.error("Executor", "Background execution failure.", ex);
      }
    }
  }
}
