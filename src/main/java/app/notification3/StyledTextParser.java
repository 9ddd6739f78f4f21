/*
 * Accepts message or social category notifications that have a non-empty title and text. It
 * resolves the content intent's data string through PendingIntentCache and hands it, with the
 * extras, to parseStyled, which fills the sender, the ticker and the conversation id.
 */
package app.notification3;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import social.PendingIntentCache;

/**
 * Takes the title as sender and the text as message, inserting a colon after the first bold
 * span of the text.
 */
public class StyledTextParser extends BaseNotificationParser {

  @Override
  public boolean isIgnored(StatusBarNotification n, boolean isEnabled) {
    String category = n.getNotification().category;
    Bundle bundle = n.getNotification().extras;
    // Both category checks must fail for the notification to be ignored, so either category is
    // accepted.
    return (bundle == null) ||
      TextUtils.isEmpty(bundle.getCharSequence(Notification.EXTRA_TITLE)) ||
      TextUtils.isEmpty(bundle.getCharSequence(Notification.EXTRA_TEXT)) ||
      ( !Notification.CATEGORY_MESSAGE.equals(category) && !Notification.CATEGORY_SOCIAL.equals(category) );
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    PendingIntent pi = nd.contentIntent;
    Intent intent = PendingIntentCache.getIntentFromPendingIntent(pi);
    // A missing intent leaves sourceUrl null, which makes parseStyled fall back to the sender as
    // the conversation id.
    String sourceUrl = (intent == null) ? null : intent.getDataString();
    return parseStyled(bundle, sourceUrl);
  }

  /**
   * Package-private, so it can be called directly with any extras and URL.
   */
  Bundle parseStyled(Bundle bundle, String sourceUrl) {
    Bundle parsedBundle;
    parsedBundle = new Bundle(3);
    CharSequence sender = bundle.getCharSequence(Notification.EXTRA_TITLE);
    SpannableStringBuilder text = new SpannableStringBuilder(bundle.getCharSequence(Notification.EXTRA_TEXT));
    int len = text.length();
    // Example: "Bob hi" with "Bob" in bold becomes "Bob: hi"; break stops after the first bold
    // span, so only one colon is added.
    for (StyleSpan span : text.getSpans(0, len, StyleSpan.class)) {
      if(span.getStyle() == Typeface.BOLD)  {
        text.insert(text.getSpanEnd(span), ":");
        break;
      }
    }
    String tickerText = text.toString();
    parsedBundle.putCharSequence("string_sender", sender.toString());
    parsedBundle.putCharSequence("charsequence_ticker_text", tickerText);
    // A found data string takes precedence; otherwise the sender title doubles as the conversation
    // id.
    CharSequence serverConvId = (sourceUrl == null) ? sender.toString() : sourceUrl;
    parsedBundle.putCharSequence("server_conv_id", serverConvId);
    return parsedBundle;
  }
}
