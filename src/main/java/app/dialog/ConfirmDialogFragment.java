/*
 * Shows a cancelable alert dialog whose title and message are resource ids stored in the fragment
 * arguments, with one positive button wired to an optional click listener. The factory methods
 * fill the arguments and the listener. onCreateDialog reads them back to build the dialog and
 * tints the positive button once it appears.
 */
package app.dialog;

import app.sync.StringIds;
import app.sync.ThemeColorIds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Click listener for the positive button, passed to the builder in onCreateDialog; it is null
     * when the fragment is created through newInstance.
     */
    DialogInterface.OnClickListener listener;

    public static ConfirmDialogFragment newInstance(int _title, int _message) {
        return newInstanceWithListener(_title,_message,null);
    }

    public static ConfirmDialogFragment newInstanceWithListener(int _title, int _message, DialogInterface.OnClickListener _listener) {
        ConfirmDialogFragment fg = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title-id",_title);
        args.putInt("message-id",_message);
        fg.setArguments(args);
        // Must be assigned before the dialog is created, because onCreateDialog hands this field
        // to the builder at that point.
        fg.listener = _listener;
        return fg;
    }

    /* DialogFragment */
    @Override
    public Dialog onCreateDialog(Bundle _state) {
        Bundle args = getArguments();
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(args.getInt("title-id"))
                .setMessage(args.getInt("message-id"))
                .setPositiveButton(StringIds.positiveButton, listener)
                .setCancelable(true)
                .create();
        // tint the positive button once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _di) {
                // The buttons only exist once the dialog is shown, so the lookup is checked for
                // null before tinting.
                AlertDialog dlg = ((AlertDialog) _di);
                TextView posBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (posBtn!=null) {
                    posBtn.setTextColor(getResources().getColor(ThemeColorIds.dialogButton));
                }
            }
        });
        return dialog;
    }

}
