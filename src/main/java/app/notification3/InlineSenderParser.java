/*
 * Extracts the sender and message from chat-style notifications. When inbox text lines exist, both
 * come from the first span of the first line; otherwise they come from the title and text extras,
 * with tickerText as fallback. A title of the form Sender in "Group" is then split, so the quoted
 * group becomes the sender and the person prefixes the message.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class InlineSenderParser extends BaseNotificationParser {

  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    Notification nd = sbn.getNotification();
    Bundle bundle = NotificationCompat.getExtras(nd);
    // Missing extras default to "", so the comparisons below never see null.
    String title = bundle.getCharSequence(Notification.EXTRA_TITLE, "").toString();
    String text = bundle.getCharSequence(Notification.EXTRA_TEXT, "").toString();
    String summary = bundle.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, "").toString();
    Integer progressMax = bundle.getInt(Notification.EXTRA_PROGRESS_MAX, 0);

    // A notification with neither summary nor text is ignored, because both default to "" and
    // compare equal; any progress maximum above zero also ignores it.
    return summary.equals(text) || title.equals(nd.tickerText) || progressMax > 0;
  }

  @Override
  public Bundle parseBundle(StatusBarNotification sbn, Notification nd, Bundle bundle) {

    CharSequence[] lines = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    CharSequence sender, tickerText;
    if (lines == null) {
      sender = bundle.getCharSequence(Notification.EXTRA_TITLE, "");
      tickerText = bundle.getCharSequence(Notification.EXTRA_TEXT);
      if (TextUtils.isEmpty(tickerText))
        tickerText = (nd.tickerText != null) ? nd.tickerText : "";
    }
    else {
        // Assumes the first line is a SpannableString that carries at least one span; only
        // lines[0] is read.
        SpannableString spannableFirstLine = (SpannableString) lines[0];

        // The first span of the first line marks the sender
        Object[] spans = spannableFirstLine.getSpans(0, spannableFirstLine.length(), Object.class);
        int boldEnds = spannableFirstLine.getSpanEnd(spans[0]);
        // Example: "Bob: hey" with its first span over "Bob" (0 to 3) gives sender "Bob", and the
        // message starts at 5, giving "hey".
        sender = spannableFirstLine.subSequence(spannableFirstLine.getSpanStart(spans[0]), boldEnds).toString();
        // ": " == 2
        tickerText = spannableFirstLine.subSequence(boldEnds + 2, spannableFirstLine.length());
    }

    //Attempting to catch formats like: exampleapp: Sender in "Group Name": Message
    String[] split = sender.toString().split(" in \"", 2);
    // Example: sender Alice in "Team" splits into [Alice, Team"], giving prefix "Alice: " and
    // sender "Team" with its quotes restored; without a match, the prefix is empty and the sender
    // is kept whole.
    String prefix = (split.length > 1) ? (split[0] + ": ") : "";
    String grp_ticker = (split.length > 1) ? ("\"" + split[1]) : split[0];
    String tickerString = prefix + tickerText;

    Bundle parsedBundle = new Bundle(2);
    parsedBundle.putCharSequence("string_sender", grp_ticker);
    parsedBundle.putCharSequence("charsequence_ticker_text", tickerString);

    return parsedBundle;
  }
}
