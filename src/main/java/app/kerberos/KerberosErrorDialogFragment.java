/*
 * Shows a cancelable alert whose title and message are string resource ids stored in the fragment
 * arguments, so they survive fragment recreation and are read back in onCreateDialog.
 */
package app.kerberos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class KerberosErrorDialogFragment extends DialogFragment {

    /**
     * Create through this method; onCreateDialog reads the arguments it sets.
     */
    public static KerberosErrorDialogFragment newInstance(final int titleResId, final int messageResId) {
        final KerberosErrorDialogFragment fragment = new KerberosErrorDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("title-id", titleResId);
        args.putInt("message-id", messageResId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();

        return new AlertDialog.Builder(getActivity())
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(args.getInt("title-id"))
                .setMessage(args.getInt("message-id"))
                .setPositiveButton(KerberosStringIds.positiveButtonLabel, null)
                .setCancelable(true)
                .create();
    }
}
