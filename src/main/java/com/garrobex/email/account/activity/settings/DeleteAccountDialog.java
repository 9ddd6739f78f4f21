package com.garrobex.email.account.activity.settings;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import attributes.AttributeObserver;
import resources.R;

/**
 * Asks before the account whose settings are shown is removed. It is shown in the settings
 * fragment's child fragment manager; the fragment hears the removal's result.
 */
public class DeleteAccountDialog extends DialogFragment {

    public static DeleteAccountDialog getInstance() {
        return new DeleteAccountDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AccountSettingsFragment fragment = (AccountSettingsFragment) getParentFragment();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_item_remove_account)
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final AttributeObserver.Listener listener = fragment;
                        AccountManager.get(requireContext()).removeAccount(fragment.androidAccount, requireActivity(),
                                new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(final AccountManagerFuture<Bundle> future) {
                                        listener.onRemoveAccountResult(future);
                                    }
                                }, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
