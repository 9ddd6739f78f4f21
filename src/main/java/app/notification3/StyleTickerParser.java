package app.notification3;

import android.app.Notification;
import android.os.BaseBundle;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/**
 * Splits the ticker text into a sender line and a message line. Only high-priority BigTextStyle
 * and default-priority InboxStyle notifications are accepted.
 */
public class StyleTickerParser extends BaseNotificationParser {

  /**
   * EXTRA_TEMPLATE holds the style's class name, so styles are compared by these names.
   */
  private static final String bigTextStyleName = Notification.BigTextStyle.class.getName();
  private static final String inboxStyleName = Notification.InboxStyle.class.getName();

  @Override
  public boolean isIgnored(StatusBarNotification n, boolean isEnabled) {
    Notification notification = n.getNotification();
    BaseBundle extras = notification.extras;
    if(extras != null && notification.tickerText != null) {
      String style = extras.getString(Notification.EXTRA_TEMPLATE);
      boolean summaryBigText = (notification.priority == Notification.PRIORITY_HIGH) &&
        bigTextStyleName.equals(style);

      boolean summaryInbox = (notification.priority == Notification.PRIORITY_DEFAULT) &&
        inboxStyleName.equals(style);
      return !(summaryBigText || summaryInbox);
    } else
      return true;
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    Bundle parsedBundle = new Bundle(2);

    // Ticker is expected to have two lines, e.g. "Team\nhi" gives sender "Team" and message "hi";
    // later lines are dropped. A single line gives the sender and an empty message.
    String[] parts = nd.tickerText.toString().split("\n");
    String sender = parts[0];
    String tickerText = parts.length > 1 ? parts[1] : "";
    parsedBundle.putString("string_sender", sender);
    parsedBundle.putString("charsequence_ticker_text", tickerText);
    return parsedBundle;
  }

}
