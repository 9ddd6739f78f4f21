/*
 * Handles a broadcast by first asking ConciergeManager whether required permissions are granted,
 * passing it both the incoming intent and a pending intent that broadcasts the same intent back to
 * this receiver. Only when every permission is granted and GravatarSync reports the sync as out of
 * date does it delete the stored record of synced emails and then ask SyncController for a new
 * sync. Every other outcome just logs.
 */
package com.garrobex.gravatar.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.gravatar.GravatarSync;
import com.garrobex.gravatar.syncadapter.SyncController;

import java.io.File;

public class GravatarBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GravatarReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onReceive");
        }

        // Address the intent to this receiver so the pending intent broadcasts back here.
        intent.setClass(context, this.getClass());
        // setClass must run before this call, because the pending intent wraps the intent as it
        // stands at this moment.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intent, 0);

        if (ConciergeManager.getInstance().checkPermissionsWithIntent(context, pendingIntent, intent).getAllGranted()) {
            Log.i(TAG, "Essential BBCI permissions have been granted.");

            if (!GravatarSync.isSyncUpToDate(context)) {
                // Discard the record of synced emails and request a resync.
                File syncFile = new File(context.getFilesDir(), "SyncedEmails.json");
                // A missing file counts as nothing to delete. Only an existing file that fails to
                // delete is logged, and only at debug level. The sync is requested whether or not
                // the delete worked.
                if ((syncFile.exists() && (!syncFile.delete())) && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "File '" + syncFile.getAbsolutePath() + "' was not deleted successfully.");
                }

                SyncController.requestSync(context);
            }
        } else {
            Log.w(TAG, "Not all essential BBCI permissions have been granted.");
        }
    }

}
