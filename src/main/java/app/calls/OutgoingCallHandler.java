package app.calls;

import android.app.Notification;
import android.content.res.Resources;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import common.Logger;

import resources.AppResources;

/**
 * Call handler that additionally tracks outgoing calls.
 */
public class OutgoingCallHandler extends CallNotificationHandler {

    /**
     * Set when a dialing notice is seen. Cleared only when a dialing or ongoing notice is parsed
     * while it is set.
     */
    private boolean outgoingCall;

    protected OutgoingCallHandler() {}

    private Bundle buildMissedCallBundle(Bundle bundle) {
        Bundle out = new Bundle();
        out.putAll(bundle);

        out.putString("string_package_name", getPackageName());
        final String tickerText = resourceStrings.get("notification_missedCallTitle");
        out.putBoolean("boolean_is_missed_call", true);
        out.putBoolean("boolean_mark_read", false);
        out.putString("charsequence_ticker_text", tickerText);
        out.putString("server_conv_id", CallNotificationUtils.buildServerConvId(out));

        return out;
    }

    @Override
    public boolean isEnabled() {
        // A tracked outgoing call also counts as pending.
        return super.isEnabled() || outgoingCall;
    }

    @Override
    protected boolean checkIgnore(StatusBarNotification sbn, boolean isFirstSeen) {
        if (resourceStrings.isEmpty()) {
            final String pkgname = getPackageName();
            final Resources packageRes = getResourcesForPackage(pkgname);

            if (packageRes == null) {
                Logger.log("BBSocial", "Unable to get package resources for %s", pkgname);
                return true;
            }
            loadResourceStrings(packageRes);
        }

        final Notification n = sbn.getNotification();
        final String notifText = getNotificationText(n);
        final CallNotificationUtils.CallType callType = classifyCall(notifText);

        if (callType == CallNotificationUtils.CallType.OUTGOING) {
            outgoingCall = true;
            incomingPending = false;
            // Only the first sighting of a dialing notice passes. An outgoing call cancels any
            // pending incoming state.
            return isFirstSeen ? false : true;
        } else if (outgoingCall && (callType == CallNotificationUtils.CallType.ONGOING)) {
            // An ongoing notice during a tracked outgoing call always passes, bypassing the base
            // rules that would drop it.
            return false;
        }

        return super.checkIgnore(sbn, isFirstSeen);
    }

    @Override
    protected void applyCallExtras(Notification n, Bundle bundle) {
        // There is no resetState() here. Each branch clears only the flags it consumed, and the
        // unsupported branch leaves all state as is.
        final String notifText = getNotificationText(n);
        final CallNotificationUtils.CallType callType = classifyCall(notifText);
        if (incomingPending && (callType == CallNotificationUtils.CallType.ONGOING)) {
            // Missed-call variant of this notice, passed along to be used when it is deleted on notice
            final Bundle missedCallExtras = buildMissedCallBundle(bundle);
            String tickerText = resourceStrings.get("notification_incoming_call");
            bundle.putBoolean("boolean_is_incoming_call", true);
            bundle.putBoolean("boolean_mark_read", true);
            bundle.putString("charsequence_ticker_text", tickerText);
            bundle.putBoolean("delete_on_notice", true);
            bundle.putBundle("bundle_delete_on_notice_extras", missedCallExtras);
            incomingPending = false;
        } else if (missedCallPending && (callType == CallNotificationUtils.CallType.INCOMING)) {
            String missedCallMns = resourceStrings.get("notification_missedCallTitle");
            bundle.putBoolean("boolean_is_missed_call", true);
            bundle.putBoolean("boolean_mark_read", false);
            bundle.putString("charsequence_ticker_text", missedCallMns);
            missedCallPending = false;
        } else if (outgoingCall && ((callType == CallNotificationUtils.CallType.OUTGOING) ||
                                   (callType == CallNotificationUtils.CallType.ONGOING))) {
            bundle.putBoolean("boolean_is_outgoing_call", true);
            bundle.putBoolean("boolean_mark_read", true);
            bundle.putInt("int_resource_ticker_text", AppResources.outgoingCallTicker);
            outgoingCall = false;
            incomingPending = false;
        } else {
            Logger.log("BBSocial", "Unsupported call type for package: %s, notifText:%s",
                    getPackageName(), notifText);
        }
    }

    // Subclasses supply the text lookup.
    @Override
    protected String getNotificationText(Notification n) {
        throw new NullPointerException();
    }
}
