package app.notification3;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import social.PendingIntentCache;

public class MediaParser
		extends BaseNotificationParser {
	private Bundle buildBundle(String sender, String text, String server_conv_id) {
		Bundle parsedBundle = new Bundle(3);
		parsedBundle.putString("string_sender", sender);
		parsedBundle.putString("charsequence_ticker_text", text);
		parsedBundle.putString("server_conv_id", server_conv_id);
		return parsedBundle;
	}

	/**
	 * The conversation id defaults to the fallback id followed by the text, e.g. "1700" and "hi"
	 * give "1700hi". If the first &-separated field of the intent data contains "media" and an
	 * '=', the part after the first '=' wins instead, e.g. "x?media=42&b=1" gives "42".
	 */
	private Bundle buildMediaBundle(String imageData, String sender, String text, String fallbackConvId) {
		String conv_id = fallbackConvId + text;

		if (!TextUtils.isEmpty(imageData)) {
			String[] split = imageData.split("&");

			if (split.length > 0 && split[0].contains("media")) {
				int equals = TextUtils.indexOf(split[0], '=');

				if (equals > -1) {
					conv_id = TextUtils.substring(split[0], equals + 1, split[0].length());
				}
			}
		}

		return buildBundle(sender, text, conv_id);
	}

	// sender is the first word (without a trailing colon), the message follows the first colon
	private Bundle parseSenderText(String convId, String text) {
		int spaceIndex = TextUtils.indexOf(text, " ");
		int colonIndex = TextUtils.indexOf(text, ":");

		String sender = TextUtils.substring(text, 0, spaceIndex);
		String scrapeText = TextUtils.substring(text, spaceIndex + 1, text.length());

		// With a colon the body starts two characters after it, skipping ": ". The sender drops
		// its last character only when the colon comes before the first space, e.g. "Ann: hi"
		// gives sender "Ann" and body "hi".
		if (colonIndex > -1) {
			scrapeText = TextUtils.substring(text, colonIndex + 2, text.length());

			if (spaceIndex > colonIndex) {
				sender = TextUtils.substring(sender, 0, sender.length() - 1);
			}
		}

		return buildBundle(sender, scrapeText, convId);
	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		Notification note = sbn.getNotification();
		Bundle bundle = note.extras;

		// A tag plus a String title and text are required, because parseFallback splits the tag
		// and reads both values.
		return TextUtils.isEmpty(sbn.getTag())
				|| (bundle == null)
				|| TextUtils.isEmpty(bundle.getString("android.title"))
				|| TextUtils.isEmpty(bundle.getString("android.text"));
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Intent i = PendingIntentCache.getIntentFromPendingIntent(notification.contentIntent);
		String imageData = i == null ? null : i.getDataString();

		return parseFallback(sbn, bundle, imageData);
	}

	Bundle parseFallback(StatusBarNotification sbn, Bundle extras, String imageData) {
		String[] split = sbn.getTag().split(";");
		String sender = extras.getString("android.title");
		String text = extras.getString("android.text");

		// A tag with a ';' supplies its second field as conversation id and the sender is taken
		// from the text. Otherwise the title is the sender and the post time seeds the id.
		if (split.length > 1 && !TextUtils.isEmpty(text)) {
			return parseSenderText(split[1], text);
		} else {
			return buildMediaBundle(imageData, sender, text, String.valueOf(sbn.getPostTime()));
		}
	}
}
