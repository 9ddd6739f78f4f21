/*
 * Accepts every notification and reports its tickerText, which may be null, as the ticker, marked
 * so that it is treated as a new message.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class ForcedTickerParser extends BaseNotificationParser {

  @Override
  public boolean isIgnored(StatusBarNotification n, boolean isEnabled) {
    return false;
  }

  @Override
  public Bundle parseBundle(StatusBarNotification sbn, Notification n, Bundle bundle) {
    Bundle parsedBundle = new Bundle(2);
    parsedBundle.putCharSequence("charsequence_ticker_text", n.tickerText);
    // This stores the string "true", not a boolean value.
    parsedBundle.putString("force_new_message", Boolean.TRUE.toString());
    return parsedBundle;
  }

}
