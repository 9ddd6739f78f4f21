package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class TextOnlyParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		// Nothing is ignored.
		return false;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		// Only the body is set; no sender or conversation id.
		Bundle parsedBundle = new Bundle(1);
		parsedBundle.putCharSequence("charsequence_ticker_text", bundle.getString("android.text"));

		return parsedBundle;
	}
}
