package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import util.Objects2;

/**
 * Fragment to display a platform dialog from inside a fragment manager.
 *
 */
public class PlatformDialogFragment extends DialogFragment {
    // Displayed dialog
    private Dialog dialog;
    // Optional listener to notify when the dialog is being canceled
    private DialogInterface.OnCancelListener cancelListener;
    // Default dialog displayed if one was not assigned
    private Dialog defaultDialog;

    public static PlatformDialogFragment newInstance(Dialog dialog,
                                                     DialogInterface.OnCancelListener cancelListener) {
        PlatformDialogFragment fragment = new PlatformDialogFragment();
        // The dialog must be non-null. Its own cancel and dismiss listeners are cleared, so
        // cancels reach the caller only through cancelListener via onCancel.
        Dialog newDialog = Objects2.checkNotNull(dialog, "Cannot display null dialog");
        // Make sure external cancel and dismiss listeners are not assigned
        newDialog.setOnCancelListener(null);
        newDialog.setOnDismissListener(null);
        // Save values to the new fragment
        fragment.dialog = newDialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }

        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the assigned dialog
        Dialog dialogResult = this.dialog;
        // No dialog is set when the fragment was not built by newInstance, for example when the
        // system recreates it. Showing is turned off, but a blank dialog is still returned so the
        // result is never null.
        if (dialogResult == null) {
            // No dialog was assigned, so do not show one
            setShowsDialog(false);
            if (defaultDialog == null) {
                // Assign default dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(Objects2.requireNonNull(getActivity()));
                defaultDialog = builder.create();
            }
            dialogResult = defaultDialog;
        }
        return dialogResult;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
