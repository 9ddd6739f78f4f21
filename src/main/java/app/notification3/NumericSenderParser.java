package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

public class NumericSenderParser
		extends BaseNotificationParser {
	/**
	 * True when the first space-separated word is all digits, e.g. "123 hi" matches, while "a1 hi"
	 * and an empty value do not.
	 */
	private boolean startsWithNumber(CharSequence csq) {
		return !TextUtils.isEmpty(csq)
				&& csq.toString().split(" ")[0].matches("\\d+");
	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		Notification note = sbn.getNotification();
		Bundle bundle = note.extras;

		// Notifications with no extras or no ticker text are always ignored, missed calls
		// included, because parseBundle splits the ticker text.
		if ((bundle == null || bundle.isEmpty())
				|| (TextUtils.isEmpty(note.tickerText))) {
			return true;
		}

		String tag = sbn.getTag();

		// A missed-call tag is kept whatever the title and text hold.
		if ("missed_call".equals(tag)) {
			return false;
		}

		CharSequence max = bundle.getCharSequence("android.title");
		CharSequence cs = bundle.getCharSequence("android.text");

		return startsWithNumber(max)
				|| (TextUtils.isEmpty(max))
				|| (TextUtils.isEmpty(cs));
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification note, Bundle bundle) {
		Bundle parsedBundle = new Bundle(3);

		// "Ann: hi" splits into "Ann" and " hi"; only the second piece becomes the body, with its
		// leading space kept.
		String[] splitIt = note.tickerText.toString().split(":", 2);

		if ("missed_call".equals(sbn.getTag())) {
			parsedBundle.putString("string_sender", splitIt[0]);
			parsedBundle.putString("charsequence_ticker_text",
					splitIt.length > 1 ? splitIt[1] : note.tickerText.toString());
			parsedBundle.putString("server_conv_id", "missed_call");
			parsedBundle.putString("force_new_message", Boolean.TRUE.toString());

		} else if (splitIt.length > 1) {
			parsedBundle.putString("string_sender", bundle.getString("android.title"));
			parsedBundle.putString("charsequence_ticker_text", splitIt[1]);

		} else {
			parsedBundle.putString("string_sender", bundle.getString("android.title"));
			parsedBundle.putString("charsequence_ticker_text", note.tickerText.toString());
		}

		return parsedBundle;
	}
}
