package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class ZeroIdParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		// Only notifications with id 0 are skipped.
		return sbn.getId() == 0;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle b = new Bundle(3);
		b.putCharSequence("charsequence_ticker_text", bundle.getCharSequence("android.text"));
		CharSequence title = bundle.getCharSequence("android.title");
		b.putCharSequence("string_sender", title != null ? title.toString() : null);
		// The notification id, as a decimal string, serves as the conversation id.
		b.putCharSequence("server_conv_id", Integer.toString(sbn.getId()));
		return b;
	}
}
