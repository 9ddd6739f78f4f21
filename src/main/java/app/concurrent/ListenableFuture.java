/*
 * A Future that also accepts a Runnable listener plus the Executor to run it on.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

  void addListener(Runnable runnable, Executor executor);

}
