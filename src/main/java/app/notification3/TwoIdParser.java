package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class TwoIdParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		// Only notifications with id 2 are skipped.
		return sbn.getId() == 2;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle parsedBundle = new Bundle(2);
		// Reading CharSequence keeps any spans on the title and text.
		parsedBundle.putCharSequence("charsequence_ticker_text", bundle.getCharSequence("android.text"));
		parsedBundle.putCharSequence("string_sender", bundle.getCharSequence("android.title"));
		return parsedBundle;
	}
}
