/*
 * Receives broadcasts and hands each action to a background task that changes how restrictions are
 * processed. A restrictions-changed action triggers restriction processing, a pause action blocks
 * processing, and a resume action unblocks it and then processes the requests that were delayed.
 * The receiver itself only logs and queues the task, and all of the work runs off the main thread.
 */
package app.dordarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.accounts.DordaRex;
import app.common.Logger2;

import java.lang.ref.WeakReference;

public class DordaRexReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.debug("DordaRex", "DordaRexReceiver action:%s", action);
        // Runs on the serial executor, so broadcasts are processed one at a time in the order
        // they were received.
        new RestrictionsTask(context, action).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Keeps only the action string and a context reference, so the task does not depend on the
     * receiver after onReceive returns.
     */
    private static class RestrictionsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private final String action;

        RestrictionsTask(Context context, String action) {
            // The application context is held weakly; if it has been collected by the time the
            // task runs, doInBackground returns without doing anything.
            contextRef = new WeakReference<>(context.getApplicationContext());
            this.action = action;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = contextRef.get();

            // A null or empty action stops here, and an action that matches none of the three
            // branches below passes through with no effect.
            if (context == null || TextUtils.isEmpty(action)) {
                return null;
            }

            if (Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(action)) {
                Logger2.info("DordaRex", "Process acount restriction changes");
                DordaRex.processRestrictions(context);
            } else if ("com.garrobex.infrastructure.PIM_PAUSE".equals(action)) {
                Logger2.info("DordaRex", "PIM paused, block requests");
                DordaRex.setProcessingBlocked(true);
            } else if ("com.garrobex.infrastructure.PIM_RESUME".equals(action)) {
                Logger2.info("DordaRex", "PIM resumed, unblock requests and process delayed requests");
                // The block flag is cleared first, and only then are the delayed restrictions
                // processed.
                DordaRex.setProcessingBlocked(false);
                DordaRex.processPendingRestrictions(context);
            }

            return null;
        }
    }
}
