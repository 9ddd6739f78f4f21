package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

/**
 * For notifications that may use a SpannableString as their content text.
 * A colon is inserted after the first TextAppearanceSpan.
 */
public class SpannedTextParser
		extends BaseNotificationParser {
	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean trigger) {
		Notification note = sbn.getNotification();
		Bundle bundle = note.extras;

		// A tag is required because it becomes the conversation id. A non-empty title and text are
		// required too.
		return sbn.getTag() == null
				|| (bundle == null)
				|| TextUtils.isEmpty(bundle.getCharSequence("android.title"))
				|| TextUtils.isEmpty(bundle.getCharSequence("android.text"));
	}

	@Override
	public Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle bundle) {
		Bundle b = new Bundle(3);
		CharSequence content = bundle.getCharSequence("android.text");

		// Only a SpannableString is rewritten; a plain String or any other CharSequence passes
		// through as is.
		if (SpannableString.class.isInstance(content)) {
			SpannableStringBuilder builder = new SpannableStringBuilder(content);
			TextAppearanceSpan[] spans = builder.getSpans(0, builder.length(), TextAppearanceSpan.class);

			if (spans.length > 0) {
				// A colon goes where the first returned appearance span ends, so a styled "Ann"
				// followed by " hi" becomes "Ann: hi".
				builder.insert(builder.getSpanEnd(spans[0]), ":");
			}

			// toString drops the spans, leaving plain text for the body.
			content = builder.toString();
		}

		b.putString("string_sender", bundle.getString("android.title"));
		b.putCharSequence("charsequence_ticker_text", content);
		b.putString("server_conv_id", sbn.getTag());

		return b;
	}
}
