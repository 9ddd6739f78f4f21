/*
 * Accepts notifications with non-empty title and text that do not use the BigTextStyle template.
 * It builds sender, ticker text and conversation id from them, removing a count such as "(3) "
 * from the title. When several text lines are present, the last one is used in place of the text.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberPrefixNotificationParser extends BaseNotificationParser {
    /**
     * Digits in parentheses followed by one space, matched anywhere in the title, not only at its
     * start.
     */
    private static final Pattern numberPrefixPattern = Pattern
            .compile("\\(\\d+\\) ");

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        Bundle info = sbn.getNotification().extras;

        // Comparing the template against the BigTextStyle class name, ignoring case, rejects
        // big-text notifications.
        return info == null
                || TextUtils.isEmpty(info
                .getCharSequence(Notification.EXTRA_TITLE))
                || TextUtils.isEmpty(info
                .getCharSequence(Notification.EXTRA_TEXT))
                || Notification.BigTextStyle.class.getName().equalsIgnoreCase(
                info.getString(Notification.EXTRA_TEMPLATE));
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        Bundle persistable = new Bundle(3);
        CharSequence[] textLines = info
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        CharSequence text = info.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence title = info.getCharSequence(Notification.EXTRA_TITLE);
        // Lines ["a","b","c"] give "c"; a single line or no array falls back to EXTRA_TEXT.
        CharSequence chosenText = (textLines != null && textLines.length > 1) ? textLines[textLines.length - 1]
                : text;

        Matcher prefixMatcher = numberPrefixPattern.matcher(title);
        // Only the first match is removed: "(3) Team (2) chat" becomes "Team (2) chat".
        String chosenTitle = prefixMatcher.replaceFirst("");

        persistable.putCharSequence("string_sender", chosenTitle);
        persistable.putCharSequence("charsequence_ticker_text", chosenText);
        persistable.putCharSequence("server_conv_id", String.valueOf(sbn.getId()));

        return persistable;
    }

}
