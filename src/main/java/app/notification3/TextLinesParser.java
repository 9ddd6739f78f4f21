/*
 * Accepts every notification, using the title as sender and the last inbox text line as ticker, or
 * the text extra when there are no lines.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class TextLinesParser extends BaseNotificationParser {

    @Override
    public Bundle parseBundle(StatusBarNotification n, Notification nd,
    Bundle bundle) {
        String sender = bundle.getString(Notification.EXTRA_TITLE);
        CharSequence[] textLines = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The newest line is the last one, e.g. [a, b, c] gives c.
        CharSequence tickerText = (textLines != null) ? textLines[textLines.length - 1] : bundle.getCharSequence(Notification.EXTRA_TEXT);
        Bundle parsedBundle = new Bundle(2);
        parsedBundle.putCharSequence("charsequence_ticker_text", tickerText);
        parsedBundle.putCharSequence("string_sender", sender);
        return parsedBundle;
    }

    @Override
    public boolean isIgnored(StatusBarNotification n, boolean isEnabled) {
        return false;
    }
}
