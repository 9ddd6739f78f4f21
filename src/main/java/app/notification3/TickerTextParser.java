/*
 * Accepts notifications that have a non-empty ticker or text extra and reports that text as the
 * ticker. isIgnored and parseBundle share tickerOrText, so the text that was checked is the text
 * that gets parsed.
 */
package app.notification3;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import social.PendingIntentCache;

/**
 * Uses the ticker text, or else the notification text, as contents of the notification. The
 * conversation id is the hash of the content intent's data, or of that text when there is none.
 */
public class TickerTextParser extends BaseNotificationParser {

  /**
   * Hashes the intent's data string, or the text when it is empty or absent, e.g. "abc" gives
   * "96354".
   */
  private static String serverConvId(Notification nd, CharSequence t) {
    PendingIntent pi = nd.contentIntent;
    Intent intent = PendingIntentCache.getIntentFromPendingIntent(pi);

    String serverConvId = (intent == null) ? null : intent.getDataString();
    if(TextUtils.isEmpty(serverConvId))
      serverConvId = Integer.toString(t.hashCode());
    else
      serverConvId = Integer.toString(serverConvId.hashCode());
    return serverConvId;
  }

  private static CharSequence tickerOrText(Notification nd, Bundle b) {
    // A non-empty tickerText takes precedence over the text extra.
    return (!TextUtils.isEmpty(nd.tickerText)) ? nd.tickerText : b.getString(Notification.EXTRA_TEXT);
  }

  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    // A missing notification or extras ignores it before tickerOrText would read them.
    if(sbn.getNotification() == null || sbn.getNotification().extras == null)
      return true;
    else {
      CharSequence t = tickerOrText(sbn.getNotification(), sbn.getNotification().extras);
      return TextUtils.isEmpty(t);
    }
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle b) {
    Bundle parsedBundle = new Bundle(2);
    CharSequence t = tickerOrText(nd, b);
    parsedBundle.putCharSequence("charsequence_ticker_text", t);
    CharSequence serverConvId = serverConvId(nd,t);
    parsedBundle.putCharSequence("server_conv_id", serverConvId);
    return parsedBundle;
  }

}
