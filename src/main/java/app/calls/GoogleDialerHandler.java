package app.calls;

import android.text.TextUtils;

public class GoogleDialerHandler extends CallNotificationHandler {

    @Override
    protected boolean isMissedCallTag(String tag) {
        // Needed because "GroupSummary_MissedCall" does not start with "MissedCall".
        return super.isMissedCallTag(tag) || TextUtils.equals(tag, "GroupSummary_MissedCall");
    }

    @Override
    protected String getPackageName() {
        return "com.google.android.dialer";
    }
}
