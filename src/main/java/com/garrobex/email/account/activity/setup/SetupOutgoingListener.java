package com.garrobex.email.account.activity.setup;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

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

    /**
     * Saves the views and checks them against this fragment's server again: the settings screen's
     * Save, and its retry once a certificate was accepted.
     */
    public abstract void refresh();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isSettingsMode()) {
            // The settings screen saves from its menu; the walk's buttons have no host there.
            setNextVisibility(View.GONE);
            setBackVisibility(View.GONE);
        }
        bindSetupData((SetupData.SetupDataCallback) getActivity());
    }

    /** Fills the views from the setup data. */
    protected abstract void loadSettings();

    /** Copies the views into the setup data. */
    public abstract void saveSettings();

    /** The check that {@link #requestCheck(int)} asked for ended: 0 passed, 4 a refused certificate. */
    public void onCheckSettingsComplete(int result, MessagingException error) {
        if (error == null) {
            if (isSettingsMode()) {
                storeSettings();
            }
            callback.onSetupResult(0, setupData);
        } else {
            callback.onDiscoveryError(result, setupData, error);
        }
    }

    /** Stores the checked servers and account flags of the edited account in the provider. */
    private void storeSettings() {
        Context context = getActivity();
        Account account = setupData.getAccount();
        for (HostAuth hostAuth : new HostAuth[] {account.hostAuthRecv, account.hostAuthSend}) {
            if (hostAuth != null && hostAuth.isSaved()) {
                hostAuth.update(context, hostAuth.toContentValues());
            }
        }
        ContentValues values = new ContentValues(1);
        values.put("flags", account.flags);
        account.update(context, values);
    }

    /** Saves the views and asks the host to check them against the server. */
    protected void requestCheck(int request) {
        saveSettings();
        callback.onAccountCheckRequested(request, this);
    }
}
