/*
 * Accepts notifications that have a title, no sub text and an id other than 4141, and copies the
 * text and title extras, as CharSequences, into ticker text and sender.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class SubTextNotificationParser extends BaseNotificationParser {

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        Notification n = sbn.getNotification();

        CharSequence sub = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        // Any sub text at all, even an empty one, causes the notification to be ignored.
        boolean noSenderSpecified = sub != null;
        boolean noTitle = title == null;
        boolean isTorrentTorrent = sbn.getId() == 4141;

        return noSenderSpecified || noTitle || isTorrentTorrent;
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        Bundle persistable = new Bundle(2);
        // getCharSequence keeps styled text that getString would return as null.
        persistable.putCharSequence("charsequence_ticker_text", info.getCharSequence(Notification.EXTRA_TEXT));
        persistable.putCharSequence("string_sender", info.getCharSequence(Notification.EXTRA_TITLE));

        return persistable;
    }
}
