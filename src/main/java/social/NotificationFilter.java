/*
 * Decides, through the profile manager, whether social handling applies to the current device
 * profile and whether a posted notification belongs to it. The notification check compares user
 * serial numbers, so a notification from another profile is not processed.
 */
package social;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

public final class NotificationFilter {
    static boolean requiresProfileWorkaround(Context context) {
        // From API 29 the workaround is needed only when there is no owner admin; on earlier
        // releases it is always needed.
        if (Build.VERSION.SDK_INT >= 29) {
            return !ProfileManager.hasOwnerAdmin(context);
        }
        return true;
    }

    public static boolean isProfileEligible(Context context) {
        return ProfileManager.hasOwnerAdmin(context) && ProfileManager.isCrossProfileEnabled(context);
    }

    public static boolean isNotificationForCurrentProfile(Context context, UserManager um, StatusBarNotification sbn) {
        ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
        if (currentProfile == null) {
            Logger2.warn("BBSocial", "Current profile is null");
            // With no current profile, no notification is treated as belonging to it.
            return false;
        }
        long currentSerial = currentProfile.serialNumber;
        long notificationSerial = um.getSerialNumberForUser(sbn.getUser());
        boolean process = currentSerial == notificationSerial;
        Logger2.debug("BBSocial", "Profiles - current:%d notification:%d (process notification:%b)", currentSerial, notificationSerial, process);
        return process;
    }
}
