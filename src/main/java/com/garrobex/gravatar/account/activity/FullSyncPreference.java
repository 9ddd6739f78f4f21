package com.garrobex.gravatar.account.activity;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.gravatar.GravatarSync;
import com.garrobex.gravatar.R;

/**
 * Shows a button for full sync. Used in the Gravatar account settings
 * activity.
 */
public class FullSyncPreference extends Preference {

    /**
     * Must hold the fragment AccountSettings added with the tag "GravatarAccountSettings"; a
     * different tag leaves this null.
     */
    FullSyncFragment fragment;

    public FullSyncPreference(final Context context, AttributeSet attrs) {
        // The context must be an Activity, or the cast in the lookup fails.
        super(context, attrs);
        // Get the settings fragment from the activity this preference is running in.
        fragment = (FullSyncFragment) ((Activity) context).getFragmentManager().findFragmentByTag
                ("GravatarAccountSettings");
        setWidgetLayoutResource(R.layout.gravatar_fragment_account_settings_full_sync);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        ImageView button = (ImageView) view.findViewById(R.id.fullsync);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GravatarSync.startFullSync();
            }
        });
        // Each bind gives the fragment the newest button view, since views can be recreated.
        fragment.setSyncButton(button);
        // Init the fragment if it isn't already
        if(fragment.getSyncClient() == null) {
            fragment.initialize();
        }

    }

    @Override
    protected void onClick() {
        // Tapping the preference row starts a full sync, the same as the button.
        GravatarSync.startFullSync();
    }
}
