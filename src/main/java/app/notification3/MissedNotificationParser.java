/*
 * Keeps notifications whose text contains "missed" and, failing that, only those whose ticker text
 * contains a colon. parseBundle copies the text and title extras into ticker text and sender.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

public class MissedNotificationParser extends BaseNotificationParser {

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        Notification n = sbn.getNotification();

        // StringUtils.contains is null-safe and case-sensitive, so missing text or "Missed" does
        // not match here.
        if (StringUtils.contains(
                androidx.core.app.NotificationCompat.getExtras(n).getString(Notification.EXTRA_TEXT), "missed")) {
            return false;
        }

        boolean noSenderSpecified = TextUtils.isEmpty(n.tickerText);
        // A ticker "from: hi" has a colon and is kept; "New message" has none and is ignored, as
        // is an empty ticker.
        boolean senderInTicker = !TextUtils.isEmpty(n.tickerText)
                && !StringUtils.contains(n.tickerText.toString(), ":");

        return senderInTicker || noSenderSpecified;
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn,
                              Notification n, Bundle info) {
        Bundle persistable = new Bundle(2);
        persistable.putCharSequence("charsequence_ticker_text", info.getString(Notification.EXTRA_TEXT));
        persistable.putCharSequence("string_sender", info.getString(Notification.EXTRA_TITLE));

        return persistable;
    }
}
