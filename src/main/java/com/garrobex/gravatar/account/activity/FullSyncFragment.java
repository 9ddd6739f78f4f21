package com.garrobex.gravatar.account.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ImageView;

import com.garrobex.gravatar.GravatarSync;
import com.garrobex.gravatar.R;
import com.garrobex.gravatar.syncadapter.SyncController;

/**
 * The Gravatar settings: a full-sync row whose button stays disabled while a sync runs.
 */
public class FullSyncFragment extends PreferenceFragment {

    private ImageView syncButton;
    /** The sync-status listener handle, set by {@link #initialize()}. */
    private Object syncClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.gravatar_account_settings);
    }

    void setSyncButton(ImageView button) {
        syncButton = button;
        refreshSyncButton();
    }

    Object getSyncClient() {
        return syncClient;
    }

    void initialize() {
        GravatarSync.setContext(getActivity());
        syncClient = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                which -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(this::refreshSyncButton);
                    }
                });
    }

    private void refreshSyncButton() {
        if (syncButton != null && getActivity() != null) {
            syncButton.setEnabled(!SyncController.isSyncing(getActivity()));
        }
    }

    @Override
    public void onDestroy() {
        if (syncClient != null) {
            ContentResolver.removeStatusChangeListener(syncClient);
            syncClient = null;
        }
        super.onDestroy();
    }
}
