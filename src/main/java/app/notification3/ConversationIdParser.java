/*
 * Turns a message notification's extras into a bundle with the ticker text, the conversation title
 * as conversation id, and the title as sender.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class ConversationIdParser extends BaseNotificationParser {

  // Only notifications with id 0 or 2 are parsed
  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    final int id = sbn.getId();
    return (id != 0) && (id != 2);
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    Bundle parsedBundle = new Bundle(3);

    CharSequence text = bundle.getCharSequence(Notification.EXTRA_TEXT);
    // An empty or missing text extra falls back to the notification's own tickerText, which may
    // itself be null.
    if(!TextUtils.isEmpty(text))
      parsedBundle.putCharSequence("charsequence_ticker_text", text.toString());
    else
      parsedBundle.putCharSequence("charsequence_ticker_text", nd.tickerText);
    // The conversation id and sender keys are only written when non-empty, so readers must treat
    // both as optional.
    String conversationTitle = bundle.getString(Notification.EXTRA_CONVERSATION_TITLE);
    if(!TextUtils.isEmpty(conversationTitle))
      parsedBundle.putCharSequence("server_conv_id", conversationTitle);
    String sender = bundle.getString(Notification.EXTRA_TITLE);
    if(!TextUtils.isEmpty(sender))
      parsedBundle.putCharSequence("string_sender", sender);
    return parsedBundle;
  }
}
