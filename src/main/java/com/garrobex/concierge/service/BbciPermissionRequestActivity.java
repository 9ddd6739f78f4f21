/*
 * Asks the user for the permission set defined in ConciergeContract and reports the answer to the
 * concierge content provider. onStart labels the screen and button by whether every requested
 * permission is granted. The button handler builds RuntimePermission entries from three
 * index-aligned arrays and hands them to PermissionManager, with a retained PermissionFragment as
 * callback. The fragment forwards each outcome to finishWithResult. That method calls the
 * provider, may start BbciDozeWhitelistRequestActivity, and finishes the task either now or after
 * that screen returns. If the activity finishes while inFlight is still true, onDestroy sends a
 * cancelled call instead.
 */
package com.garrobex.concierge.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import app.device2.DeviceIds;
import app.permissions.PermissionCallback;
import app.resources.ids.LayoutResourceIds;
import resources.MenuResourceIds;
import app.resources.ids.StringRes;
import app.resources.ids.ViewResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BbciPermissionRequestActivity extends Activity {
    /**
     * True while a response is still owed to the provider. It starts true so that closing the
     * screen before any answer reports cancellation in onDestroy; finishWithResult clears it.
     */
    private boolean inFlight = true;
    /**
     * Retained fragment that receives PermissionManager callbacks, found again by tag after the
     * activity is recreated.
     */
    private PermissionFragment fragment = null;
    /**
     * Tells finishWithResult whether a doze screen was started, in which case finishing waits for
     * onActivityResult.
     */
    private boolean launchedDozeRequest = false;
    /**
     * Decided in onCreate; when true, each of the three permission arrays can gain a notifications
     * entry at its end.
     */
    private boolean notificationsNeeded = false;

    private void requestPermissions(final List<RuntimePermission> permissionsList, final PermissionCallback callback) {
        final PermissionRequest.PermissionRequestBuilder builder = new PermissionRequest.PermissionRequestBuilder(this, permissionsList, callback);
        builder.setEnabled(false);
        builder.setForceDialog(true);
        builder.setSettingsOption(false);
        Log.d(getLogTag(), "calling PermissionManager with request length " + getPermissionNames().length);
        // Any exception from the request is only logged; no result is sent from here and inFlight
        // keeps its value.
        try {
            PermissionManager.requestPermissions(builder.build());
        } catch (Exception ex) {
            Log.e(getLogTag(), "failed on PermissionManager.requestPermissions(..)", ex);
        }
    }

    private void launchDozeWhitelistActivity() {
        // Set before starting so that finishWithResult, which checks this flag right after calling
        // here, skips finishing.
        launchedDozeRequest = true;
        Intent intent = new Intent();
        intent.setClass(this, BbciDozeWhitelistRequestActivity.class);
        // This action differs from WHITELIST_DOZE, so the doze activity shows its layout and waits
        // for its toggle button rather than opening settings at once.
        intent.setAction("com.garrobex.infrastructure.ACTION_SHOW_DOZE_WHITELIST_REQUEST");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The result for request code 0 arrives in onActivityResult, which removes this task.
        startActivityForResult(intent, 0);
    }

    protected LearnMoreActivity.LearnMoreInfo[] getLearnMoreItems() {
        // The same condition guards getPermissionResIds and getPermissionNames, so the three
        // arrays keep equal length and index alignment; onOkGotItButtonPressed relies on index i
        // naming the same permission in each.
        if (!notificationsNeeded || !PermissionManager.isPermissionRequested(this, Manifest.permission.POST_NOTIFICATIONS)) {
            return ConciergeContract.permissionCategories;
        }

        LearnMoreActivity.LearnMoreInfo[] copyInConcierge = ConciergeContract.permissionCategories;
        int len = copyInConcierge.length;
        // Arrays.copyOf returns a new, longer array, so the shared ConciergeContract array is left
        // unchanged; for example, 3 entries become 4, with the notifications item at index 3.
        copyInConcierge = Arrays.copyOf(copyInConcierge, len + 1);
        copyInConcierge[len] = LearnMoreActivity.LearnMoreInfo.NOTIFICATIONS;
        return copyInConcierge;
    }

    protected int getSummaryStringRes() {
        return StringRes.summaryResId;
    }

    protected int[] getPermissionResIds() {
        if (!notificationsNeeded || !PermissionManager.isPermissionRequested(this, Manifest.permission.POST_NOTIFICATIONS)) {
            return ConciergeContract.permissionTitleIds;
        }

        int[] copyInConcierge = ConciergeContract.permissionTitleIds;
        int len = copyInConcierge.length;
        copyInConcierge = Arrays.copyOf(copyInConcierge, len + 1);
        copyInConcierge[len] = StringRes.notificationsResId;
        return copyInConcierge;
    }

    /**
     * The lint suppression covers POST_NOTIFICATIONS, a constant from API 33, which is appended
     * only when notificationsNeeded holds.
     */
    @SuppressLint("InlinedApi")
    protected String[] getPermissionNames() {
        if (!notificationsNeeded || !PermissionManager.isPermissionRequested(this, Manifest.permission.POST_NOTIFICATIONS)) {
            return ConciergeContract.permissionNames;
        }

        String[] copyInConcierge = ConciergeContract.permissionNames;
        int len = copyInConcierge.length;
        copyInConcierge = Arrays.copyOf(copyInConcierge, len + 1);
        copyInConcierge[len] = Manifest.permission.POST_NOTIFICATIONS;
        return copyInConcierge;
    }

    /**
     * Log tag, response action and doze flag are protected hooks a subclass can override;
     * finishWithResult reads the last two.
     */
    protected String getLogTag() {
        return "BbciPermissionReqAct";
    }

    protected String getResponseAction() {
        return "com.garrobex.concierge.ON_PERMISSION_RESPONSE";
    }

    protected boolean isDozeWhitelistEnabled() {
        return true;
    }

    void finishWithResult(final boolean granted) {
        // Sends the outcome as the string "true" or "false" in the arg parameter of
        // ContentResolver.call, under the action from getResponseAction.
        getContentResolver().call(
                Uri.parse("content://com.garrobex.concierge.service"),
                getResponseAction(),
                Boolean.toString(granted),
                null);
        // Cleared before any finish so onDestroy does not also send the cancelled call.
        inFlight = false;
        // Reset here because launchDozeWhitelistActivity may set it again just below.
        launchedDozeRequest = false;
        if (granted && isDozeWhitelistEnabled()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Checks this app's own package; the doze screen starts only when a grant was reported
            // and no exemption exists yet.
            boolean whitelisted = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            if (!whitelisted) {
                launchDozeWhitelistActivity();
            }
        }
        // With no doze screen pending, the task is removed now; otherwise onActivityResult removes
        // it when that screen returns.
        if (!launchedDozeRequest) {
            finishAndRemoveTask();
        }
    }

    /**
     * Receive the result from a previous call to startActivityForResult(Intent,
     * int).
     *
     * @param requestCode
     *            The integer request code originally supplied to
     *            startActivityForResult(), allowing you to identify who this
     *            result came from.
     * @param resultCode
     *            The integer result code returned by the child activity through
     *            its setResult().
     * @param data
     *            An Intent, which can return result data to the caller (various
     *            data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning a result ends this task; on the doze path, finishWithResult has
        // already cleared inFlight.
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final List<RuntimePermission> permissionsList;
        super.onCreate(savedInstanceState);
        setContentView(LayoutResourceIds.secondLayoutResId);

        // Both the device and the target SDK must be 33 or higher before the notifications
        // permission is added to the arrays.
        notificationsNeeded = (Build.VERSION.SDK_INT >= 33) && (DeviceIds.getTargetSdkVersion(this) >= 33);

        FragmentManager fm = getFragmentManager();
        // Looks up the retained fragment by tag first, so after recreation the existing instance
        // is reused rather than a duplicate being added.
        this.fragment = (PermissionFragment) fm.findFragmentByTag("CONCIERGE_BBCI_PERMISSION_REQUEST_ACTIVITY_FRAGMENT");
        if (this.fragment == null) {
            this.fragment = new PermissionFragment();
            fm.beginTransaction().add(this.fragment, "CONCIERGE_BBCI_PERMISSION_REQUEST_ACTIVITY_FRAGMENT").commit();
        }

        // Without Google services, only the INTERNET permission is requested, immediately and with
        // the override flag set. Its rationale is built from the format string and this app's
        // label. Both grant and denial report false, and cancel does nothing.
        if (!DeviceIds.hasGoogleServices()) {
            permissionsList = new ArrayList<>(1);
            permissionsList.add(new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.INTERNET)
                    .setDangerous(true)
                    .setDescription(String.format(getString(StringRes.rationaleFormatResId),
                            getString(getApplicationInfo().labelRes)))
                    .setOverrideRequired(true).build());

            requestPermissions(permissionsList, new PermissionCallback() {
                @Override
                public void onRequestCancelled(PermissionRequest permissionRequest) {
                }

                @Override
                public void onPermissionsGranted(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
                    finishWithResult(false);
                }

                @Override
                public void onPermissionsDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
                    finishWithResult(false);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuResourceIds.menuResId, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a real finish with no response sent reports cancellation; a destroy for a
        // configuration change, or a finish after finishWithResult, sends nothing.
        if (isFinishing() && this.inFlight) {
            getContentResolver().call(
                    Uri.parse("content://com.garrobex.concierge.service"),
                    "com.garrobex.concierge.ON_PERMISSION_CANCELLED",
                    null,
                    null);
        }
    }

    public void onLearnMorePressed(final View v) {
        int[] titleIds;
        String title;
        final ArrayList<String> learnMoreTitles;
        final Resources res = getResources();
        learnMoreTitles = new ArrayList<>();
        // Titles come from getPermissionResIds, so they match getLearnMoreItems by index when both
        // lists go to LearnMoreActivity.
        titleIds = getPermissionResIds();
        for (int titleId : titleIds) {
            title = res.getString(titleId);
            learnMoreTitles.add(title);
        }

        LearnMoreActivity.LearnMoreInfo[] learnMoreItems = getLearnMoreItems();
        ArrayList<LearnMoreActivity.LearnMoreInfo> learnMoreItemsList = new ArrayList<>(Arrays.asList(learnMoreItems));
        this.startActivity(LearnMoreActivity.createIntent(BbciPermissionRequestActivity.this, learnMoreTitles, learnMoreItemsList));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // The new intent is only logged and never applied; the running request continues
        // unchanged.
        Log.d(getLogTag(), "Error we should never get an in-progress request if all requests are filled via ConciergeContentProvider");
    }

    public void onOkGotItButtonPressed(final View v) {
        final Button btn = (Button) findViewById(ViewResourceIds.thirdViewResId);
        Log.d(getLogTag(), "GOT IT TAPPED, mIsInFlight is " + this.inFlight);
        // Marks a request as pending again, so leaving before an answer reports cancellation.
        this.inFlight = true;
        final String[] permissionNames = getPermissionNames();

        final List<RuntimePermission> permissionsList = new ArrayList<>(permissionNames.length);
        for (int i = 0; i < permissionNames.length; i++) {
            // Only names for which isPermissionRequested is true are added. The label and
            // learn-more item are still taken at the same index i, which only works while the
            // three arrays stay aligned.
            if (PermissionManager.isPermissionRequested(this, permissionNames[i])) {
                permissionsList.add(new RuntimePermission.RuntimePermissionBuilder(
                        permissionNames[i]).setDangerous(true)
                        .setLabelRes(getPermissionResIds()[i])
                        .setLearnMoreInfo(getLearnMoreItems()[i]).build());
            }
        }
        // The retained fragment is the callback, so results reach whichever activity instance it
        // is attached to at the time.
        requestPermissions(permissionsList, this.fragment);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stays true when no permission is missing, including an empty name array, which shows the
        // all-granted text.
        boolean allPermissionsAreGranted = true;

        final Button btn = (Button) findViewById(ViewResourceIds.thirdViewResId);
        btn.setVisibility(View.VISIBLE);
        final TextView txtView = (TextView) findViewById(ViewResourceIds.firstViewResId);

        for (String permName : getPermissionNames()) {
            // A permission counts as missing only when it is requested and not granted; the first
            // such permission ends the loop.
            if (PermissionManager.isPermissionRequested(getApplicationContext(), permName)
                    && !PermissionManager.isSystemPermissionGranted(getApplicationContext(), permName)) {
                allPermissionsAreGranted = false;
                break;
            }
        }

        if (allPermissionsAreGranted) {
            txtView.setText(StringRes.allGrantedResId);
            btn.setText(StringRes.doneResId);
            btn.setContentDescription(getString(StringRes.doneDescResId));
        } else {
            txtView.setText(getSummaryStringRes());
            btn.setText(StringRes.continueResId);
            btn.setContentDescription(getString(StringRes.continueDescResId));
        }
    }

    /**
     * setRetainInstance keeps this fragment across configuration changes, so it outlives each
     * activity instance. It forwards PermissionManager callbacks to the activity it is attached to
     * at the time.
     */
    public static class PermissionFragment extends Fragment implements PermissionCallback {
        private void reportResult(boolean granted) {
            try {
                // getActivity() is null while the fragment is detached, so a result arriving then
                // is dropped; cast and other runtime failures are logged, not rethrown.
                BbciPermissionRequestActivity activity = (BbciPermissionRequestActivity) getActivity();
                if (activity != null) {
                    activity.finishWithResult(granted);
                }
            } catch (final NullPointerException e) {
                Log.d(getTag(), "NullPointerException", e);
            } catch (final RuntimeException e) {
                Log.d(getTag(), "RuntimeException", e);
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onPermissionsGranted(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
            reportResult(false);
        }

        @Override
        public void onRequestCancelled(PermissionRequest permissionRequest) {
            Log.d("BbciPermissionReqAct", "responding that permissions were granted");
            reportResult(true);
        }

        @Override
        public void onPermissionsDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
            reportResult(false);
        }
    }
}
