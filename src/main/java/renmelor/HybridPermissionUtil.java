package renmelor;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;

import com.garrobex.hybridagent.CrossProfileReceiverActivityManaged;
import com.garrobex.hybridagent.CrossProfileReceiverActivityPrimary;

import com.garrobex.hybridagentclient.CrossProfileUris;

/**
 * Exchanges content provider permissions with the Hybrid Agent in the other profile.
 */
public class HybridPermissionUtil {

	/**
	 * Monitor shared with CrossProfileReceiverActivity. requestPermission waits on it, and the
	 * activity notifies it when a grant arrives.
	 */
	public static final Object LOCK = new Object();

	/**
	 * Ensures this Hybrid Agent has permission to access the relevant
	 * content provider in the both profiles. If permission is not available a
	 * SecurityException will be thrown, Or if the other side does not exist
	 * then a SecurityException will be thrown.
	 *
	 * @param context
	 *            The context making the request for access.
	 */
	public static void ensurePermission(final Context context) {

		// Only asks when read or write access is missing; requestPermission throws if either is
		// still missing after waiting.
		if (!hasPermission(context)) {
			requestPermission(context);
		}

        // Acquiring a client acts as a probe for the other side's provider; null means no provider
        // is reachable.
        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(
                AgentUtils.buildAuthorityUri(AgentUtils.getProfileId(context)));

        if (provider == null) {
            AgentUtils.logInfo("HybridPermExUtil", "Throwing \"Other side does not exist\"");
            throw new SecurityException("Other side does not exist");
        }

        // Released at once, since the client served only as a probe.
        provider.release();
    }

    public static boolean hasPermission(Context context) {
        Uri externalUri = AgentUtils.buildAuthorityUri(AgentUtils.getProfileId(context));
        // Read and write must both be granted; if either is denied, the result is false.
        return context.checkUriPermission(externalUri, Process.myPid(), Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_DENIED
                && context.checkUriPermission(externalUri, Process.myPid(), Process.myUid(),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_DENIED;
    }

    public static void disableComponent(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        ComponentName name;

        // Primary users disable the Managed receiver activity; all other users disable the Primary
        // one.
        if (AgentUtils.isPrimaryUser(context)) {
            name = new ComponentName(packageName, CrossProfileReceiverActivityManaged.class.getName());
        } else {
            name = new ComponentName(packageName, CrossProfileReceiverActivityPrimary.class.getName());
        }

        context.getPackageManager().setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

	/**
	 * Generate cross-profile intent permission request telling the other
	 * Hybrid Agent we want to have permission to access the content provider in
	 * it's perimeter.
	 *
	 * @param context
	 *            The Context making the request.
	 */
    public static void requestPermission(final Context context) {
        AgentUtils.logDebug("HybridPermExUtil", "Asking permission to access rpc content provider.");
        // Sending and waiting both happen under LOCK, so the receiver's notifyAll cannot run
        // between the send and the wait.
        synchronized (LOCK) {
            if (!sendPermissionRequest(context)) {
                int otherProfileUserId = CrossProfileUris.getOtherProfileUserId(context);
                AgentUtils.logInfo("HybridPermExUtil", "Throwing \"Other side does not exist\", looking for uid=" + otherProfileUserId);
                throw new SecurityException("Other side does not exist, looking for uid=" + otherProfileUserId);
            }

        // Wait up to 10 seconds for both Hybrid Agents to grant permissions to each
        // other by sending and receiving the cross-profile intents
            try {
                // Waits at most 10000 ms. A notify, a timeout and an interrupt all fall through to
                // the permission check below.
                LOCK.wait(10000);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The outcome is decided here, whatever ended the wait.
        if (!hasPermission(context)) {
            AgentUtils.logInfo("HybridPermExUtil", "Throwing \"Failed to acquire permission to contact HybridAgent in other profile.\"");
            throw new SecurityException("Failed to acquire permission to contact HybridAgent in other profile.");
        }
    }

    /**
     * Send the cross-profile intent granting the other Hybrid Agent permission
     * to access the content provider in this perimeter.
     *
     * @param context
     *            The Context making the request.
     * @return false if no activity handles the intent.
     */
    public static boolean sendPermissionRequest(final Context context) {

        disableComponent(context);

        String mAction = "com.garrobex.infrastructure.bootstrap.";
        if (AgentUtils.isPrimaryUser(context)) {
            mAction += "managed";
        } else {
            mAction += "primary";
        }

        final Intent grantIntent = new Intent(mAction);
        // The clip data carries the provider Uri so the grant flags apply to it; the receiver
        // reads item 0.
        grantIntent.setClipData(ClipData.newRawUri("", HybridAgentUris.CONTENT_URI));
        grantIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // A return grant is asked for only while access is still missing, so the exchange ends
        // once both sides hold it.
        if (!hasPermission(context)) {
            // Add an 'extra' that indicates we want the other side to give us permission to
            // send broadcasts too.
            grantIntent.putExtra("kickback", true);
        }
        // This profile's own receiver was disabled above, so the grants may go only through the
        // system (package "android"), whose cross-profile forwarder carries them to the other
        // profile. Any other handler, or none, means no handler in the other profile; callers
        // treat false as "other side does not exist".
        final ResolveInfo target = context.getPackageManager().resolveActivity(grantIntent, 0);
        if (target == null || !"android".equals(target.activityInfo.packageName)) {
            return false;
        }
        // NEW_TASK is required because the context passed in may not be an activity.
        grantIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(grantIntent);
        return true;
    }
}
