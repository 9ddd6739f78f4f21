package renmelor;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import app.common.Logger2;

import com.garrobex.hybridagentclient.CrossProfileState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Caches two admin restrictions, persists them, and notifies receivers in this and the other
 * profile when either changes. Static state is guarded by the class lock in the synchronized
 * methods.
 */
public class HybridRestrictionsUtil {

    /**
     * Set once in refreshRestrictions; this class never unregisters it.
     */
    private static RestrictionsChangedReceiver receiver = null;

    /**
     * Both flags stay false until refreshRestrictions first runs, so checkAccess refuses every
     * call before then.
     */
    private static boolean allowIpc;
    private static boolean allowWorkContent;

    /**
     * Generic state
     */
    private enum LocalState {
        NORMAL,

        ENABLED,

        DISABLED
    }

    private static LocalState outboundState = LocalState.NORMAL;
    private static LocalState inboundState = outboundState;

    /**
     * Receiver for changes to the application restrictions.
     */
    private static class RestrictionsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {
                AgentUtils.logInfo("HybridRestrictionsUtil", "IT policies changed");
            } else if (action.equals("com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED")) {
                AgentUtils.logInfo("HybridRestrictionsUtil", "Permissions changed");
            }

            // Every delivered intent, whatever its action, leads to a full reread of the
            // restrictions.
            refreshRestrictions(context);
        }
    }

    private static void broadcastStateChange(final Context context, final String action) {
        AgentUtils.logInfo("HybridRestrictionsUtil", "Broadcast the change in Hybrid Agent's cross profile state: " + action);
        final Intent intent = new Intent(action);

        PackageManager mPm = context.getPackageManager();
        Set<String> packages = new HashSet<String>();
        // Sends an explicit copy to each package that has a matching receiver, and remembers the
        // packages for the relay to the other profile.
        for (ResolveInfo info : mPm.queryBroadcastReceivers(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            intent.setPackage(packageName);
            packages.add(packageName);
            // Also broadcast locally, so it gets sent to any apps running inside of this
            // package that have registered to receive these.
            context.sendBroadcast(intent);
        }

        // The relay runs off the calling thread because ensurePermission can block for up to ten
        // seconds waiting on the other profile.
        new Thread() {
            @Override
            public void run() {
                try {
                    AgentUtils.logInfo("HybridRestrictionsUtil", "Cross profile state has changed. Notify the other Hybrid Agent to " +
                            "broadcast the change in its perimeter.");

                    HybridPermissionUtil.ensurePermission(context);

                    Uri authority = AgentUtils.buildAuthorityUri(AgentUtils.getProfileId(context));
                    ContentResolver resolver = context.getContentResolver();
                    for (String packageName : packages) {
                        final Bundle extras = new Bundle(1);
                        // One provider call per package, with the intent retargeted to that
                        // package each time.
                        intent.setPackage(packageName);
                        extras.putParcelable("com.garrobex.HybridAgent.sendBroadcast.intent.key", intent);
                        resolver.call(authority, "com.garrobex.HybridAgent.sendBroadcast", null, extras);
                    }
                } catch (final RuntimeException e) {
                    AgentUtils.logInfo("HybridRestrictionsUtil","Failed to notify other Hybrid Agent about the cross profile state change. " +
                            "Most likely it does not exist.");
                }
            }
        }.start();
    }

    private static boolean readRestriction(Context context, String key) {

        /* If no value exists for the key, use the default value specified in the manifest */
        boolean assumed = getManifestDefault(context, key);

        RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        // Initialise the result as the value assumed from manifest
        boolean result = assumed;

        // With more than one profile, the primary user is always allowed
        if ((AgentUtils.getProfileCount(context) >= 2) && (AgentUtils.isPrimaryUser(context) == true)) {
            return true;
        } else {
            // Attempt to get the applications current restrictions
            Bundle bundle = rm.getApplicationRestrictions();

            // If the app hasn't yet received any restrictions, handle null bundle
            if (bundle != null) {


                // Check if the restriction bundle contains a specific restriction key
                if (bundle.containsKey(key)) {
                    AgentUtils.logInfo("HybridRestrictionsUtil", "Restriction value for key " + key + ": " + bundle.getBoolean(key) + " (default value in manifest: " + assumed + ")");
                    // When the key is present, the admin value wins over the manifest default.
                    return bundle.getBoolean(key, assumed);
                } else {
                    AgentUtils.logWarning("HybridRestrictionsUtil", "Restrictions do not contain key " + key);

                }
            } else {
                AgentUtils.logError("HybridRestrictionsUtil", "Restriction bundle is null");

            }
        }

        // A missing bundle or key falls back to the manifest default, which is itself true when it
        // cannot be read.
        return result;
    }

	/**
	 * Uses the cached flags without refreshing them. Work content is checked only when asked, and
	 * only after IPC passes.
	 */
	public static synchronized void checkAccess(final boolean checkWorkContent) {
	    if (!allowIpc) {
	        AgentUtils.logInfo("HybridRestrictionsUtil", "Throwing Admin has restricted IPC across profiles.");
	        throw new SecurityException("Admin has restricted IPC across profiles.");
	    }
	    if (checkWorkContent && !allowWorkContent) {
            AgentUtils.logInfo("HybridRestrictionsUtil", "Throwing Admin has restricted access to work content.");
	        throw new SecurityException("Admin has restricted access to work content.");
	    }
	}

    /**
     * Gets unified cross-profile state from the outbound state of this profile
     * and the inbound state reported by the "other" profile.
     * The unified state is ENABLED if both are enabled, DISABLED if either is disabled,
     * DISABLED_RECHECK if either needs a recheck, and UNKNOWN otherwise.
     *
     * @param context
     *            The Context making the request.
     * @param userId
     *            The user id of the other profile.
     * @see CrossProfileState
     * @return CrossProfileState
     */
    public static CrossProfileState getCrossProfileState(final Context context, int userId) {

        if (Log.isLoggable("HybridRestrictionsUtil", Log.DEBUG)) {
            AgentUtils.logDebug("HybridRestrictionsUtil", "Cross-profile state check. From uid= " + Binder.getCallingUid()
                                                    + " pid= " + Binder.getCallingPid());
        }

        // if only one profile the return
        if (AgentUtils.getProfileCount(context) < 2)
            return CrossProfileState.DISABLED;

        // Ensure we have permissions to access the other profile
        try {
            HybridPermissionUtil.ensurePermission(context);
        } catch (SecurityException e) {
            AgentUtils.logInfo("HybridRestrictionsUtil","Exchanging permission with other Hybrid Agent threw Security Exception");
            // A failed permission exchange reaches callers as IllegalArgumentException, not
            // SecurityException.
            throw new IllegalArgumentException(e);
        }

        // Query remote profile for its view of our profile's state
        CrossProfileState inboundState = queryRemoteState(context, userId);

        CrossProfileState unifiedState = CrossProfileState.UNKNOWN;

        // Determine unified end-to-end state
        CrossProfileState outboundState = getOutboundState(context,
                false /* return outbound state of "entire" profile, not just work content */);

        // ENABLED on both sides gives ENABLED. DISABLED on either side beats DISABLED_RECHECK.
        // Anything else, such as ENABLED with UNKNOWN, stays UNKNOWN.
        if (outboundState == CrossProfileState.ENABLED && inboundState == CrossProfileState.ENABLED) {
            unifiedState = CrossProfileState.ENABLED;
        } else if (outboundState == CrossProfileState.DISABLED || inboundState == CrossProfileState.DISABLED) {
            unifiedState = CrossProfileState.DISABLED;
        } else if (outboundState == CrossProfileState.DISABLED_RECHECK || inboundState == CrossProfileState.DISABLED_RECHECK) {
            unifiedState = CrossProfileState.DISABLED_RECHECK;
        }

        if (Log.isLoggable("HybridRestrictionsUtil", Log.DEBUG)) {
            AgentUtils.logInfo("HybridRestrictionsUtil", "Retrieved cross-profile state" +
                    " - outbound=" + outboundState +
                    ", inbound=" + inboundState +
                    ", unified=" + unifiedState);
        }

        return unifiedState;
    }

	private static CrossProfileState queryRemoteState(final Context context, final int otherUserId) {
	    // Any failure or empty reply leaves UNKNOWN, which can never unify to ENABLED.
	    CrossProfileState remoteState = CrossProfileState.UNKNOWN;
	
	    try {
	        // Addressed by the other user's id passed in, not by this profile's id.
	        final Bundle result = context.getContentResolver().call(
	                AgentUtils.buildAuthorityUri(otherUserId), "com.garrobex.HybridAgent.getCrossProfileState", null, null);
	
	        if (result != null) {
	            remoteState = (CrossProfileState) result.getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result");
	        } else {
	            Logger2.d("HybridRestrictionsUtil", "getCrossProfileState - get state of other profile (callee) - null bundle");
	        }
	    } catch (final Exception e) {
	        Logger2.e("HybridRestrictionsUtil", e, "getCrossProfileState - get state of other profile (callee)");
	    }
	
	    return remoteState;
	}

	public static synchronized CrossProfileState getOutboundState(final Context context,
			final boolean checkWorkContent) {

        // Refresh restrictions in the (unlikely) event that broadcast hasn't happened yet
        refreshRestrictions(context);

	    boolean allowTransfer = false;
	
	    // With IPC off, the result is always DISABLED. With IPC on, the work-content flag decides
	    // only when checkWorkContent is set.
	    if (allowIpc) {
	        if (checkWorkContent) {
	            allowTransfer = allowWorkContent;
	        } else {
	            allowTransfer = true;
	        }
	    }
	
	    // Convert to enum and return
	    return allowTransfer ? CrossProfileState.ENABLED : CrossProfileState.DISABLED;
	}

	/**
     * Queries the Restrictions Manager for the default value
     * specified in the application's manifest.
     *
     * @param context
     *          The context this method executes against.
     * @param key
     *          The bundle key to get the corresponding value for.
     * @return The manifest value, or true if it cannot be found.
     */
    private static boolean getManifestDefault(Context context, String key) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        try {
            // A missing service or a null manifest list raises NullPointerException, which is
            // caught below and treated as true.
            Iterator restrictionEntries = restrictionsManager.getManifestRestrictions(context.getPackageName()).iterator();
            RestrictionEntry next;
            // Linear scan for the first entry with the key; reaching the end without a match
            // yields true.
            do {
                if (!restrictionEntries.hasNext()) {
                    // Assume enabled
                    return true;
                }
                next = (RestrictionEntry) restrictionEntries.next();
            } while (!key.equals(next.getKey()));
            return next.getSelectedState();
        } catch (NullPointerException | SecurityException e) {
            Logger2.e("HybridRestrictionsUtil", e, "Unable to retrieve profile restrictions");
        }

        // Assume enabled
        return true;
    }

    public static synchronized void refreshRestrictions(final Context context) {

        // Register for changes in this or the other profile only once.
        if (receiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            filter.addAction("com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED");
            final RestrictionsChangedReceiver tmpReceiver = new RestrictionsChangedReceiver();
            // Exported, so broadcasts from other apps, not only the system, are delivered.
            context.registerReceiver(tmpReceiver, filter, Context.RECEIVER_EXPORTED);
            receiver = tmpReceiver;
        }

        // Both values are read before comparing, so a change broadcast reflects the current pair.
        allowIpc = readRestriction(context, "com.garrobex.hybridservice-allow_ipc_crossprofile");
        allowWorkContent = readRestriction(context, "com.garrobex.hybridservice-allow_work_content_to_leave_profile");

        // Save restrictions to SharedPreferences
        boolean restrictionsChanged = false;
        SharedPreferences settings = context.getSharedPreferences("HybridAgentPersistedRestrictions", Context.MODE_APPEND);

        // The default is the fresh value, so a first run with nothing stored counts as unchanged
        // and sends no broadcast.
        boolean persistedCrossProfilePolicy = settings.getBoolean("CrossProfilePolicy", allowIpc);
        if (allowIpc != persistedCrossProfilePolicy) {
            restrictionsChanged = true;
            AgentUtils.logInfo("HybridRestrictionsUtil", "Cross-profile IT policy changed - value=" + allowIpc);
        }
        boolean persistedAccessWorkPolicy = settings.getBoolean("AccessWorkPolicy", allowWorkContent);
        if (allowWorkContent != persistedAccessWorkPolicy) {
            restrictionsChanged = true;
            AgentUtils.logInfo("HybridRestrictionsUtil", "Access work IT policy changed - value=" + allowWorkContent);
        }
        // One broadcast covers either or both flags changing, and it is sent before the new values
        // are saved.
        if (restrictionsChanged) {
            broadcastStateChange(context, "com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED");
        }
        // Saved on every call, changed or not; apply writes asynchronously.
        settings.edit()
                .putBoolean("CrossProfilePolicy", allowIpc)
                .putBoolean("AccessWorkPolicy", allowWorkContent)
                .apply();
    }
}
