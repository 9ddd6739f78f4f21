/*
 * Drives one runtime permission request from start to finish. processIntent gets a
 * PermissionRequest either from a parcel in the launching intent, which it registers with
 * PermissionManager, or by id from PermissionManager. It then copies the ungranted permissions
 * into pendingPermissions. showPermissionRequests sorts those into an override dialog, a system
 * permission request or a rationale dialog. onRequestPermissionsResult, onDialogButton and
 * onDialogCancelled each remove the permissions they settled from pendingPermissions, then either
 * call showPermissionRequests again or end the request. Every ending path calls releaseRequest
 * before finish, so PermissionManager is told the request is done; onDestroy releases any request
 * still pending.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.profile.PluralsRes;
import app.profile.StringRes;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequestActivity extends Activity implements PermissionDialog.PermissionDialogListener {
    private static final String TAG = "PermReqActivity";
    /**
     * showPermissionRequests passes the literal 0 to requestPermissions, which matches this value;
     * onRequestPermissionsResult hands results with any other code to the superclass.
     */
    private static final int REQUEST_CODE_FOR_ADMIN = 0;
    private PermissionRequest request;
    /**
     * Stays -1 until processIntent obtains an id; releaseRequest and onDestroy pass it to
     * PermissionManager.
     */
    private int requestId = -1;
    /**
     * Set to true in onRequestPermissionsResult once any permission is granted or soft-denied.
     * After that, createRationaleDialog switches to the "shown" messages and uses
     * StringRes.rationaleNegativeButton as the negative button.
     */
    private boolean rationaleShown;

    // runtime permissions pending OS permission request
    private List<RuntimePermission> pendingPermissions;

    // runtime permissions from pending dialog that are not yet reviewed by user
    // list of permissions that are ready for review but are associated to the current dialog.
    private List<RuntimePermission> dialogPermissions;

    /**
     * Builds the dialog for a single permission that needs an override. The message is the label
     * string, or the description when there is no label. The checkbox state is read back in
     * onDialogButton and inverted into the saveTrue argument of applyDialogDecision.
     */
    private PermissionDialog createProtectionOverrideDialog(final RuntimePermission permission) {
        final PermissionDialog dialog = PermissionDialog.newInstance(PermissionDialog.Type.ProtectionOverride);

        dialog.setCheckboxVisible(true);

        final String title;
        if (permission.getLabelRes() != 0) {
            title = getString(permission.getLabelRes());
        } else {
            title = permission.getDescription();
        }

        dialog.setDetailVisible(false);
        dialog.setMessage(title);
        dialog.setPositiveButtonRes(StringRes.overridePositiveButton);
        dialog.setNegativeButtonRes(StringRes.overrideNegativeButton);

        return dialog;
    }

    /**
     * Creates the basic permission request dialog
     * @param permissions List of permissions being requested
     * @return PermissionDialog
     */
    private PermissionDialog createRationaleDialog(final List<RuntimePermission> permissions)
    {
        // =======
        // Compute some informations and flags
        // =======
        final PermissionDialog dialog = PermissionDialog.newInstance(PermissionDialog.Type.Rationale);
        // The detail area is enabled if at least one permission has a label or a non-empty
        // description.
        boolean showDetail = false;

        for (RuntimePermission permission : permissions) {
            if ((permission.getLabelRes() != 0) || !TextUtils.isEmpty(permission.getDescription())) {
                showDetail = true;
                break;
            }
        }

        dialog.setDetailVisible(showDetail);

        boolean hasDangerousPermission = false;
        // Only set when exactly one permission is shown; with two or more permissions it stays
        // false, so the locked message never applies.
        boolean firstPermissionIsLocked = false;
        boolean isSinglePermission = (permissions.size() == 1);

        // Building the dialog marks every shown permission as reviewed. This means the !isReviewed
        // checks in showPermissionRequests won't choose it for a rationale again, and a later
        // denial in onRequestPermissionsResult is treated as Blocked.
        for (RuntimePermission permission : permissions) {
            // mark permission reviewed
            permission.setReviewed(true);

            if (permission.isDangerous()) {
                hasDangerousPermission = true;
            }

            if(isSinglePermission) {
                firstPermissionIsLocked = permission.isLocked();
            }
        }

        // =======
        // Build the dialog from previous informations
        // =======
        String message;
        // Stays 0 unless a branch below sets a positive button; the plain branches without
        // rationaleShown keep 0 and use OK as the negative button.
        int positiveButtonString = 0;
        int negativeButtonString = android.R.string.ok;
        // Three cases are checked in this order: rationale enabled, then force dialog, then the
        // default. For example, with rationale enabled and two normal permissions, the message is
        // the rationaleEnabledNormal plural form for a count of 2, formatted with the application
        // label.
        if (request.isRationaleEnabled()) {
            if (hasDangerousPermission) {
                // getQuantityString chooses the plural form from permissions.size(), and that form
                // is then formatted with the application's own label.
                message = String.format(getResources().getQuantityString(PluralsRes.rationaleEnabledDangerous,
                        permissions.size()), getString(getApplicationInfo().labelRes));
            } else {
                message = String.format(getResources().getQuantityString(PluralsRes.rationaleEnabledNormal,
                        permissions.size()), getString(getApplicationInfo().labelRes));
            }

            // If rationale is enabled, use the permission description as subtitle
            if (permissions.size() == 1) {
                final RuntimePermission permission = permissions.get(0);

                if (permission != null) {
                    String permissionDetail;

                    if (0 != permission.getLabelRes()) {
                        permissionDetail = getString(permission.getLabelRes());
                    } else {
                        permissionDetail = permission.getDescription();
                    }

                    if (!TextUtils.isEmpty(permissionDetail)) {
                        dialog.setDetailVisible(false);
                        dialog.setDetailText(permissionDetail);
                    }
                }
            }
        } else if (request.isForceDialog()) {
            String applicationLabel = getString(getApplicationInfo().labelRes);
            positiveButtonString = android.R.string.ok;
            // With a force dialog and a dangerous permission, the positive button becomes
            // finishButton; in that case handlePositiveRationale ends the whole request.
            if (rationaleShown) {
                negativeButtonString = StringRes.rationaleNegativeButton;
                if (hasDangerousPermission) {
                    positiveButtonString = StringRes.finishButton;
                    message = String.format(
                            getResources().getQuantityString(PluralsRes.forceRationaleShownDangerous, permissions.size()),
                            applicationLabel);
                } else {
                    message = String.format(
                            getResources().getQuantityString(PluralsRes.forceRationaleShownNormal, permissions.size()),
                            applicationLabel);
                }
            } else {
                // Before any rationale has been shown, the force-dialog messages get no positive
                // button resource.
                positiveButtonString = 0;
                if (hasDangerousPermission) {
                    message = String.format(getString(StringRes.forceDangerousMessage),
                                applicationLabel);
                } else {
                    message = String.format(getString(StringRes.forceNormalMessage),
                                applicationLabel);
                }
            }
        } else {
            // Order of precedence without rationale or force: rationaleShown, then a single locked
            // permission, then dangerous, then normal.
            if (rationaleShown) {
                negativeButtonString = StringRes.rationaleNegativeButton;
                if (hasDangerousPermission) {
                    message = getResources().getQuantityString(PluralsRes.rationaleShownDangerous, permissions.size());
                } else {
                    message = getResources().getQuantityString(PluralsRes.rationaleShownNormal, permissions.size());
                }
                positiveButtonString = android.R.string.ok;
            } else if (firstPermissionIsLocked) {
                message = getString(StringRes.lockedMessage);
            } else if (hasDangerousPermission) {
                message = getString(StringRes.dangerousMessage);
            } else {
                message = getString(StringRes.normalMessage);
            }
        }

        dialog.setMessage(message);
        dialog.setPositiveButtonRes(positiveButtonString);
        dialog.setNegativeButtonRes(negativeButtonString);
        return dialog;
    }

    /**
     * A fixed dialog with the application label in the message. In onDialogButton its positive
     * button leads to finishRequest and its negative button leads to openAppSettings.
     */
    private PermissionDialog createSkullAndCrossbonesDialog()
    {
        final PermissionDialog dialog = PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);
        final int positiveButtonString;
        final int negativeButtonString;

        String applicationLabel = getString(getApplicationInfo().labelRes);
        String message;

        dialog.setDetailVisible(false);
        message = String.format(getString(StringRes.blockedMessage), applicationLabel);
        positiveButtonString = StringRes.finishButton;
        negativeButtonString = StringRes.settingsButton;

        dialog.setMessage(message);
        dialog.setPositiveButtonRes(positiveButtonString);
        dialog.setNegativeButtonRes(negativeButtonString);

        return dialog;
    }

    /**
     * Acts only on the first pending permission that needs an override. On grant, it saves the
     * state, marks the permission Granted and removes it. The break stops the for-each right after
     * the remove, so the loop never advances over the modified list. saveTrue is true when the
     * dialog checkbox was left unchecked.
     */
    private void applyDialogDecision(final boolean granted, final boolean saveTrue) {
        for (final RuntimePermission permission : pendingPermissions) {
            if (permission.isOverrideRequired()) {
                if (granted) {
                    PermissionManager.saveGrantState(this, permission.getPermissionName(), true, saveTrue);
                    permission.setState(RuntimePermission.PermissionState.Granted);
                    // remove granted permission from pendingPermissions
                    pendingPermissions.remove(permission);
                } else {
                    PermissionManager.saveGrantState(this, permission.getPermissionName(), false, saveTrue);
                }
                break;
            }
        }

        // Example: an override is granted while two permissions are pending, which leaves one, so
        // processing continues. A refusal ends the whole request even if other permissions are
        // still pending.
        if (granted && 0 != pendingPermissions.size()) {
            showPermissionRequests(pendingPermissions);
        } else {
            releaseRequest();
            finish();
        }
    }

    /**
     * With a force dialog and any dangerous permission in the shown list, the request ends here.
     * Otherwise the shown permissions are only dropped from pendingPermissions; this method does
     * not show the next step itself.
     */
    private void handlePositiveRationale(final List<RuntimePermission> permissions) {
        Log.d(TAG, "Positive button pressed");
        if (request.isForceDialog()) {
            boolean hasDangerousPermissions = false;

            for (RuntimePermission permission : permissions) {
                if (permission.isDangerous()) {
                    hasDangerousPermissions = true;
                    break;
                }
            }

            if (hasDangerousPermissions) {
                releaseRequest();
                finish();
            } else {
                for (RuntimePermission permission : permissions) {
                    // drop processed permission from pendingPermissions
                    pendingPermissions.remove(permission);
                }
            }
        } else {
            for(RuntimePermission p : permissions){
                // drop processed permission from pendingPermissions
                pendingPermissions.remove(p);
            }
        }
    }

    /**
     * Releases the request before leaving. The Uri takes the "package:" scheme form that
     * PermissionHelper.openAppSettings receives.
     */
    private void openAppSettings()
    {
        releaseRequest();
        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
        PermissionHelper.openAppSettings(uri, this);
        finish();
    }

    private void finishRequest()
    {
        releaseRequest();
        finish();
    }

    /**
     * Records the list in dialogPermissions, which handlePositiveRationale later receives on a
     * positive click. Any dialog already tagged "permission_dialog" is removed in the same
     * transaction, which is added to the back stack. An unknown type returns before show, so the
     * transaction is never committed. ProtectionOverride uses only the first permission of the
     * list.
     */
    private void showPermissionDialog(final PermissionDialog.Type type, List<RuntimePermission> unreviewdPermissions) {
        Log.i(TAG, "showPermissionDialog: " + type + " " + unreviewdPermissions);

        dialogPermissions = unreviewdPermissions;

        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        final Fragment currentFragment = fragmentManager.findFragmentByTag("permission_dialog");

        // Remove current dialog fragment
        if (currentFragment != null) {
            ft.remove(currentFragment);
        }

        ft.addToBackStack(null);

        PermissionDialog dialog;

        switch (type) {
            case Rationale:
                dialog = createRationaleDialog(unreviewdPermissions);
                break;

            case SkullAndCrossbones:
                dialog = createSkullAndCrossbonesDialog();
                break;

            case ProtectionOverride:
                dialog = createProtectionOverrideDialog(dialogPermissions.get(0));
                break;

            default:
                return;
        }

        dialog.show(ft, "permission_dialog");
    }

    /**
     * Walks every permission of the request, not just the pending ones. It skips granted
     * permissions and those with neither a label nor a description, and keeps contents and links
     * in matching index order for LearnMoreActivity.createIntent.
     */
    private void startLearnMoreActivity() {
        Log.i(TAG, "startLearnMoreActivity");

        ArrayList<String> contents = new ArrayList<>();
        ArrayList<LearnMoreActivity.LearnMoreInfo> links = new ArrayList<>(contents.size());

        for (RuntimePermission permission : request.getPermissions()) {
            if (permission.isGranted()) {
                continue;
            }
            String content;

            if (0 != permission.getLabelRes()) {
                content = getString(permission.getLabelRes());
            } else if (permission.getDescription() != null && !permission.getDescription().isEmpty()) {
                content = permission.getDescription();
            } else {
                continue;
            }
            contents.add(content);
            links.add(permission.getLearnMoreInfo());
        }

        startActivity(LearnMoreActivity.createIntent(this, contents, links), null);
    }

    /**
     * dialogPermissions is cleared before the next pass, so a stale list can't reach
     * handlePositiveRationale.
     */
    @Override
    public void onDialogCancelled(final DialogInterface dialog) {
        Log.d(TAG, "onCancel() happened from the Dialog");

        // Dialog canceled, if multiple dialogs are pending, show the next one
        if (pendingPermissions.size() > 0) {
            // clear dialogs list before building new
            dialogPermissions = null;

            dialog.dismiss();

            showPermissionRequests(pendingPermissions);
        } else {
            Log.d(TAG, "finish() the activity");

            dialog.dismiss();
            releaseRequest();
            finish();
        }
    }

    @Override
    public void onLearnMoreRequested() {
        startLearnMoreActivity();
    }

    /**
     * A positive click on ProtectionOverride returns before dialog.cancel(), because
     * applyDialogDecision has already shown the next dialog or finished. A negative click on a
     * Rationale dialog does nothing beyond the final cancel.
     */
    @Override
    public void onDialogButton(final DialogInterface dialog, final int buttonType, final PermissionDialog permissionDialog) {
        final PermissionDialog.Type type = permissionDialog.getType();

        switch (buttonType) {
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d(TAG, "negative button pressed");
                if (type == PermissionDialog.Type.SkullAndCrossbones) {
                    openAppSettings();
                } else if (type == PermissionDialog.Type.ProtectionOverride){
                    // A checked checkbox gives saveTrue as false.
                    applyDialogDecision(false, !permissionDialog.isChecked());
                }
                break;

            case DialogInterface.BUTTON_POSITIVE:
                Log.d(TAG, "positive button pressed");
                if (type == PermissionDialog.Type.Rationale) {
                    handlePositiveRationale(dialogPermissions);
                } else if (type == PermissionDialog.Type.SkullAndCrossbones) {
                    finishRequest();
                } else if (type == PermissionDialog.Type.ProtectionOverride){
                    applyDialogDecision(true, !permissionDialog.isChecked());
                    return;
                }
                break;

            default:
                Log.d(TAG, "unknown button pressed");
        }
        Log.d(TAG, "dialog.cancel()");
        dialog.cancel();
    }

    /**
     * Sorts each permission into one of three lists. Because && binds tighter than ||, a rationale
     * is chosen when either of two things holds: the system asks for a rationale, the permission
     * is unreviewed and it has a label or description; or the permission is unreviewed and
     * rationale is enabled. Override-required permissions go to the force-grant list whatever
     * their rationale result. Blocked permissions without a rationale are left out of this pass.
     * If all three lists end up empty, the method returns without showing anything or finishing.
     */
    protected void showPermissionRequests(final List<RuntimePermission> requestedPermissions) {
        List<RuntimePermission> permissionsToRequest = new ArrayList<>();
        List<RuntimePermission> permissionsShowRationale = new ArrayList<>();
        List<RuntimePermission> permissionsForceGrant = new ArrayList<>();

        for (final RuntimePermission rp : requestedPermissions) {
            boolean showRationale = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, rp.getPermissionName()) && !rp.isReviewed() &&
                ((rp.getLabelRes() != 0) || !TextUtils.isEmpty(rp.getDescription())) ||
                !rp.isReviewed() && request.isRationaleEnabled()) {
                showRationale = true;
            }

            if (rp.isOverrideRequired()) {
                permissionsForceGrant.add(rp);
                continue;
            }

            if (showRationale) {
                // these permissions need to be shown with a Rationale dialog
                Log.i(TAG, "showRationale true for: " + rp);
                permissionsShowRationale.add(rp);
            } else if (rp.getState() != RuntimePermission.PermissionState.Blocked) {
                // request the system permission for permissions not blocked
                permissionsToRequest.add(rp);
            }
        }

        // Priority runs override dialog first, then the system request, then the rationale dialog.
        if (0 != permissionsForceGrant.size()) {
            // Ask user to approve the override
            showPermissionDialog(PermissionDialog.Type.ProtectionOverride, permissionsForceGrant);
        } else if (0 != permissionsToRequest.size()){
            // Example: A needs a plain request and B needs a rationale, giving requestPermissions
            // with [A, B] and code 0; B gets no dialog on this pass.
            if(permissionsShowRationale.size() > 0) {
                // add rationale ones to end of list
                permissionsToRequest.addAll(permissionsShowRationale);
            }

            // request needed OS permissions
            ActivityCompat.requestPermissions(this, PermissionHelper.toPermissionNames(permissionsToRequest), 0);
        }
        else if(permissionsShowRationale.size() > 0){
            // there are NO permission left to grant, check rationale list
            showPermissionDialog(PermissionDialog.Type.Rationale, permissionsShowRationale);
        }
    }

    /**
     * There are two ways in. A parceled request with a pending intent is rebuilt through the
     * builder so it carries this activity as context, and is then registered to get an id.
     * Otherwise an id extra is looked up in PermissionManager, and -1 or an unknown id ends the
     * activity.
     */
    void processIntent()
    {
        Log.i(TAG, "handleOnCreate() is called.");

        Intent intent = getIntent();

        if (intent.getParcelableExtra("permissionRequest") != null) {
            request = intent.getParcelableExtra("permissionRequest");

            if ((request == null) || request.getPendingIntent() == null) {
                Log.e(TAG, "Expect valid permission request and pending intent");
                finish();
                return;
            }

            // The context isn't part of the parcel, so attach this activity to the request
            request = new PermissionRequest.PermissionRequestBuilder(request).setContext(this).build();
            requestId = PermissionManager.registerRequest(request);
        } else {
            requestId = intent.getIntExtra("permissionRequestId", -1);

            if (requestId == -1) {
                Log.e(TAG, "started PermissionRequestActivity with no request ID");
                finish();
                return;
            }

            request = PermissionManager.getPendingRequest(requestId);

            if (request == null) {
                Log.e(TAG, "no request found for request ID");
                finish();
                return;
            }
        }

        // mark ungranted permissions as pending
        pendingPermissions = new ArrayList<>();

        // Permissions in state Unknown, Denied or Blocked all count as ungranted here and become
        // pending.
        for (RuntimePermission permission : request.getPermissions()) {
            if (!permission.isGranted()) {
                pendingPermissions.add(permission);
            }
        }

        showPermissionRequests(pendingPermissions);
    }

    /**
     * Every ending path calls this before finish; onDestroy relies on PermissionManager no longer
     * listing the id as pending once this has run.
     */
    void releaseRequest()
    {
        PermissionManager.dispatchPendingRequest(requestId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() is called.");
        processIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When processIntent stopped early, request is null and the lookup is skipped. Otherwise a
        // request still pending at destruction is released without a result.
        if ((request == null ? null : PermissionManager.getPendingRequest(requestId)) != null) {
            Log.e(TAG, "PermissionManager should have been notified request was complete before onDestroy()");

            // no result callback, but request should be cleared
            releaseRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_FOR_ADMIN) {
            // invoke original method for other request code
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        Log.i(TAG, "Received response for permission request: " + requestCode);

        // An empty permissions array, which Android delivers when the request was interrupted,
        // ends the request.
        if (0 == permissions.length) {
            releaseRequest();
            finish();
            return;
        }

        boolean hasHardDeny = false;
        List<RuntimePermission> deniedPermissions = new ArrayList<>();

        // When everything was granted, each returned name is marked Granted in the request's full
        // list and the request ends right away.
        if (PermissionHelper.allGranted(grantResults)) {
            List<RuntimePermission> requestedPermissions = request.getPermissions();

            if (requestedPermissions == null) {
                // permission request has a null permissions list
                Log.w(TAG, "Permission request has a null permissions list");
            } else {
                for (String permissionName : permissions) {
                    RuntimePermission rpermission = PermissionHelper.findPermission(requestedPermissions, permissionName);
                    rpermission.setState(RuntimePermission.PermissionState.Granted);
                }
            }

            releaseRequest();
            finish();
            return;
        }

        // index walks grantResults in step with permissions. It is incremented for every name,
        // including names that weren't found, so the positions stay aligned.
        int index = 0;

        for (String permissionName : permissions) {
            final RuntimePermission ungrantedPermission = PermissionHelper.findPermission(pendingPermissions, permissionName);

            if (ungrantedPermission == null) {
                Log.w(TAG, "Ungranted permission not found for name: " + permissionName);
            } else if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                // permission has been granted
                ungrantedPermission.setState(RuntimePermission.PermissionState.Granted);

                // remove non denied permission from pendingPermissions
                pendingPermissions.remove(ungrantedPermission);
                // A grant also counts as a rationale having been shown, for the wording of later
                // dialogs.
                rationaleShown = true;
            } else {
                // permission has been denied
                if (ungrantedPermission.isDangerous()) {
                    // Only dangerous denials are collected; they feed the SkullAndCrossbones
                    // dialog.
                    deniedPermissions.add(ungrantedPermission);
                }

                // blocked unless the system lets us ask again for an unreviewed permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, ungrantedPermission.getPermissionName()) || ungrantedPermission.isReviewed()) {
                    // permission has been blocked
                    ungrantedPermission.setState(RuntimePermission.PermissionState.Blocked);

                    // remove non asked again permission from pendingPermissions
                    pendingPermissions.remove(ungrantedPermission);

                    // A hard deny requires a dangerous permission and a force-dialog request;
                    // other blocked permissions are simply dropped.
                    if (ungrantedPermission.isDangerous() && request.isForceDialog()) {
                        hasHardDeny = true;
                    }
                } else {
                    // permission has been soft denied
                    ungrantedPermission.setState(RuntimePermission.PermissionState.Denied);

                    // With neither a label nor a description, and rationale disabled, the next
                    // showPermissionRequests pass would send a Denied permission straight back to
                    // the system request. Removing it here stops that.
                    if (ungrantedPermission.getLabelRes() == 0 &&
                            TextUtils.isEmpty(ungrantedPermission.getDescription())) {
                        pendingPermissions.remove(ungrantedPermission);
                    }

                    // Example: an unreviewed permission with a label is denied while the system
                    // still allows asking. It becomes Denied and stays pending, so the next pass
                    // shows its rationale dialog.
                    rationaleShown = true;
                }
            }

            ++index;
        }

        // A hard deny shows the blocked dialog even when other permissions are still pending.
        // Dangerous denials reach that dialog again only once nothing is pending.
        if (hasHardDeny && request.isEnabled()) {
            // permissions unconditionally blocked
            showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, deniedPermissions);
        } else if (pendingPermissions.size() > 0) {
            // still have permissions to request
            showPermissionRequests(pendingPermissions);
        } else if (!deniedPermissions.isEmpty() && request.isForceDialog() && request.isEnabled()) {
            // permissions denied
            showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, deniedPermissions);
        } else {
            releaseRequest();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ProfileManager.isCrossProfileEnabled(this);
    }
}
