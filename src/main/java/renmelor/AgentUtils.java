package renmelor;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Utility methods for Hybrid Agent.
 */
public class AgentUtils {
    /**
     * Build authority URI for content provider on specified user.
     */
    public static Uri buildAuthorityUri(int userId) {
        return Uri.parse("content://" + userId + "@hybridrpccontentprovider");
    }

    /**
     * Build query URI for content provider on specified user.
     */
    public static Uri buildQueryUri(Uri uri, int userId) {
        Uri queryUri = null;

        try {
            // The whole target URI is URL-encoded into the query string, so its own '/', '?' and
            // '&' stay inside one query value and cannot split this URI.
            queryUri = Uri.parse("content://"
                    + userId
                    + "@hybridrpccontentprovider/query?"
                    + URLEncoder.encode(uri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Null only when UTF-8 encoding threw, so callers must handle a null result.
        return queryUri;
    }

    /**
     * Initialize Hybrid Agent.
     */
    public static void init(Context c) {
        HybridPermissionUtil.ensurePermission(c);
        HybridRestrictionsUtil.checkAccess(false);
    }

    /**
     * Get the user id of the profile to use in URIs.
     */
    public static int getProfileId(Context c) {
        UserManager userManager = (UserManager) c.getSystemService(Context.USER_SERVICE);
        UserHandle currentUser = Process.myUserHandle();
        final List<UserHandle> profiles = userManager.getUserProfiles();
        if (profiles != null) {
            for (UserHandle profile : profiles) {
                if (!currentUser.equals(profile)) {
                    // Returns the first profile that is not the caller's own. This relies on
                    // UserHandle.hashCode() returning the numeric user id.
                    return profile.hashCode();
                }
            }
        }
        // With no other profile, or a null list, the caller's own user id is used.
        return currentUser.hashCode();
    }

    /**
     * Get the total number of profiles on the device, including the primary profile.
     */
    public static int getProfileCount(Context c) {
        UserManager userManager = (UserManager) c.getSystemService(Context.USER_SERVICE);
        final List<UserHandle> profiles = userManager.getUserProfiles();
        // A null profile list counts as zero profiles.
        return profiles == null ? 0 : profiles.size();
    }

    /**
     * Acquire an unstable {@link android.content.ContentProviderClient} for the specified
     * user's Hybrid content provider.
     */
    public static ContentProviderClient acquireProviderClient(Context context, int userId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = AgentUtils.buildAuthorityUri(userId);
        // May return null if no provider answers for that user. A non-null client belongs to the
        // caller, who must release it.
        return resolver.acquireUnstableContentProviderClient(uri);
    }

    /**
     * Determine whether this user is the primary profile user.
     */
    public static boolean isPrimaryUser(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle currentUser = Process.myUserHandle();
        final List<UserHandle> profiles = userManager.getUserProfiles();
        int count = profiles == null ? 0 : profiles.size();
        // The first entry of the profile list is treated as the primary user. The result is false
        // for a null or empty list.
        return count > 0 && currentUser.equals(profiles.get(0));
    }

    /**
     * Send debug message to log.
     */
    public static void logDebug(String tag, String msg) {
        // Log the UID and PID with every message so it's clear
        // which process generated the message.
        Log.d(tag, "Hybrid Agent (uid=" + Process.myUid() + ", pid=" + Process.myPid() + "): " +
                msg);
    }

    /**
     * Send error message to log.
     */
    public static void logError(String tag, String msg) {
        // Log the UID and PID with every message so it's clear
        // which process generated the message.
        Log.e(tag, "Hybrid Agent (uid=" + Process.myUid() + ", pid=" + Process.myPid() + "): " +
                msg);
    }

    /**
     * Send info message to log.
     */
    public static void logInfo(String tag, String msg) {
        // Log the UID and PID with every message so it's clear
        // which process generated the message.
        Log.i(tag, "Hybrid Agent (uid=" + Process.myUid() + ", pid=" + Process.myPid() + "): " +
                msg);
    }

    /**
     * Send warning message to log.
     */
    public static void logWarning(String tag, String msg) {
        // Log the UID and PID with every message so it's clear
        // which process generated the message.
        Log.w(tag, "Hybrid Agent (uid=" + Process.myUid() + ", pid=" + Process.myPid() + "): " +
                msg);
    }
}
