package com.garrobex.hybridagent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import com.garrobex.hybridagentclient.HybridOnActivityResultCallback;

import java.util.List;

import renmelor.AgentUtils;

/**
 * This class is an intermediary activity proxy. It allows the Client to run on another profile and still obtain
 * Intent results by starting this activity which in turn starts the Client's requested activity (on this profile)
 * for a result.
 */
public final class HybridActivityProxy extends Activity {
    private int clientUid = 0;
    private int clientPid = 0;
    private HybridOnActivityResultCallback callback = null;

    /**
     * When sub-activity has a result, obtain the result and pass it to the Client's implemented
     * {@link HybridOnActivityResultCallback}.
     *
     * @param requestCode The request code which was sent as parameter to startActivityForResult
     * @param resultCode The result code returned by the Activity
     * @param data The result Intent from the activity
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (callback != null) {
            try {
                callback.onActivityResult(requestCode, resultCode, data);
            } catch (final RemoteException e) {
                AgentUtils.logInfo("HybridAgent_Server",
                            "Client (uid=" + clientUid + ", pid=" + clientPid
                            + ") died before sending back the activity results.");
                e.printStackTrace();
            }
        }

        finish(); // remove this activity. No sense keeping it around after it's done its job.
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if( am != null ){
            final List <ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null && !tasks.isEmpty()) {
                tasks.get(0).finishAndRemoveTask();
            }
        }

    }

    /**
     * The activity's onCreate method must be called with a parameter Bundle
     * which includes an embedded Intent representing the details of the Client's
     * target activity, and this Bundle must include a callback reference that
     * receives the onActivityResult on the client's side.
     *
     * @param savedInstanceState contains state to restore this class from
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();

        if (extras == null) {
            AgentUtils.logInfo("HybridAgent_Server",
                    "startActivityForResult has no extended data in intent.");
            finish();
            return;
        }

        final Bundle startActivityForResultBundle =
                extras
                        .getBundle("com.garrobex.HybridAgent.startRemoteActivityForResult");
        if (startActivityForResultBundle != null) {
            final Intent originalIntent =
                    startActivityForResultBundle
                            .getParcelable("com.garrobex.HybridAgent.startRemoteActivityForResult.intent");

            // Check to see if the callback binder extra is inside the intent. If not,
            // this call came from an unauthorized app.
            if (originalIntent != null && originalIntent
                    .hasExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder")) {
                // Retrieve the binder from within the Bundle sent from the Client and
                // re-creating it.
                callback = HybridOnActivityResultCallback.HybridCallbackStub.asInterface(
                        originalIntent.
                        getBundleExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder").
                        getBinder("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder"));

                try {
                    clientPid = callback.getCallbackId();
                    clientUid = callback.getVersion();
                } catch (final RemoteException e) {
                    AgentUtils.logInfo("HybridAgent_Server",
                            "A client who requested startActivityForResult is dead.");
                    e.printStackTrace();
                    finish();
                    return;
                }
                originalIntent.removeExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder");

                final int rCodeStartActivityForResult = originalIntent.
                        getIntExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode", 0);
                // Remove the extra info which was used to start Activity for results
                originalIntent.removeExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode");

                final Bundle activityOptions = originalIntent.
                        getBundleExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options");
                // Remove the extra info which was used to start Activity for results
                originalIntent.removeExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options");

                if (targetsNonExportedOwnActivity(originalIntent)) {
                    AgentUtils.logInfo("HybridAgent_Server",
                            "Couldn't resolve the activity: " + originalIntent.getAction());
                    finish();
                    return;
                }

                try {
                    startActivityForResult(originalIntent, rCodeStartActivityForResult,
                            activityOptions);
                } catch (final ActivityNotFoundException e) {
                    AgentUtils.logInfo("HybridAgent_Server",
                            "Couldn't resolve the activity: " + originalIntent.getAction());
                    finish();
                }
            } else {
                AgentUtils.logInfo("HybridAgent_Server",
                        "Invalid use of Hybrid Agent: Only Hybrid Agents are allowed to perform this action.");
                finish();
            }
        } else {
            AgentUtils.logInfo("HybridAgent_Server",
                    "Invalid use of Hybrid Agent: Only Hybrid Agents are allowed to perform this action.");
            finish();
        }
    }

    private boolean targetsNonExportedOwnActivity(final Intent target) {
        final ResolveInfo info = getPackageManager().resolveActivity(target, 0);
        return info != null && info.activityInfo != null && !info.activityInfo.exported
                && info.activityInfo.applicationInfo != null
                && info.activityInfo.applicationInfo.uid == Process.myUid();
    }
}
