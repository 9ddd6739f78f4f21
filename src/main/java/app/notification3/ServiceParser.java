package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class ServiceParser
		extends BaseNotificationParser {
	private Bundle buildSmsExtras(Notification notification) {
		Bundle bundle = new Bundle(2);

		// Post time comes from the notification's when field.
		bundle.putLong("long_post_time", notification.when);

		// check for SMS group
		NotificationCompat.CarExtender extender = new NotificationCompat.CarExtender(notification);
		NotificationCompat.CarExtender.UnreadConversation chat = extender.getUnreadConversation();

		if (chat == null) {
			// individual message
			bundle.putBoolean("boolean_is_sms", true);
		} else {
			// No unread conversation or a single participant counts as a one-to-one SMS; several
			// participants flag a possible group.
			String[] indivs = chat.getParticipants();

			if (indivs.length == 1) {
				bundle.putBoolean("boolean_is_sms", true);
			} else {
				// it has the potential to be an SMS group
				bundle.putBoolean("boolean_is_sms_group", true);
			}
		}

		bundle.putString("force_new_message", Boolean.TRUE.toString());

		return bundle;
	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		// Notifications with category "service" are dropped, ignoring case. A null category is
		// kept.
		return "service".equalsIgnoreCase(sbn.getNotification().category);
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle parsedBundle = new Bundle(4);

		parsedBundle.putCharSequence("string_sender", bundle.getString("android.title"));
		parsedBundle.putCharSequence("charsequence_ticker_text", bundle.getCharSequence("android.text"));

		String convId = sbn.getTag();

		if (!TextUtils.isEmpty(convId)) {
			// The conversation id is the tag text between its first and second colon, trimmed,
			// e.g. "a: 123 :b" gives "123". A tag without a colon is used whole.
			int colonIndex = convId.indexOf(":");

			if (colonIndex > -1) {
				colonIndex++;
				int secondColonIndex = convId.indexOf(":", colonIndex);

				convId = secondColonIndex > -1
						? convId.substring(colonIndex, secondColonIndex).trim()
						: convId.substring(colonIndex, convId.length()).trim();
			}
		}

		parsedBundle.putCharSequence("server_conv_id", convId);

		// SMS extras are merged last and always set force_new_message.
		if (SmsParser.isSmsSender(sbn.getTag())) {
			parsedBundle.putAll(buildSmsExtras(notification));
		}

		return parsedBundle;
	}
}
