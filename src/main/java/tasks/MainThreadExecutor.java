/*
 * Posts each command to a handler on the main looper, so the command runs later on the main thread
 * instead of inside execute.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {
    }

    @Override
    public final void execute(Runnable command) {
        handler.post(command);
    }
}
