/*
 * Runs a discovery request through DiscoveryClient and hands the response to the host activity,
 * with a non-cancelable progress dialog shown in between. startCheck first shows the dialog under
 * the tag "CheckProgressDialog" and then calls discover; the client is built with this fragment as
 * its callback, and onDiscoveryComplete receives the response. If no activity is attached at that
 * moment, the response is parked in pendingResult and pending is set, and onActivityCreated
 * delivers it once an activity attaches again. setRetainInstance(true) keeps this instance, with
 * its client and any parked response, across activity recreation.
 */
package discoveryui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import app.common.Logger2;

import app.device2.BuildFlags;

import app.resources2.ResourceIds;

import app.resources2.ResourceIdsB;

import mail.discovery.DiscoveryCallback;

import mail.discovery.DiscoveryClient;

import mail.discovery.DiscoveryResponse;

public class DiscoveryFragment extends Fragment implements DiscoveryCallback {
    private DiscoveryClient presenter;
    /**
     * Only a cached handle; both dialog methods look the dialog up by tag first, because after
     * recreation the manager restores its own instance and this field may be stale.
     */
    private ProgressFragment progressDialog;
    private DiscoveryResponse pendingResult;
    private boolean pending;

    public DiscoveryFragment() {
        presenter = new DiscoveryClient(this);
    }

    private void dismissProgressDialog() {
        FragmentManager fragmentmanager = getFragmentManager();
        // A null or destroyed manager means the fragment is being torn down, so the method only
        // logs and leaves the dialog alone.
        if ((fragmentmanager != null) && !fragmentmanager.isDestroyed()) {
            progressDialog = (ProgressFragment) fragmentmanager.findFragmentByTag(
                    "CheckProgressDialog");
            if (progressDialog != null) {
                // The response can arrive after the activity has saved its state, when a plain
                // dismiss would throw IllegalStateException.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
            return;
        }
        Logger2.debug(BuildFlags.TAG, "this UI component is already in a process of deletion.");
    }

    private void showProgressDialog() {
        FragmentManager fragmentmanager = getFragmentManager();
        if ((fragmentmanager != null) && !fragmentmanager.isDestroyed()) {
            progressDialog = (ProgressFragment) fragmentmanager.findFragmentByTag(
                    "CheckProgressDialog");
            // Adds a dialog only when none carries the tag, so repeated startCheck calls do not
            // stack dialogs.
            if (progressDialog == null) {
                progressDialog = ProgressFragment.newInstance();
                fragmentmanager.beginTransaction()
                        .add(progressDialog, "CheckProgressDialog")
                        .commit();
            }
            return;
        }
        Logger2.debug(BuildFlags.TAG, "this UI component is already in a process of deletion.");
    }

    public void startCheck(String s) {
        // The dialog is requested before discover is called.
        showProgressDialog();
        presenter.discover(s);
    }

    @Override
    public void onDiscoveryComplete(final DiscoveryResponse response) {
        // While detached or without an activity, keep the result; onActivityCreated delivers it
        // once an activity is attached again.
        if (isDetached() || (getActivity() == null)) {
            pending = true;
            pendingResult = response;
        } else {
            pending = false;
            pendingResult = null;
            dismissProgressDialog();
            // The host activity must implement DiscoveryCallback, or this cast throws
            // ClassCastException.
            final DiscoveryCallback callback = (DiscoveryCallback) getActivity();
            // Delivery is posted through runOnUiThread, which also covers a callback arriving on a
            // background thread.
            if (callback != null) {
                ((Activity) callback).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDiscoveryComplete(response);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Both the flag and the stored response must be set for anything to be delivered here.
        if (pending && (pendingResult != null)) {
            pending = false;
            dismissProgressDialog();
            ((DiscoveryCallback) getActivity()).onDiscoveryComplete(pendingResult);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        pending = false;
    }

    public static class ProgressFragment extends DialogFragment {
        public static ProgressFragment newInstance() {
            ProgressFragment progressfragment = new ProgressFragment();
            // With cancel disabled, back presses and outside touches cannot close it, so only
            // dismissProgressDialog removes it.
            progressfragment.setCancelable(false);
            return progressfragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            Context context = this.getActivity();
            // This ProgressBar is never shown; it only supplies the themed indeterminate drawable
            // used by the dialog's spinner.
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
            dialog.setMessage(this.getActivity().getString(ResourceIds.checkProgressMessage));
            // Button -2 is the value of DialogInterface.BUTTON_NEGATIVE; it is colored in onShow
            // because dialog buttons are only available once the dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    ((ProgressDialog)dialogInterface)
                            .getButton(-2).setTextColor(context.getResources()
                                    .getColor(ResourceIdsB.buttonTextColor));
                }
            });
            return dialog;
        }

    }
}
