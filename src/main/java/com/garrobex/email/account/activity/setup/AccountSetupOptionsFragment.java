/*
 * Setup screen fragment that inflates the options layout and forwards every getter to a nested
 * preference fragment holding the option values. The child fragment is looked up in onResume, so
 * the getters work only after the first onResume; before that the reference is null. No title is
 * passed to the shared content view builder, which receives 0.
 */
package com.garrobex.email.account.activity.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import resources.IdRes;
import resources.LayoutRes;

/**
 * Hosts the account options preference fragment and exposes the values selected in it.
 */
public class AccountSetupOptionsFragment extends AccountSetupFragment {
    /**
     * Found through the child fragment manager, not the activity's, because the preference
     * fragment is nested inside this one.
     */
    private AccountSetupOptionsPreferenceFragment preferenceFragment;


    public Integer getSyncIntervalValue() {
        return preferenceFragment.getSyncIntervalValue();
    }

    public boolean isHomescreenShortcutEnabled() {
        return preferenceFragment.isHomescreenShortcutEnabled();
    }

    public boolean isDownloadBodyRoamingEnabled() {
        return preferenceFragment.isDownloadBodyRoamingEnabled();
    }

    public boolean isDownloadImagesEnabled() {
        return preferenceFragment.isDownloadImagesEnabled();
    }

    public String getAccountEmail() {
        return preferenceFragment.getAccountEmail();
    }

    public Bundle getNotificationOptions() {
        return preferenceFragment.getNotificationOptions();
    }

    public boolean isNotificationsEnabled() {
        return preferenceFragment.isNotificationsEnabled();
    }

    public boolean isCalendarSyncEnabled() {
        return preferenceFragment.isCalendarSyncEnabled();
    }

    public boolean isContactsSyncEnabled() {
        return preferenceFragment.isContactsSyncEnabled();
    }

    public boolean isEmailSyncEnabled() {
        return preferenceFragment.isEmailSyncEnabled();
    }

    public boolean isNotesSyncEnabled() {
        return preferenceFragment.isNotesSyncEnabled();
    }

    public boolean isTasksSyncEnabled() {
        return preferenceFragment.isTasksSyncEnabled();
    }

    /**
     * Despite the name, returns the preference fragment's push setting.
     */
    public boolean isExtraOptionEnabled() {
        return preferenceFragment.isPushEnabled();
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return createContentView(inflater, container, LayoutRes.account_setup_options_fragment, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on every resume, so the reference follows whichever child the fragment
        // manager currently holds.
        preferenceFragment = (AccountSetupOptionsPreferenceFragment) getChildFragmentManager().findFragmentById(IdRes.options_preference_fragment);
    }

    /**
     * Calendar timeframe, email count, email timeframe and sync interval are each exposed twice,
     * once through an index getter and once through a value getter; both come straight from the
     * preference fragment.
     */
    public int getCalendarTimeframeIndex() {
        return preferenceFragment.getCalendarTimeframeIndex();
    }

    public Integer getCalendarTimeframeValue() {
        return preferenceFragment.getCalendarTimeframeValue();
    }

    public Integer getEmailCountIndex() {
        return preferenceFragment.getEmailCountIndex();
    }

    public Integer getEmailCountValue() {
        return preferenceFragment.getEmailCountValue();
    }

    public int getEmailTimeframeIndex() {
        return preferenceFragment.getEmailTimeframeIndex();
    }

    public Integer getEmailTimeframeValue() {
        return preferenceFragment.getEmailTimeframeValue();
    }

    public boolean isBackgroundAttachmentsEnabled() {
        return preferenceFragment.isBackgroundAttachmentsEnabled();
    }

    public int getSyncIntervalIndex() {
        return preferenceFragment.getSyncIntervalIndex();
    }
}
