/*
 * Accepts notifications whose ticker text splits into exactly two lines and whose title and text
 * extras are non-empty, plus any with id -7 once extras exist. parseBundle stores the title, the
 * text and the notification id as strings for sender, ticker text and conversation id.
 */
package app.notification3;

import android.app.Notification;
import android.os.BaseBundle;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class NewlineNotificationParser extends BaseNotificationParser {
    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        BaseBundle bundle = sbn.getNotification().extras;
        boolean b = bundle == null;

        if (b) {
            return true;
        }

        if (sbn.getId() == -7) {
            return false;
        }

        CharSequence tickerText = sbn.getNotification().tickerText;
        String ticker = tickerText == null ? null : tickerText.toString();

        if (TextUtils.isEmpty(ticker)) {
            return true;
        }

        // "A\nB" gives two parts and can pass, while "A\nB\nC" or one line is ignored; split drops
        // trailing empty parts, so "A\n" yields one part.
        String[] split = ticker.split("\n");

        return !(split.length == 2
            && !TextUtils.isEmpty(bundle.getString(Notification.EXTRA_TITLE))
            && !TextUtils.isEmpty(bundle.getString(Notification.EXTRA_TEXT)));
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        Bundle persistable = new Bundle(3);
        int id = sbn.getId();
        persistable.putString("string_sender",
                info.getString(Notification.EXTRA_TITLE));
        persistable.putString("charsequence_ticker_text",
                info.getString(Notification.EXTRA_TEXT));
        persistable.putString("server_conv_id", String.valueOf(id));

        return persistable;
    }

}
