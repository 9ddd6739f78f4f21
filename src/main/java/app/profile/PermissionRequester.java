package app.profile;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionRequestActivity;

public final class PermissionRequester {

    /**
     * Returns true if the necessary permissions have already been granted; otherwise launches the
     * permission request activity, which returns to a copy of the calling intent, and returns false.
     *
     * @param activity the calling activity
     */
    public static boolean requestPermissionIfNeeded(Activity activity) {
        // if permissions have already been granted, nothing needs to be requested
        boolean checkPermissionCached = ConciergeManager.getInstance().checkPermissionsCached(activity).getAllGranted();
        if (checkPermissionCached) {
            return true;
        }

        // permissions were not yet handled, so launch the permissions request activity.
        Intent intent = new Intent();
        intent.setClass(activity, ConciergePermissionRequestActivity.class);
        // Forwards any result of the request activity to whatever started the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // The request activity returns to a copy of the calling intent.
        Intent callbackIntent = new Intent(activity.getIntent());

        int flags = activity.getIntent().getFlags();
        flags |= Intent.FLAG_ACTIVITY_FORWARD_RESULT;
        // Launch-origin flags are cleared so relaunching the copy does not start a new task or
        // count as a launch from history.
        flags &= ~(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        callbackIntent.setFlags(flags);

        intent.putExtra("EXTRA_CALLBACK_ACTIVITY", callbackIntent);
        intent.putExtra("EXTRA_BBCI_ONLY", true);
        // Returns false right after starting the request, so the caller must not proceed until it
        // is relaunched through the callback intent.
        activity.startActivity(intent);
        return false;
    }
}
