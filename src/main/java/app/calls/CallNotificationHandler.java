package app.calls;

import android.app.Notification;
import android.content.res.Resources;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import common.Logger;

import app.notification3.BaseNotificationHandler;

import resources.AppResources;

import social.PendingIntentCache;

import java.util.concurrent.ConcurrentHashMap;

// Classifies dialer call notifications by matching their text against the dialer's own string resources.
public class CallNotificationHandler extends BaseNotificationHandler {

    /**
     * Shared by every instance and subclass, so one load serves all handlers until setup() clears
     * it. Keys are resource names. A resource that is not found is stored as "", and
     * startsWithPrefix never matches it.
     */
    protected static final ConcurrentHashMap<String,String> resourceStrings = new ConcurrentHashMap<>();
    protected boolean incomingPending = false;
    protected boolean missedCallPending = false;

    protected CallNotificationHandler() {}

    private CallNotificationUtils.CallType classifyDialerCall(String notifText) {
        if (CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_incoming_call"), notifText) ||
            CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_incoming_work_call"), notifText)) {
            return CallNotificationUtils.CallType.INCOMING;
        }

        else  if (CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_ongoing_call"), notifText) ||
                  CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_ongoing_work_call"), notifText)) {
            return CallNotificationUtils.CallType.ONGOING;
        }
        else if (CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_dialing"), notifText)) {
            return CallNotificationUtils.CallType.OUTGOING;
        }

        return CallNotificationUtils.CallType.UNSUPPORTED;
    }

    private CallNotificationUtils.CallType classifyImportantCall(String notifText) {
        if (CallNotificationUtils.startsWithPrefix(resourceStrings.get("important_notification_incoming_call"), notifText)) {
            return CallNotificationUtils.CallType.INCOMING;
        }
        return CallNotificationUtils.CallType.UNSUPPORTED;
    }

    private CallNotificationUtils.CallType classifyWifiCall(String notifText) {
        if (CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_incoming_call_wifi"), notifText) ||
            CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_incoming_work_call_wifi"), notifText)) {
            return CallNotificationUtils.CallType.INCOMING;
        }
        else if (CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_ongoing_call_wifi"), notifText) ||
                 CallNotificationUtils.startsWithPrefix(resourceStrings.get("notification_ongoing_work_call_wifi"), notifText)) {
            return CallNotificationUtils.CallType.ONGOING;
        }

        return CallNotificationUtils.CallType.UNSUPPORTED;
    }

    public static CallNotificationHandler create() {
        return new CallNotificationHandler();
    }

    @Override
    public boolean isEnabled() {
        return missedCallPending;
    }

    @Override
    protected Bundle parseNotification(StatusBarNotification sbn, Notification n, Bundle parsedData) {

        // Lazy load. Once loaded, the map holds every key, even those with empty values, so this
        // runs again only after setup(). Returning null posts nothing.
        if (resourceStrings.isEmpty()) {
            final String pkgname = getPackageName();
            final Resources packageRes = getResourcesForPackage(pkgname);
            if (packageRes == null) {
                Logger.log("BBSocial", "Unable to get package resources for %s", pkgname);
                return null;
            }
            loadResourceStrings(packageRes);
        }

        // Capacity 7: the sender, up to three call extras and the three keys after them.
        Bundle bundle = new Bundle(7);
        bundle.putString("string_sender", parsedData.getString(Notification.EXTRA_TITLE));
        // Must run before buildServerConvId, which picks the id suffix from the call flags set
        // here.
        applyCallExtras(n, bundle);
        bundle.putString("force_new_message", Boolean.TRUE.toString());
        bundle.putString("server_conv_id", CallNotificationUtils.buildServerConvId(bundle));
        bundle.putParcelable("intent_processor_generated_intent", PendingIntentCache.createCallLogIntent());

        return bundle;
    }

    /**
     * Empties the shared cache for all handlers, forcing a reload from the package on next use.
     */
    @Override
    public void setup() {
        resourceStrings.clear();
    }

    // Returns true when the notification should be ignored.
    @Override
    protected boolean checkIgnore(StatusBarNotification sbn, boolean isFirstSeen) {
        // Same lazy load as parseNotification. Without the package's strings nothing can be
        // classified, so the notification is ignored.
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

        final boolean isIncomingCall = (callType == CallNotificationUtils.CallType.INCOMING);
        final boolean hasUnsupportedCallType = (callType == CallNotificationUtils.CallType.UNSUPPORTED);

        // Sticky: once an incoming call is seen, this stays set until resetState() runs from
        // applyCallExtras.
        incomingPending |= isIncomingCall;
        if (incomingPending) {
            // Only the first sighting of an incoming notice passes. It also sets the missed-call
            // state that applyCallExtras reads.
            if (isIncomingCall && isFirstSeen) {
                missedCallPending = true;
                return false;
            }
            // While an incoming call is pending, repeated incoming notices, unclassified text and
            // missed-call tags are dropped. Only ongoing or dialing notices pass.
            return hasUnsupportedCallType || isIncomingCall || isMissedCallTag(sbn.getTag());
        }
        // With no incoming call pending, the type cannot be INCOMING here. So only OUTGOING
        // notices pass, unless the tag marks a missed call.
        return hasUnsupportedCallType || (callType == CallNotificationUtils.CallType.ONGOING) ||
                                           isMissedCallTag(sbn.getTag());
    }

    protected String getNotificationText(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return (text != null) ? text.toString() : null;
    }

    protected CallNotificationUtils.CallType classifyCall(String notifText) {
        if (TextUtils.isEmpty(notifText)) {
            return CallNotificationUtils.CallType.UNSUPPORTED;
        }

        // First match wins: dialer strings, then Wi-Fi strings, then the important-call string.
        // Null or empty text is UNSUPPORTED without any lookup.
        CallNotificationUtils.CallType callType = classifyDialerCall(notifText);
        if (callType == CallNotificationUtils.CallType.UNSUPPORTED) {
            callType = classifyWifiCall(notifText);
            if (callType == CallNotificationUtils.CallType.UNSUPPORTED) {
                callType = classifyImportantCall(notifText);
            }
        }
        return callType;

    }

    protected boolean isMissedCallTag(String tag) {
        // "MissedCall" must be a prefix, while "LegacyVoicemail" may appear anywhere. A null tag
        // never counts.
        return (tag != null) && (tag.startsWith("MissedCall") || tag.contains("LegacyVoicemail"));
    }

    protected void loadResourceStrings(Resources packRes) {
        final String pkgname = getPackageName();
        resourceStrings.put("notification_missedCallTitle",
                CallNotificationUtils.getResourceString(packRes, "notification_missedCallTitle", pkgname));
        resourceStrings.put("notification_incoming_call",
                CallNotificationUtils.getResourceString(packRes, "notification_incoming_call", pkgname));
        resourceStrings.put("notification_ongoing_call",
                CallNotificationUtils.getResourceString(packRes, "notification_ongoing_call", pkgname));
        resourceStrings.put("notification_dialing",
                CallNotificationUtils.getResourceString(packRes, "notification_dialing", pkgname));
        resourceStrings.put("notification_incoming_work_call",
                CallNotificationUtils.getResourceString(packRes, "notification_incoming_work_call", pkgname));
        resourceStrings.put("notification_ongoing_work_call",
                CallNotificationUtils.getResourceString(packRes, "notification_ongoing_work_call", pkgname));
        resourceStrings.put("notification_incoming_call_wifi",
                CallNotificationUtils.getResourceString(packRes, "notification_incoming_call_wifi", pkgname));
        resourceStrings.put("notification_ongoing_call_wifi",
                CallNotificationUtils.getResourceString(packRes, "notification_ongoing_call_wifi", pkgname));
        resourceStrings.put("notification_incoming_work_call_wifi",
                CallNotificationUtils.getResourceString(packRes, "notification_incoming_work_call_wifi", pkgname));
        resourceStrings.put("notification_ongoing_work_call_wifi",
                CallNotificationUtils.getResourceString(packRes, "notification_ongoing_work_call_wifi", pkgname));
        resourceStrings.put("important_notification_incoming_call",
                CallNotificationUtils.getResourceString(packRes, "important_notification_incoming_call", pkgname));
    }

    protected void applyCallExtras(Notification n, Bundle bundle) {
        final String notifText = getNotificationText(n);
        final CallNotificationUtils.CallType callType = classifyCall(notifText);
        // An ongoing notice after a pending incoming one is posted as an incoming call and marked
        // read.
        if (incomingPending && (callType == CallNotificationUtils.CallType.ONGOING)) {
            String tickerText = resourceStrings.get("notification_incoming_call");
            bundle.putBoolean("boolean_is_incoming_call", true);
            bundle.putBoolean("boolean_mark_read", true);
            bundle.putString("charsequence_ticker_text", tickerText);
        } else if (missedCallPending && (callType == CallNotificationUtils.CallType.INCOMING)) {
            String missedCallMns = resourceStrings.get("notification_missedCallTitle");
            bundle.putBoolean("boolean_is_missed_call", true);
            bundle.putBoolean("boolean_mark_read", false);
            bundle.putString("charsequence_ticker_text", missedCallMns);
        } else if (callType == CallNotificationUtils.CallType.OUTGOING) {
            bundle.putBoolean("boolean_is_outgoing_call", true);
            bundle.putBoolean("boolean_mark_read", true);
            bundle.putInt("int_resource_ticker_text", AppResources.outgoingCallTicker);
        } else {
            Logger.log("BBSocial", "Unsupported call type for package: %s, notifText:%s",
                    getPackageName(), notifText);
        }
        // Clears both flags after every parse, whichever branch ran, so the next checkIgnore
        // starts from no pending call.
        resetState();
    }

    protected void resetState() {
        incomingPending = missedCallPending = false;
    }

    protected String getPackageName() {
        return "com.android.dialer";
    }
}
