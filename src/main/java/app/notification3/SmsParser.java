/*
 * Parses SMS and MMS app notifications and chooses a parser for each package. forPackage returns
 * null for two messenger packages, gives several known apps their own subclasses and gives any
 * other package a plain SmsParser, caching the result by package name. parseBundle records the
 * post time and an attachment flag, then routes through isGroupConversation to groupBundle or
 * singleBundle. It adds a conversation id from the tag for one messaging package and always marks
 * the result as a new message; subclasses can override the protected helpers.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;

import app.sms.AndroidMmsParser;
import app.sms.ChompSmsParser;
import app.sms.SamsungMessagesParser;
import app.sms.TextraParser;
import app.sms.YaataParser;
import resources.AppResources;

public class SmsParser extends BaseNotificationParser {

	protected static final CharSequence mmsMarker = "<MMS>";

	/**
	 * Filled lazily by forPackage, so each package name maps to one parser instance that is reused
	 * on later calls.
	 */
	private static final HashMap<String,BaseNotificationParser> parserCache = new HashMap<>();


	public static BaseNotificationParser forPackage(String packageName) {
		// These two packages are checked before the cache and return null every time, so callers
		// must handle a null parser.
		if("com.facebook.orca".equals(packageName)) {
			return null;
		} else if("org.thoughtcrime.securesms".equals(packageName)) {
			return null;
		}


		BaseNotificationParser result = parserCache.get(packageName);
		if(result != null)
			return result;

		// The three packages listed just above the default share the base SmsParser.
		switch(packageName) {
			case "com.textra":
				result = new TextraParser();
				break;
			case "rpkandrodev.yaata":
				result = new YaataParser();
				break;
			case "com.p1.chompsms":
				result = new ChompSmsParser();
				break;
			case "com.samsung.android.messaging":
				result = new SamsungMessagesParser();
				break;
			case "com.android.mms":
				result = new AndroidMmsParser();
				break;
			case "com.verizon.messaging.vzmsgs":
			case "com.google.android.apps.messaging":
			case "com.moez.qksms":
			default:
				result = new SmsParser();
				break;
		}
		parserCache.put(packageName, result);
		return result;
	}

	/**
	 * Example: "Bob:SMS" lowercases and splits into [bob, sms], so it counts; "SMS from Bob" does
	 * not.
	 */
	static boolean isSmsSender(String sender) {
		return containsToken(sender, ":", "sms");
	}

	/**
	 * tokenRegex is a regular expression, and a null or empty input gives false before any split.
	 */
	static boolean containsToken(String x, String tokenRegex, String token) {
		if(TextUtils.isEmpty(x)) {
			return false;
		}
		String[] tokens = x.toLowerCase().split(tokenRegex);
		// A string made only of separators, such as "::", splits into an empty array, hence the
		// length check.
		return tokens.length > 0 && Arrays.asList(tokens).contains(token);
	}

	@Override
	public boolean isIgnored(StatusBarNotification sbn, boolean isEnabled) {
		if("com.google.android.apps.messaging".equalsIgnoreCase(sbn.getPackageName())){
			// A tag with at most two colon-separated parts is ignored: "a:b" is skipped, "a:b:c"
			// is parsed.
			if(sbn.getTag() != null && sbn.getTag().split(":").length <= 2) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Bundle parseBundle(StatusBarNotification n, Notification nd, Bundle bundle) {
		// Reads nd.extras throughout rather than the bundle argument.
		Bundle extras = nd.extras;
		Bundle parsedBundle = new Bundle(4);
		parsedBundle.putLong("long_post_time", nd.when);
		CharSequence sender = nd.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence conversationTitle = nd.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
		// A picture extra counts as an attachment and also switches group tickers to tickerText
		// through tickerFor.
		boolean containsImage = nd.extras.containsKey(Notification.EXTRA_PICTURE);
		parsedBundle.putBoolean("boolean_has_attachment", containsImage);
		if(isGroupConversation(extras,sender)) {
			parsedBundle.putBoolean("boolean_is_sms_group", true);
			parsedBundle.putAll(groupBundle(nd, sender, conversationTitle, containsImage));
		} else {
			parsedBundle.putBoolean("boolean_is_sms", true);
			parsedBundle.putAll(singleBundle(nd, sender, extras));
		}


		// Null for every other package, in which case no conversation id key is written.
		String SonversationId = conversationId(n);
		if(SonversationId != null) {
			parsedBundle.putCharSequence("server_conv_id", SonversationId);
		}

		parsedBundle.putString("force_new_message", Boolean.TRUE.toString());

		return parsedBundle;
	}

	/**
	 * Returns channel constants from AppResources for subclasses to use.
	 */
	protected int pickChannel(boolean isGroupMessage) {
		if(isGroupMessage)
			return AppResources.groupChannel;
		else return AppResources.singleChannel;
	}

	protected String conversationId(StatusBarNotification n) {
		if("com.google.android.apps.messaging".equalsIgnoreCase(n.getPackageName()) && n.getTag() != null){
			String[] splits = n.getTag().split(":");
			// The last tag segment is the id, e.g. "x:y:42" gives "42".
			return splits[splits.length-1];
		}
		return null;
	}

	protected Bundle groupBundle(Notification nd, CharSequence title, CharSequence convTitle, boolean containsImage) {
		Bundle parsedBundle = new Bundle(2);
		// The conversation title takes precedence over the title; if both are null, no sender key
		// is written.
		if(convTitle != null)
			parsedBundle.putCharSequence("string_sender", convTitle.toString());
		else if(title != null)
			parsedBundle.putCharSequence("string_sender", title.toString());
		parsedBundle.putCharSequence("charsequence_ticker_text", tickerFor(containsImage, nd));
		return parsedBundle;
	}

	/**
	 * With an image, the notification's tickerText is used; otherwise the text extra is used, and
	 * either may be null.
	 */
	protected CharSequence tickerFor(boolean containsImage, Notification nd) {
		if(containsImage)
			return nd.tickerText;
		else return nd.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	protected Bundle singleBundle(Notification nd, CharSequence title, Bundle extras) {
		Bundle parsedBundle = new Bundle(2);
		String sender;
		CharSequence tickerText;

		// title may be null here; then the sender is null.
		sender = title != null ? title.toString() : null;
		if(extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
			// the last line of the big text is the newest message
			String source = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
			// Example: "hi\nhow are you" gives "how are you".
			String[] parts = source.split("\n");
			tickerText = parts[parts.length-1];
		} else {
			tickerText = extras.getCharSequence(Notification.EXTRA_TEXT);
		}

		parsedBundle.putCharSequence("string_sender", sender);
		parsedBundle.putCharSequence("charsequence_ticker_text", tickerText);
		return parsedBundle;
	}

	/**
	 * Any one of three signals marks a group, e.g. a title "Ann, Bob" counts through its comma.
	 */
	protected boolean isGroupConversation(Bundle extras, CharSequence title) {
		return extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)
				|| extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)
				|| (title != null && title.toString().contains(","));
	}
}
