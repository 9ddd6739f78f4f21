package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import util.Objects2;

/**
 * Fragment to display a dialog from android support library 
 * from inside a fragment manager.
 * 
 *
 */
public class SupportDialogFragment extends DialogFragment {
	// Displayed dialog
	private Dialog dialog;
	// Optional listener to notify when the dialog is being canceled
	private DialogInterface.OnCancelListener cancelListener;
	// Default dialog displayed if one was not assigned
	private Dialog defaultDialog;

	public static SupportDialogFragment newInstance(final Dialog dialog,
			final DialogInterface.OnCancelListener cancelListener) {
		final SupportDialogFragment fragment = new SupportDialogFragment();
		// The dialog must be non-null. Listeners already on it are cleared, so cancel events reach
		// the caller only through cancelListener.
		final Dialog newDialog = Objects2.checkNotNull(dialog, "Cannot display null dialog");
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
	public void onCancel(final DialogInterface dialog) {
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Use the assigned dialog
		Dialog dialogResult = dialog;
		// With no assigned dialog, a blank AlertDialog is built once and reused on later calls, so
		// a dialog is always returned.
		if (dialogResult == null) {
			// No dialog was assigned, so do not show one
			setShowsDialog(false);
			if (defaultDialog == null) {
				// Assign default dialog
				final AlertDialog.Builder builder = 
						new AlertDialog.Builder(Objects2.requireNonNull(getContext()));
				defaultDialog = builder.create();
			}
			dialogResult = defaultDialog;
		}
		return dialogResult;
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		super.show(manager, tag);
	}
}
