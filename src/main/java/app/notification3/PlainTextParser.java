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
		// Values are read with getString, so non-String title or text comes out null.
		Bundle hax = new Bundle(2);

		hax.putCharSequence("charsequence_ticker_text", bundle.getString("android.text"));
		hax.putCharSequence("string_sender", bundle.getString("android.title"));

		return hax;
	}
}
