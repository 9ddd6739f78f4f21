package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.Arrays;

public class SummaryParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		// Only notifications with id 3 are skipped.
		return sbn.getId() == 3;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		String texts = bundle.getString("android.summaryText");
		String title = bundle.getString("android.title");
		String text = bundle.getString("android.text");

		// With a summary the body gets a "title: " prefix, and the sender becomes the
		// comma-separated summary names, sorted and joined by ", ". For example, "Bo,Al" gives
		// "Al, Bo".
		if (!TextUtils.isEmpty(texts)) {
			text = title + ": " + text;

			String[] unique = texts.split(",");
			Arrays.sort(unique);
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < unique.length - 1; i++) {
				builder.append(unique[i]).append(",").append(" ");
			}

			builder.append(unique[unique.length - 1]);
			title = builder.toString();
		}

		Bundle parsedBundle = new Bundle(2);
		parsedBundle.putCharSequence("charsequence_ticker_text", text);
		parsedBundle.putCharSequence("string_sender", title);

		return parsedBundle;
	}
}
