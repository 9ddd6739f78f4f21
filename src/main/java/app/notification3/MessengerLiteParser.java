package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class MessengerLiteParser extends BaseNotificationParser {
	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		String sender = bundle.getString("android.title");
		String text = bundle.getString("android.text");
		CharSequence[] lines = bundle.getCharSequenceArray("android.textLines");
		boolean hasLines = lines != null;

		if (hasLines) {
			// The last text line replaces android.text.
			text = lines[lines.length - 1].toString();

			// Rewrites happen only for this literal title, compared ignoring case.
			boolean is_messenger = !TextUtils.isEmpty(sender) && sender.equalsIgnoreCase("Messenger Lite");

			if (is_messenger) {
				int colonIndex = text.indexOf(":");
				int atSignIndex = text.indexOf("@");

				// A colon counts only if text follows it. An '@' before that colon marks a group,
				// e.g. "Ann @ Team: hi" gives sender "Team" and body "Ann: hi", while "Ann: hi"
				// gives sender "Ann" and body "hi".
				boolean isGroupLegitimate = colonIndex > -1 && colonIndex < text.length() - 1;
				boolean isGroup = atSignIndex > -1 && atSignIndex < colonIndex && atSignIndex < text.length() - 1;

				if (isGroupLegitimate) {
					StringBuilder builderNew = new StringBuilder();

					if (isGroup) {
						builderNew.append(text.substring(0, atSignIndex).trim());
						builderNew.append(":").append(" ");
						sender = text.substring(atSignIndex + 1, colonIndex).trim();
					} else {
						sender = text.substring(0, colonIndex).trim();
					}

					builderNew.append(text.substring(colonIndex + 1, text.length()).trim());
					text = builderNew.toString();
				}
			}
		}

		Bundle b = new Bundle(2);
		b.putCharSequence("string_sender", sender);
		b.putCharSequence("charsequence_ticker_text", text);

		return b;
	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		return false;
	}
}
