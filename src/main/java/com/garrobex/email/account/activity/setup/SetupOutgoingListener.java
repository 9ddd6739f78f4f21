package com.garrobex.email.account.activity.setup;

import android.os.Bundle;

import com.garrobex.email.mail.MessagingException;

/**
 * Base of the fragments that edit one server of an account (incoming or outgoing). It holds the
 * setup data it edits, asks its host to check the settings against the server, and reports the
 * outcome to the host through {@link SetupOutgoingCallback}.
 */
public abstract class SetupOutgoingListener extends AccountSetupFragment {
    private static final String ARG_SETTINGS_MODE = "SetupOutgoingListener.SettingsMode";

    /** Implemented by the hosts of a server fragment. */
    public interface SetupOutgoingCallback {
        void onAccountCheckRequested(int request, SetupOutgoingListener fragment);

        void onSettingsChanged(boolean editable);

        void onSetupResult(int result, SetupData setupData);

        void onDiscoveryError(int request, SetupData setupData, MessagingException ex);
    }

    public SetupData setupData;
    protected SetupOutgoingCallback callback;

    /** Arguments of a fragment shown by the settings screens (true) rather than by setup. */
    public static Bundle newArguments(boolean settingsMode) {
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_SETTINGS_MODE, settingsMode);
        return args;
    }

    protected boolean isSettingsMode() {
        return getArguments() != null && getArguments().getBoolean(ARG_SETTINGS_MODE);
    }

    public void setCallback(SetupOutgoingCallback callback) {
        this.callback = callback;
    }

    /** Takes the setup data of the host and shows it. */
    public void bindSetupData(SetupData.SetupDataCallback host) {
        setupData = host.getSetupData();
        loadSettings();
    }

    /** Shows the settings of the setup data again. */
    public void refresh() {
        loadSettings();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindSetupData((SetupData.SetupDataCallback) getActivity());
    }

    /** Fills the views from the setup data. */
    protected abstract void loadSettings();

    /** Copies the views into the setup data. */
    public abstract void saveSettings();

    /** The check that {@link #requestCheck(int)} asked for ended: 0 passed, 4 a refused certificate. */
    public void onCheckSettingsComplete(int result, MessagingException error) {
        if (error == null) {
            callback.onSetupResult(0, setupData);
        } else {
            callback.onDiscoveryError(result, setupData, error);
        }
    }

    /** Saves the views and asks the host to check them against the server. */
    protected void requestCheck(int request) {
        saveSettings();
        callback.onAccountCheckRequested(request, this);
    }
}
