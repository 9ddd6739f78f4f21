/*
 * Watches the device-wide automatic sync switch and keeps the disabled-sync notification in step
 * with it. The constructor records the current state and shows the notice only if sync is already
 * off. Each status callback rereads the switch and acts only when it differs from the stored flag.
 * applyState shows or cancels the notice and then stores the new flag.
 */
package app.autosync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;

import app.common.Logger2;

public class MasterSyncObserver implements SyncStatusObserver {

    private static final String TAG = "AutoSync";

    private final Context context;

    private boolean disabled;

    public MasterSyncObserver(final Context context) {
        this.context = context;

        disabled = isMasterSyncDisabled();
        if (disabled) {
            Logger2.info(TAG, "Master auto sync was disabled on startup");

            applyState(disabled);
        }
    }

    @Override
    public void onStatusChanged(final int i) {
        // The int argument is ignored; the switch is read again on every callback, so calls with
        // no real change do nothing.
        final boolean disabled = isMasterSyncDisabled();
        if (hasChanged(disabled)) {
            Logger2.d(TAG, "Master auto sync has changed, disabled = %b", disabled);

            applyState(disabled);
        }
    }

    private boolean hasChanged(final boolean newState) {
        return newState != disabled;
    }

    private boolean isMasterSyncDisabled() {
        return !ContentResolver.getMasterSyncAutomatically();
    }

    private void applyState(final boolean newState) {
        if (newState) {
            Logger2.notice(TAG, "Master auto sync is disabled, notifying user");

            AutoSyncNotifications.showDisabledNotification(context);            
        } else {
            Logger2.info(TAG, "Master auto sync has been enabled, clear notification if present");

            AutoSyncNotifications.cancelNotification(context);
        }

        // The flag is set only after the notice is updated, so hasChanged compares against the
        // state the user was last shown.
        disabled = newState;
    }
}
