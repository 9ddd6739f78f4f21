package com.garrobex.dav.account.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import app.errors.CodedException;

import com.garrobex.infrastructure.R;

import dav.account.DavAccountHelper;

/**
 * Dialogs shown by the DAV account setup screens.
 */
public final class AccountSetupDialogs {

    /**
     * Reports a setup error: the exception's message, else its code. A null title takes the
     * setup title.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public static ErrorDialogFragment create(Context context, String title, CodedException e) {
            final Bundle args = new Bundle();
            args.putString("ErrorDialogFragment.title",
                    title != null ? title : context.getString(R.string.dav_setup_error_title));
            args.putString("ErrorDialogFragment.message", e.getMessage() != null ? e.getMessage()
                    : context.getString(R.string.dav_setup_error_message, e.getCode()));
            final ErrorDialogFragment f = new ErrorDialogFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return DavAccountHelper.tintDialogButtons(new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("ErrorDialogFragment.title"))
                    .setMessage(getArguments().getString("ErrorDialogFragment.message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create());
        }
    }
}
