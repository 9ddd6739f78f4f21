/*
 * Accepts notifications whose title and text extras are both non-empty and maps them to sender and
 * ticker text, with the notification id as conversation id.
 */
package app.notification3;

import android.app.Notification;
import android.os.BaseBundle;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class ExtrasStringParser extends BaseNotificationParser {
  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    BaseBundle bundle = sbn.getNotification().extras;
    // These are the same keys parseBundle reads, so an accepted notification has a sender and a
    // message.
    return (bundle == null) ||
      TextUtils.isEmpty(bundle.getString(Notification.EXTRA_TITLE)) ||
      TextUtils.isEmpty(bundle.getString(Notification.EXTRA_TEXT));
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle b) {
    Bundle parsedBundle;
    parsedBundle = new Bundle(3);
    String sender = b.getString(Notification.EXTRA_TITLE);
    String tickerText = b.getString(Notification.EXTRA_TEXT);
    parsedBundle.putString("string_sender", sender);
    parsedBundle.putString("charsequence_ticker_text", tickerText);
    // The notification id becomes the conversation id as text, e.g. 7 gives "7".
    String serverConvId = String.valueOf(n.getId());
    parsedBundle.putString("server_conv_id", serverConvId);
    return parsedBundle;
  }

}
