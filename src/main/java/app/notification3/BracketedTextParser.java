package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BracketedTextParser
		extends BaseNotificationParser {
	/**
	 * matches() needs the whole text to be one bracketed run with at least one character inside,
	 * e.g. "[Photo]".
	 */
	private static final Pattern BRACKET_PATTERN = Pattern
			.compile("\\[.+\\]");

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		Notification note = sbn.getNotification();

		Bundle bundle = NotificationCompat.getExtras(note);
		String text = bundle.getString("android.text");
		String title = bundle.getString("android.title");

		if (StringUtils.isNotEmpty(text) && StringUtils.isNotEmpty(title)
				&& !TextUtils.isEmpty(note.tickerText)) {
			// A leading "title : " is dropped before matching, so "Ann : [Photo]" tests "[Photo]"
			// and is ignored.
			text = StringUtils.removeStart(text, title + " : ");

			return BRACKET_PATTERN.matcher(text).matches();
		}

		return true;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		CharSequence sender = bundle.getCharSequence("android.title");
		String text = bundle.getString("android.text");

		if (sender != null) {
			text = StringUtils.removeStart(text, sender.toString() + " : ");
		}

		Bundle parsedBundle = new Bundle();
		parsedBundle.putCharSequence("string_sender", sender);
		parsedBundle.putCharSequence("charsequence_ticker_text", text);

		// A ticker equal to "text sender" marks the message as new.
		if (TextUtils.equals(notification.tickerText, text + " " + sender)) {
			parsedBundle.putCharSequence("force_new_message", Boolean.TRUE.toString());
		}

		return parsedBundle;
	}
}
