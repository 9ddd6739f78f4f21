/*
 * Shows an alert dialog with an alert icon, a title, a message and a single OK button. newInstance
 * stores the title and message in the arguments bundle under the two key constants, and
 * onCreateDialog reads them back, so the text is still there when the framework recreates the
 * fragment. The built dialog goes through AccountSetupUtils.setDialogButtonColors with a button
 * color resource before it is returned.
 */
package email.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.account.setup.AccountSetupUtils;

import app.resources2.ResourceIds;

import app.resources2.ResourceIdsB;

public class AccountSetupDialogFragment extends DialogFragment {
    /**
     * Create instances through this method: with no arguments bundle, onCreateDialog fails with a
     * NullPointerException on getArguments().
     */
    public static AccountSetupDialogFragment newInstance( String title, String message) {
        AccountSetupDialogFragment accountsetupdialogfragment = new AccountSetupDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PREF_TITLE_KEY, title);
        bundle.putString(PREF_MESSAGE_KEY, message);
        accountsetupdialogfragment.setArguments(bundle);
        return accountsetupdialogfragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedinstancestate) {
        Activity activity = getActivity();
        String title = getArguments().getString(PREF_TITLE_KEY);
        String message = getArguments().getString(PREF_MESSAGE_KEY);
        return AccountSetupUtils.setDialogButtonColors(
                (new AlertDialog.Builder(activity)).setIconAttribute(
                        android.R.attr.alertDialogIcon).setTitle(title).setMessage(message)
                        .setPositiveButton(
                                ResourceIds.okLabel,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK only dismisses the dialog; nothing is reported back
                                        // to the activity.
                                        dismiss();
                                    }
                                }).create(), getResources(), ResourceIdsB.buttonTextColor);
    }

    /**
     * The keys are prefixed with the class name, which keeps them distinct from other entries in
     * the arguments bundle.
     */
    private static final String PREF_MESSAGE_KEY = "AccountSetupDialogFragment.Message";
    private static final String PREF_TITLE_KEY = "AccountSetupDialogFragment.Title";
}
