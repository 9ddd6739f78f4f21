/*
 * Splits a title that may hold a quoted subject and a u/ name into sender, text and conversation
 * id. isIgnored drops notifications that lack a title or text, or whose title matches the r/
 * pattern. parseBundle sorts the title into a single word, a title whose sender comes from its
 * words, a quoted title starting with a u/ name, or the subreddit case. buildBundle then assembles
 * the three string fields from that choice.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class QuotedTitleNotificationParser extends BaseNotificationParser {
    /**
     * Matches a whole title of non-digit characters followed by r/ and a name with no spaces, such
     * as "New in r/foo"; such titles are ignored.
     */
    private static final Pattern subredditPattern = Pattern
            .compile("^[\\D]+r/+\\S+$");
    /**
     * Used with find, so it matches anywhere, such as the u/bob inside "x u/bob y".
     */
    private static final Pattern userPattern = Pattern
            .compile("u/[_a-zA-Z0-9-]+");

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        String text = info.getString(Notification.EXTRA_TEXT);
        // Defaults to "" so the index and split calls below never see null.
        String title = info.getString(Notification.EXTRA_TITLE, "");
        int firstQuote = TextUtils.indexOf(title, '\"');
        int lastQuote = TextUtils.lastIndexOf(title, '\"');
        String[] titleParts = title.split(" ");
        // A title with no space is used whole as both sender and id.
        boolean noSenderSpecified = titleParts.length == 1;

        // The sender comes from the title's words when there is no u/ name, a quote is missing or
        // sits at index 0, or there is only one quote.
        boolean senderInTicker = !noSenderSpecified
                && (!userPattern.matcher(title).find() || firstQuote <= 0
                || lastQuote <= 0 || firstQuote == lastQuote);
        // A title with proper quotes counts as subreddit unless its first word is exactly a u/
        // name.
        boolean subreddit = !noSenderSpecified
                && !senderInTicker
                && !userPattern.matcher(titleParts[0]).matches();

        return buildBundle(text, title, firstQuote, lastQuote,
                titleParts, noSenderSpecified, senderInTicker, subreddit);
    }

    private Bundle buildBundle(String text, String title,
                               int firstQuote, int lastQuote, String[] titleParts,
                               boolean noSenderSpecified, boolean senderInTicker, boolean subreddit) {
        String sender;
        String serverConvId;

        // Reads the first word after the closing quote: `New "Hi"
        // u/bob` gives sender "u/bob" and text "Hi - " followed by the body.
        if (subreddit) {
            text = TextUtils.substring(title, firstQuote + 1, lastQuote)
                    + " - " + text;
            sender = title.substring(lastQuote + 1).trim().split(" ")[0];
            serverConvId = sender;
        } else if (!noSenderSpecified && !senderInTicker) {
            sender = title;
            serverConvId = TextUtils.substring(title,
                    firstQuote + 1, lastQuote);
        } else {
            // A one-word title is both sender and id.
            serverConvId = sender = title;
        }

        // The first word of the title goes in front of the text, everything after the second word is the sender.
        if (senderInTicker) {
            // "Reply from u/bob" gives sender "u/bob" and text "Reply: " plus the body; with only
            // one space the second search returns -1 and the whole title becomes the sender.
            sender = title.substring(title.indexOf(" ",
                    title.indexOf(" ") + 1) + 1);

            text = title.substring(0, title.indexOf(" ")) + ": " + text;

            serverConvId = sender;
        }

        Bundle persistable = new Bundle(3);
        persistable.putString("string_sender", sender);
        persistable.putString("charsequence_ticker_text", text);
        persistable.putString("server_conv_id", serverConvId);

        return persistable;
    }

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        Bundle info = sbn.getNotification().extras;
        boolean ignored = true;

        if (info != null) {
            CharSequence title = info.getString(Notification.EXTRA_TITLE);
            CharSequence text = info.getString(Notification.EXTRA_TEXT);

            ignored = TextUtils.isEmpty(title) || TextUtils.isEmpty(text)
                    || subredditPattern.matcher(title).matches();
        }

        return ignored;
    }
}
