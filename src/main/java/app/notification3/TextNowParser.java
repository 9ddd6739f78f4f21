/*
 * Maps the title and text extras to sender and ticker text, skipping notifications that lack a
 * ticker or title, are titled "TextNow", or carry the bigView rebuild flag.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class TextNowParser extends BaseNotificationParser {

  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    Notification notification = sbn.getNotification();
    String sender = notification.extras.getString(Notification.EXTRA_TITLE);
    boolean bigView = notification.extras.getBoolean("android.rebuild.bigView");
    // Any one condition ignores the notification; a missing bigView extra reads as false.
    return TextUtils.isEmpty(notification.tickerText) || TextUtils.isEmpty(sender) || "TextNow".equals(sender) ||
      bigView;

  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    Bundle parsedBundle = new Bundle(2);
    parsedBundle.putCharSequence("charsequence_ticker_text", bundle.getString(Notification.EXTRA_TEXT));
    parsedBundle.putCharSequence("string_sender", bundle.getString(Notification.EXTRA_TITLE));

    return parsedBundle;
  }

}
