/*
 * Shows a discovery failure message and lets the user retry or dismiss. newInstance puts the
 * message in the fragment arguments but keeps the DiscoveryResult only in a field, which
 * onSaveInstanceState stores and onCreate restores so it survives recreation. The host activity
 * must implement DiscoveryErrorListener, checked in onAttach, and SetupData.SetupDataCallback,
 * cast in onActivityCreated. onCreateDialog chooses the title and buttons from the result type,
 * and each button dismisses the dialog before telling the listener.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.account.setup.AccountSetupUtils;
import resources.ColorIds;
import app.resources2.ResourceIds;
import mail.discovery.DiscoveryResponse;

/**
 * Alert dialog class to display "connection failed" messages and get user response.
 */
public class DiscoveryErrorDialog extends DialogFragment {

    /**
     * Interface to be implemented by any Activity that want to receive events from the dialog.
     */
    public interface DiscoveryErrorListener {
        public void onDiscoveryRetry(DiscoveryErrorDialog dialog);

        public void onDiscoveryDismissed(DiscoveryErrorDialog dialog);
    }

    /**
     * Taken from the host activity in onActivityCreated.
     */
    private SetupData setupData;

    private DiscoveryErrorListener listener;

    /**
     * Not part of the arguments, so it relies on saved instance state to survive recreation.
     */
    private DiscoveryResponse.DiscoveryResult errorType;

    /**
     * Static constructor for this dialog.
     *
     * @param context Context
     * @param exceptionMessage message from exception
     * @param error the discovery result to report
     * @return new fragment
     */
    public static DiscoveryErrorDialog newInstance(Context context, String exceptionMessage, DiscoveryResponse.DiscoveryResult error) {
        // Only the message goes in the arguments; the error type is set directly on the fragment.
        final DiscoveryErrorDialog fragment = new DiscoveryErrorDialog();
        final Bundle args = new Bundle(1);

        args.putString(KEY_MESSAGE, exceptionMessage);

        fragment.setArguments(args);

        fragment.setErrorType(error);

        return fragment;
    }

    public DiscoveryResponse.DiscoveryResult getErrorType() {
        return errorType;
    }

    public void setErrorType(DiscoveryResponse.DiscoveryResult errorType) {
        this.errorType = errorType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host that does not implement SetupDataCallback fails here with ClassCastException.
        SetupData.SetupDataCallback mSetupDataCallback = (SetupData.SetupDataCallback) getActivity();
        setupData = mSetupDataCallback.getSetupData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows with a message naming the host activity, so a missing listener fails as soon as
        // the dialog attaches.
        try {
            // Verify that the target activity implements the callback interface
            listener = (DiscoveryErrorListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity didn't implement the interface - bail.
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the error type only when a saved state holds it; a fresh fragment keeps the
        // value from newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DISCOVERY_ERROR_TYPE)) {

            errorType = (DiscoveryResponse.DiscoveryResult) savedInstanceState.getSerializable(KEY_DISCOVERY_ERROR_TYPE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        String messageBody = getArguments().getString(KEY_MESSAGE);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setMessage(messageBody)
                .setCancelable(true)
                .setIconAttribute(android.R.attr.alertDialogIcon);

        // GeneralFailure and AdvancedRequired get the failed title; every other type, including
        // null, gets the error title.
        if (errorType == DiscoveryResponse.DiscoveryResult.GeneralFailure  ||
                errorType == DiscoveryResponse.DiscoveryResult.AdvancedRequired) {
            alertDialog.setTitle(context.getString(ResourceIds.discoveryFailedTitle));
        } else {
            alertDialog.setTitle(context.getString(ResourceIds.discoveryErrorTitle));
        }

        // Untrusted certificate: OK retries, Cancel dismisses.
        if (errorType == DiscoveryResponse.DiscoveryResult.UntrustedCertificate) {


            alertDialog.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onDiscoveryRetry(DiscoveryErrorDialog.this);
                }
            });

            alertDialog.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onDiscoveryDismissed(DiscoveryErrorDialog.this);
                }
            });

        } else if (errorType == DiscoveryResponse.DiscoveryResult.NoAccountFound) {

            // No account found offers only a dismiss button.
            alertDialog.setNegativeButton(context.getString(ResourceIds.dismissLabel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onDiscoveryDismissed(DiscoveryErrorDialog.this);
                }
            });

        } else if (errorType == DiscoveryResponse.DiscoveryResult.InvalidCredentials) {

            // Invalid credentials: the positive button dismisses, the negative one retries.
            alertDialog.setPositiveButton(context.getString(ResourceIds.dismissLabel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onDiscoveryDismissed(DiscoveryErrorDialog.this);
                }
            });

            alertDialog.setNegativeButton(context.getString(ResourceIds.retryLabel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onDiscoveryRetry(DiscoveryErrorDialog.this);
                }
            });

        } else {

            // Any other type, including null, gets a single OK that dismisses.
            alertDialog.setNegativeButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onDiscoveryDismissed(DiscoveryErrorDialog.this);
                }
            });
        }

        Dialog dialog = alertDialog.create();
        // The dialog returned by setDialogButtonColors is the one shown.
        dialog = AccountSetupUtils.setDialogButtonColors(dialog, getResources(), ColorIds.dialogButton);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved on every state save so that onCreate can restore it.
        savedInstanceState.putSerializable(KEY_DISCOVERY_ERROR_TYPE, errorType);
    }

    private static final String KEY_MESSAGE = "DiscoveryErrorDialog.Message";
    private static final String KEY_DISCOVERY_ERROR_TYPE = "DiscoveryErrorDialog.Type";
}
