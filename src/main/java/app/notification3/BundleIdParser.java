package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class BundleIdParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		int sbnId = sbn.getId();

		// Only ids 16880000 and 110000 are ignored.
		return sbnId != 15880002 && (sbnId == 16880000 || sbnId == 110000);
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle parsedBundle = new Bundle(3);
		parsedBundle.putCharSequence("charsequence_ticker_text", bundle.getCharSequence("android.text"));

		CharSequence csq = bundle.getCharSequence("android.title");
		// The sender key is left out entirely when there is no title.
		if (csq != null) {
			parsedBundle.putCharSequence("string_sender", csq);
		}

		parsedBundle.putCharSequence("server_conv_id", bundle.getString("bundle_id"));

		return parsedBundle;
	}
}
