/*
 * Derives the sender and message from a notification's first text line, or from its ticker text
 * when there are none. The text is split on ": " and " @ ", and afterwards a title other than
 * "Telegram" overrides the sender.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class TelegramParser extends BaseNotificationParser {

  private void splitSenderAndText(String prettyText, String senderText, Bundle parsedBundle) {
    String tickerText = prettyText;
    String sender = senderText;
    // Example: "Alice @ Group: hi" gives sender "Group" and message "Alice: hi"; "Bob: hi" gives
    // "Bob" and "hi". Text with no ": ", or more than one, keeps the input text and sender.
    String[] split = prettyText.split(": ");
    if(split.length == 2) {
      tickerText = split[1];
      String[] split2 = split[0].split(" @ ");
      sender = split[0];
      if (split2.length == 2) {
        sender = split2[1];
        tickerText = split2[0] + ": " + tickerText;
      }
    }
    parsedBundle.putString("string_sender", sender);
    parsedBundle.putString("charsequence_ticker_text", tickerText);
  }

  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    // A notification is ignored only when it has neither a ticker nor text lines.
    boolean hasText = sbn.getNotification().extras != null &&
      sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null;
    return (sbn.getNotification().tickerText == null && !hasText);
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    Bundle parsedBundle = new Bundle(3);
    CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
    String senderText = (title != null) ? title.toString() : null;
    CharSequence c = nd.tickerText;
    String prettyText = (c != null) ? c.toString() : null;
    CharSequence[] textLines = (bundle != null) ? bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) : null;

    if(textLines != null) {
      splitSenderAndText(textLines[0].toString(), senderText, parsedBundle);
    } else {
      splitSenderAndText(prettyText, senderText, parsedBundle);
    }

    // The title replaces the sender found by splitting unless it is the literal "Telegram".
    if(senderText != null && !senderText.equals("Telegram"))
      parsedBundle.putString("string_sender", senderText);
    return parsedBundle;
  }
}
