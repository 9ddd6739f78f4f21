/*
 * Shows an alert dialog whose message includes an account name and whose single button dismisses
 * it. newInstance puts the name into the fragment's argument bundle, and onCreateDialog reads it
 * back from there, so it is kept when the system recreates the fragment.
 */
package app.accountsetup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.ids4.DialogStringIds;

import dav.account.DavAccountHelper;

/**
 * Dialog showing a note about an account.
 * 
 */
public class NoteDialogFragment extends DialogFragment {

    /**
     * Use this factory, because onCreateDialog reads the account name from the arguments set here.
     */
    public static NoteDialogFragment newInstance(String accountName) {
        final NoteDialogFragment frag = new NoteDialogFragment();

        final Bundle args = new Bundle();
        args.putString("NoteDialogFragment.AccountName", accountName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context activity = getActivity();
        // The key must match the one used in newInstance; the name fills the format argument of
        // the note message string.
        final String accountName = getArguments().getString("NoteDialogFragment.AccountName");
        return DavAccountHelper.tintDialogButtons(new AlertDialog.Builder(activity)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(DialogStringIds.noteTitle)
                .setMessage(activity.getString(DialogStringIds.noteMessage, accountName))
                .setPositiveButton(DialogStringIds.confirmLabel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dismiss();
                            }
                        })
                .create());
    }
}
