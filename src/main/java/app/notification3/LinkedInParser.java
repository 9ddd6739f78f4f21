package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class LinkedInParser
		extends BaseNotificationParser {
	/**
	 * The body is "title text", or the text alone when the title is empty.
	 */
	private Bundle buildFromTitleAndText(Bundle bundle) {
		Bundle parsedBundle = new Bundle(1);
		StringBuilder builder = new StringBuilder();

		if (!TextUtils.isEmpty(bundle.getString("android.title"))) {
			builder.append(bundle.getString("android.title")).append(" ");
		}

		builder.append(bundle.getString("android.text"));

		parsedBundle.putCharSequence("charsequence_ticker_text", builder.toString());

		return parsedBundle;
	}

	private Bundle buildPrefixed(String s, Bundle bundle) {
		Bundle parsedBundle = new Bundle(1);

		if (!TextUtils.isEmpty(s)) {
			String opener = bundle.getString("android.title");

			// A first line that starts with this phrase gets the title in front, giving e.g. "Ann
			// has sent you a new message".
			if (!TextUtils.isEmpty(opener) && s.startsWith("has sent you a new message")) {
				s = opener + " " + s;
			}
		}

		parsedBundle.putCharSequence("charsequence_ticker_text", s);

		return parsedBundle;
	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		return false;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		CharSequence[] lines = bundle.getCharSequenceArray("android.textLines");

		// the first text line wins if there is one
		if (lines != null && lines.length > 0) {
			return buildPrefixed(lines[0].toString(), bundle);
		}

		// Order is first text line, then ticker text, and title plus text only when the ticker is
		// empty. Every result holds only the body key.
		if (TextUtils.isEmpty(notification.tickerText)) {
			return buildFromTitleAndText(bundle);
		}

		// use the ticker text
		Bundle parsedBundle = new Bundle(1);

		parsedBundle.putCharSequence("charsequence_ticker_text", notification.tickerText);

		return parsedBundle;
	}
}
