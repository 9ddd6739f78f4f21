package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class NullTickerParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		// Only a null ticker is skipped; an empty ticker is still parsed.
		return sbn.getNotification().tickerText == null;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle b = new Bundle(2);
		b.putCharSequence("charsequence_ticker_text", bundle.getCharSequence("android.text"));

		String tickerText = bundle.getString("android.title");

		if (tickerText != null) {
			// The sender is the title cut before its first '(', e.g. "Ann (3)" gives "Ann " with
			// the trailing space kept.
			int index = tickerText.indexOf('(');

			if (index > -1) {
				tickerText = tickerText.substring(0, index);
			}
		}

		b.putCharSequence("string_sender", tickerText);

		return b;
	}
}
