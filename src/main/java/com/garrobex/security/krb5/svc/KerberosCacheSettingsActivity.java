/*
 * Clears Kerberos credential caches when launched with the destroy-caches action. A one-time
 * runtime permission request goes through a fragment with no UI. On a grant, a background task
 * connects to the Kerberos service, resets it and closes the connection, then shows a confirmation
 * dialog whose dismissal finishes the activity. If permissions are refused, the activity finishes
 * without resetting anything.
 */
package com.garrobex.security.krb5.svc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;

import app.profile.PermissionCallback;

import app.kerberos.KerberosStringIds;

import gss.ipc.Krb5ServiceClient;

/**
 * Implements cache settings Activity.
 *
 */
public class KerberosCacheSettingsActivity
    extends Activity {

    /**
     * The dialog currently on screen, or null. onDismiss clears it, and onPostExecute checks it so
     * a second dialog is not stacked on one still showing.
     */
    private ConfirmDialog confirmDialog;

    /**
     * True once the permission request has been made for this activity instance.
     */
    private boolean permissionRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag after recreation, such as a rotation, so onResume does not request
        // permissions a second time.
        if (savedInstanceState != null) {
            permissionRequested = savedInstanceState.getBoolean("permissionRequested");
        }
        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager restores the fragment under this tag, so looking it
        // up first reuses it instead of adding a duplicate callback.
        permissionFragment =
            (CacheSettingsPermissionFragment)
               fm.findFragmentByTag("COM_BLACKBERRY_SECURITY_KRB5_SVC_CACHESETTINGSACTIVITY");

        if (permissionFragment == null) {
            permissionFragment = new CacheSettingsPermissionFragment();
            fm.beginTransaction()
                .add(permissionFragment, "COM_BLACKBERRY_SECURITY_KRB5_SVC_CACHESETTINGSACTIVITY")
                .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // With any other action, including a null one, nothing is requested and the activity stays
        // open doing nothing; equals on the resource string handles a null action.
        String action = intent.getAction();
        // Only the destroy-caches action triggers the request. It is made once, not on every
        // resume.
        if (!permissionRequested && getString(KerberosStringIds.destroy_caches_action).equals(action)) {
            permissionRequested = true;
            ConciergeManager.getInstance().requestRuntimePermissions(this, permissionFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to keep the request to once per activity instance across
        // recreation.
        outState.putBoolean("permissionRequested", permissionRequested);
    }

    private class DestroyCachesTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public DestroyCachesTask(Context context) {
            this.context = context;
        }

        /**
         * Any exception from connecting or resetting is logged and swallowed, so onPostExecute
         * still runs and the dialog appears even if the reset failed. close runs only if a client
         * was constructed.
         */
        @Override
        public Void doInBackground(Void... params) {
            Krb5ServiceClient kerberos = null;
            try {
                kerberos = new Krb5ServiceClient(context);
                kerberos.reset();
            } catch (Exception e) {
                Log.w("LDAPKerberosCacheSettings", "kdestroyAll() threw unexpected exception, continuing...",
                    e);
            } finally {
                if (kerberos != null) {
                    kerberos.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The ConfirmDialog constructor shows the dialog itself, so creating one is enough to
            // display it.
            if (confirmDialog == null || !confirmDialog.isDialogShowing()) {
                confirmDialog = new ConfirmDialog();
            }
        }
    }

    private void startCacheDestruction() {
        new DestroyCachesTask(this).execute();
    }

    private class ConfirmDialog
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

        private AlertDialog alertDialog = null;
        private boolean confirmed;

        private ConfirmDialog() {
            alertDialog = new AlertDialog.Builder(KerberosCacheSettingsActivity.this)
                .setTitle(getString(KerberosStringIds.confirm_title))
                .setMessage(getString(KerberosStringIds.confirm_message))
                .setPositiveButton(android.R.string.ok, this)
                .create();

            alertDialog.setOnDismissListener(this);
            alertDialog.show();
        }

        public boolean isDialogShowing() {
            return alertDialog != null ? alertDialog.isShowing() : false;
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            // Only the OK button sets true; a dismissal by back or an outside touch leaves it
            // false.
            confirmed = (button == DialogInterface.BUTTON_POSITIVE);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal, by OK or otherwise, clears the reference and finishes the activity.
            confirmDialog = null;
            if (confirmed) {
                confirmed = false;
            }
            finish();
        }
    }

    /**
     * Custom Fragment which is used to implement a callback for the Concierge
     * permission request.
     */
    public static class CacheSettingsPermissionFragment
        extends Fragment
        implements PermissionCallback {

        @Override
        public void onPermissionResult(ConciergePermissionCheckResult result) {
            // The cast relies on the host being this activity, which added the fragment in
            // onCreate.
            KerberosCacheSettingsActivity activity = (KerberosCacheSettingsActivity) this.getActivity();

            if (result.getAllGranted() == false) {
                Log.i("LDAPKerberosCacheSettings", "PermissionCheckListenerImpl: permissions not granted.");
                activity.finishAndRemoveTask();
                return;
            }

            // On a grant, the cache reset runs asynchronously and the confirmation follows when it
            // completes.
            activity.startCacheDestruction();
        }
    }

    /**
     * Assigned in onCreate before onResume passes it as the permission callback.
     */
    protected CacheSettingsPermissionFragment permissionFragment = null;
}
