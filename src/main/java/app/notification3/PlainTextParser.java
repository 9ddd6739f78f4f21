package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class PlainTextParser
		extends BaseNotificationParser {
	/**
	 * Nothing is ignored.
	 */
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		return false;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle parsedBundle = new Bundle(2);

		parsedBundle.putCharSequence("charsequence_ticker_text", bundle.getCharSequence("android.text"));
		CharSequence title = bundle.getCharSequence("android.title");
		parsedBundle.putCharSequence("string_sender", title != null ? title.toString() : null);

		return parsedBundle;
	}
}
