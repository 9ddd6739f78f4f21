package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public abstract class BigTextParser
		extends BaseNotificationParser {
	private String trimTitle(String input) {
		String trimmed = input.trim();
		if (trimmed.endsWith(":")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
			int left = findDirectionMarker(trimmed);

			if (left > -1) {
				int right = trimmed.indexOf('\u202C');
				if (right > -1) {
					trimmed = trimmed.substring(left + 1, right);
				}
			}
		}
		return trimmed;
	}

	private Bundle buildBundle(CharSequence sender, CharSequence text, CharSequence id) {
		Bundle b = new Bundle(3);

		b.putCharSequence("string_sender", sender);
		b.putCharSequence("charsequence_ticker_text", text);
		b.putCharSequence("server_conv_id", id);

		return b;
	}

	private Bundle parseBigText(Bundle extra, String id) {
		CharSequence sender;
		CharSequence text = extra.getCharSequence("android.text");
		CharSequence bigText = extra.getCharSequence("android.bigText");

		// The "" default means trimTitle never sees null.
		sender = extra.getCharSequence("android.title", "");
		sender = trimTitle(sender.toString());

		if (!TextUtils.isEmpty(bigText)) {
			// keep only the part after " @ "
			int index = TextUtils.indexOf(sender, " @ ");
			if (index > -1) {
				// Skipping three characters drops " @ " itself, e.g. "Team @ Ann" gives "Ann".
				sender = TextUtils.substring(sender, index + 3, sender.length());
			}
			text = bigText;
		}

		// Without a tag the sender doubles as conversation id.
		return buildBundle(sender, text, TextUtils.isEmpty(id) ? sender : id);
	}

	private int findDirectionMarker(String in) {
		int left = in.indexOf('\u202A');
		if (left > -1) {
			return left;
		}
		return in.indexOf('\u202B');
	}

	/**
	 * Call bundles swap the fields: the text becomes the sender and the title the body, with the
	 * id fixed at "7".
	 */
	private Bundle buildCallBundle(Bundle bundle) {
		return buildBundle(bundle.getCharSequence("android.text"),
				bundle.getCharSequence("android.title"),
				String.valueOf(7));

	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		Notification note = sbn.getNotification();
		String category;
		Bundle bundle = NotificationCompat.getExtras(note);
		String text = bundle.getString("android.text");
		String title;

		title = bundle.getString("android.summaryText");
		category = NotificationCompat.getCategory(note);

		boolean isCall = !TextUtils.isEmpty(category)
				&& category.equals(Notification.CATEGORY_CALL);
		boolean isEqual = !TextUtils.isEmpty(title)
				&& title.equals(text);
		boolean isProgress = !TextUtils.isEmpty(category)
				&& category.equals(Notification.CATEGORY_PROGRESS);
		// if the notification can be hidden in the status bar, don't trigger it.
		boolean isMin = note.priority == Notification.PRIORITY_MIN;

		if (isEqual || isProgress || isMin) {
			// skip duplicated summaries, progress and minimum priority notifications
			return true;
		}

		if (isCall) {
			// calls are only kept for notification id 7
			return 7 != sbn.getId();
		}
		// Everything else is kept only with sort key "1" and a tag, or with high priority and the
		// BigTextStyle template.
		return !(("1".equals(note.getSortKey())
				&& sbn.getTag() != null)
				|| (note.priority == Notification.PRIORITY_HIGH
				&& Notification.BigTextStyle.class.getName().equals(bundle.getString(Notification.EXTRA_TEMPLATE))));
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		String category = NotificationCompat.getCategory(notification);
		// "call" is the value of Notification.CATEGORY_CALL, matching the check in isIgnored.
		return "call".equals(category)
				? buildCallBundle(bundle)
				: parseBigText(bundle, sbn.getTag());
	}
}
