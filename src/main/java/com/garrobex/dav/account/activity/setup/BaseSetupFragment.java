package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.content.Context;

/**
 * A setup step whose settings are checked against the server before it is left: it asks its
 * listener for the check, and hears the check's result back.
 */
public abstract class BaseSetupFragment extends AccountSetupFragment {

    /** Told of the check a step asks for, of its readiness and of its result. */
    public interface SetupListener {
        void onAccountCheckRequested(int checkType, BaseSetupFragment nextFragment);

        void onSetupStateChanged(boolean ready);

        void onSetupResult(int resultCode, SetupData result);
    }

    protected SetupData setupData;
    protected Context context;
    /** Setup mode 3: the server settings of an account are being set. */
    protected boolean creatingAccount;
    protected SetupListener setupListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    public void setSetupListener(SetupListener listener) {
        setupListener = listener;
    }

    public void setSaveEnabled(boolean enabled) {
        setOkButtonEnabled(enabled);
        if (setupListener != null) {
            setupListener.onSetupStateChanged(enabled);
        }
    }

    protected void goToNextStep() {
        onNextStep();
    }

    /** The account check's result: 0 when the server accepted the settings. */
    public void onCheckResult(int resultCode) {
        if (resultCode == 0 && creatingAccount) {
            finishSetup();
        }
        if (setupListener != null) {
            setupListener.onSetupResult(resultCode, setupData);
        }
    }

    public abstract void onNextStep();

    public abstract void saveAndContinue();

    public abstract void finishSetup();
}
