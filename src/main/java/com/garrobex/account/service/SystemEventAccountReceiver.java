/*
 * Receives system and infrastructure broadcasts and moves their handling onto a background
 * AsyncTask on the shared thread pool. The task reapplies account restrictions only for
 * restriction-change and permission-granted actions, and does nothing otherwise.
 */
package com.garrobex.account.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.accounts.DordaRex;
import app.common.Logger2;
import app.device2.BuildFlags;

import java.lang.ref.WeakReference;

public class SystemEventAccountReceiver extends BroadcastReceiver {

    private final static String TAG = BuildFlags.TAG;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        Logger2.info(TAG, "SystemEventAccountReceiver action:%s", action);
        // Only the action string is kept; the intent's extras are not used by the task.
        new AccountRestrictionTask(context, action).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Processes account restriction changes in a worker thread.
     */
    private static class AccountRestrictionTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final String action;

        AccountRestrictionTask(final Context context, final String action) {
            // A weak reference lets the context be collected if the task outlives it; the task
            // then finds null and exits.
            contextRef = new WeakReference<>(context);
            this.action = action;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = contextRef.get();
            // A null or empty action, or a context already collected, ends the task with no work.
            if (context == null || TextUtils.isEmpty(action)) {
                return null;
            }

            if (Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(action)
                    || "com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED".equals(action)) {
                Logger2.info(TAG, "Process account restriction changes");
                DordaRex.processRestrictions(context);
            }
            return null;
        }
    }
}
