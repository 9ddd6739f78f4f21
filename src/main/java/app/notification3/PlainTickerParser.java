/*
 * Accepts every notification and passes its tickerText, possibly null, through as the only key,
 * leaving sender and conversation id unset.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class PlainTickerParser extends BaseNotificationParser {

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    Bundle parsedBundle = new Bundle(1);
    parsedBundle.putCharSequence("charsequence_ticker_text", nd.tickerText);
    return parsedBundle;
  }

  @Override
  public boolean isIgnored(StatusBarNotification n, boolean isEnabled) {
    return false;
  }

}
