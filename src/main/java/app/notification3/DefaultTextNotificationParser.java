/*
 * Accepts notifications that have both ticker text and a title, and copies the EXTRA_TEXT and
 * EXTRA_TITLE strings from info into a two-entry bundle as ticker text and sender.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class DefaultTextNotificationParser extends BaseNotificationParser {

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        Notification n = sbn.getNotification();
        // Bundle.getString yields null for a title stored as a non-String CharSequence, so such
        // notifications are ignored.
        String title = n.extras.getString(Notification.EXTRA_TITLE);

        return n.tickerText == null || title == null;
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        Bundle persistable = new Bundle(2);
        // A missing or non-String value arrives as null and is stored as null.
        persistable.putCharSequence("charsequence_ticker_text", info.getString(Notification.EXTRA_TEXT));
        persistable.putCharSequence("string_sender", info.getString(Notification.EXTRA_TITLE));

        return persistable;
    }
}
