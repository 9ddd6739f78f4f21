package app.calls;

import android.app.Notification;
import android.content.res.Resources;
import android.os.Build;

public class HtcCallHandler extends OutgoingCallHandler {

    public static boolean isHtcInCallUi(String pkg) {
        // The brand match is case-sensitive. The package match is not.
        return Build.BRAND.equals("htc") && "com.android.incallui".equalsIgnoreCase(pkg);
    }

    @Override
    protected String getNotificationText(Notification n) {
        final CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return (text != null) ? text.toString() : null;
    }

    @Override
    protected void loadResourceStrings(Resources packRes) {
        // Calls super first, so the entry below replaces the ongoing-call string loaded there.
        super.loadResourceStrings(packRes);
        final String pkgname = getPackageName();
        // The in-call UI uses its own string for an ongoing call
        resourceStrings.put("notification_ongoing_call",
                CallNotificationUtils.getResourceString(packRes, "card_title_in_call", pkgname));
    }

    @Override
    protected String getPackageName() {
        return "com.android.incallui";
    }
}
