/*
 * Extends the platform backup agent helper so that a restore is put off while the content provider
 * reports itself locked. onRestore stores the lock state as a should-restore flag in a private
 * preference. If the provider is locked, it skips the restore and the flag stays true. A nested
 * receiver reacts to a resume broadcast by reading that flag and, if it is set, requesting a
 * restore through the backup helper. The flag is cleared only when the restore finishes with error
 * code 0. Backups run the inherited helpers between start and finish notifications on the helper
 * class.
 */
package com.garrobex.pimbase.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.RestoreObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.garrobex.pimbase.provider.PimContentProvider;

import common.PimLog;

import java.io.IOException;

/**
 * Abstracts the agent specific functionality. Collaborates with helpers to
 * provide the required functionality.
 *
 */
public class PimBackupAgent extends BackupAgentHelper {

    /**
     * Only the PIM_RESUME action starts a retry; any other action is logged and ignored.
     */
    public static class RestoreRetryTrigger extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            PimLog.info("RestoreRetryTrigger", "Received %s", action);

            if ("com.garrobex.infrastructure.PIM_RESUME".equals(action)) {
                PimBackupAgent.retryRestore(context);
            }
        }
    }

    private static final String TAG = "PimBackupAgent";

    public static final String PREF_FILE_NAME = "pim_backup_agent_share_pref";
    private static final String PREF_KEY_SHOULD_RESTORE = "should_restore";

    /**
     * Stores the current lock state as the should-restore flag and returns it, so a true result
     * means the caller should not restore yet.
     */
    public static boolean storeLockState(final Context context) {
        final boolean isLocked = PimContentProvider.isLocked();
        storeShouldRestore(context, isLocked);
        return isLocked;
    }

    /**
     * Write failures are logged and swallowed, so the flag may keep its earlier value.
     */
    private static void storeShouldRestore(final Context context, final boolean shouldRestore) {
        try {
            PimLog.debug(TAG, "Storing %s: %s", PREF_KEY_SHOULD_RESTORE, shouldRestore);
            final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(PREF_KEY_SHOULD_RESTORE, shouldRestore);
            editor.apply();

        } catch (final Exception ex) {
            PimLog.error(TAG, ex, "Exception while storing %s", PREF_KEY_SHOULD_RESTORE);
        }
    }

    /**
     * Returns false when the preference is missing or cannot be read.
     */
    private static boolean readShouldRestore(final Context context) {
        boolean shouldRestore = false;
        try {
            final SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                shouldRestore = pref.getBoolean(PREF_KEY_SHOULD_RESTORE, false);
            }
            PimLog.debug(TAG, "Read %s: %s", PREF_KEY_SHOULD_RESTORE, shouldRestore);

        } catch (final Exception ex) {
            PimLog.error(TAG, ex, "Exception while reading %s", PREF_KEY_SHOULD_RESTORE);
        }
        return shouldRestore;
    }

    private static void retryRestore(final Context context) {
        if (readShouldRestore(context)) {
            PimLog.info(TAG, "Retrying restore");
            new PimBackupHelper(context).requestRestore(new RestoreObserver() {

                @Override
                public void restoreFinished(int error) {
                    super.restoreFinished(error);
                    PimLog.info(TAG, "Restore finished with error code: %d", error);
                    // A nonzero error code leaves the flag set, so the next resume broadcast tries
                    // the restore again.
                    if (error == 0) {
                        storeShouldRestore(context, false);
                    }
                }

                @Override
                public void onUpdate(int nowBeingRestored, String currentPackage) {
                    super.onUpdate(nowBeingRestored, currentPackage);
                    PimLog.info(TAG, "onUpdate(%d, %s)", nowBeingRestored, currentPackage);
                }

                @Override
                public void restoreStarting(int numPackages) {
                    super.restoreStarting(numPackages);
                    PimLog.info(TAG, "Restore starting for %d packages", numPackages);
                }
            });
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
        throws IOException {
        PimLog.info(TAG, "Backup process started for %d helper(s)", PimBackupHelper.getBackupHelperCount(this));
        // The start and finish hooks bracket the inherited backup; an IOException from the super
        // call skips onBackupFinished.
        PimBackupHelper.onBackupStarting();
        super.onBackup(oldState, data, newState);
        PimBackupHelper.onBackupFinished();
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) 
            throws IOException {
        // When the provider is unlocked, this stores false, which clears any pending retry before
        // the restore goes ahead.
        if (!storeLockState(getBaseContext())) {
            PimLog.info(TAG, "Restore process started for appVersionCode %d for %d helper(s)", appVersionCode, PimBackupHelper.getRestoreHelperCount(this));
            PimBackupHelper.onRestoreStarting();
            super.onRestore(data, appVersionCode, newState);
            PimBackupHelper.onRestoreFinished();
        } else {
            // Nothing is restored here; the stored true flag lets RestoreRetryTrigger retry after
            // a resume broadcast.
            PimLog.info(TAG, "Delaying restore for appVersionCode %d", appVersionCode);
        }
    }
}
