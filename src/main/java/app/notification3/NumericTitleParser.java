/*
 * Maps the title and text extras to sender and trimmed ticker text. It skips notifications whose
 * title is empty, or starts with a digit and contains a space.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class NumericTitleParser extends BaseNotificationParser {
  @Override
  public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
    Bundle bundle = NotificationCompat.getExtras(sbn.getNotification());
    String title = bundle.getString(Notification.EXTRA_TITLE);
    // Example: "3 new" is ignored, while "Alice Smith" and "Alice" are accepted.
    return TextUtils.isEmpty(title) || (title.indexOf(" ") > -1 && Character.isDigit(title.charAt(0)));
  }

  @Override
  public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
    String tickerText = bundle.getString(Notification.EXTRA_TEXT, "").trim();
    String title = bundle.getString(Notification.EXTRA_TITLE, "");
    // Drops everything up to and including the first space: "Alice Smith" gives "Smith", and a
    // title with no space (indexOf -1, so substring(0)) is kept whole.
    String digitPrefixedTitle = title.substring(title.indexOf(" ") + 1);
    Bundle parsedBundle = new Bundle(2);
    parsedBundle.putString("charsequence_ticker_text", tickerText);
    parsedBundle.putString("string_sender", digitPrefixedTitle);
    return parsedBundle;
  }
}
