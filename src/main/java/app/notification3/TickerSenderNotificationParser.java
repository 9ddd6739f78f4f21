/*
 * Splits a ticker of the form "sender: text" into sender and text, and also handles a sender in
 * parentheses just before the colon. isIgnored requires ticker text and a title. parseBundle finds
 * the first colon and asks isSenderPrefixed whether a sender in parentheses comes before it.
 * findClosingParen then finds where that sender starts.
 */
package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public class TickerSenderNotificationParser extends BaseNotificationParser {

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        Notification n = sbn.getNotification();
        String title = n.extras.getString(Notification.EXTRA_TITLE);

        return n.tickerText == null || title == null;
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        String ticker = n.tickerText.toString();
        int separatorIndex = ticker.indexOf(':');

        // With no colon, or a colon as the last character, nothing can be split and Bundle.EMPTY
        // is returned.
        if (separatorIndex < 0 || separatorIndex >= n.tickerText.length() - 1) {
            return Bundle.EMPTY;
        }

        String sender;
        String chopped;

        if (isSenderPrefixed(ticker, separatorIndex)) {
            int openParenIndex = findClosingParen(ticker, separatorIndex);

            // In "Group (dev):hi" the colon is at 11 and '(' at 6, giving sender "dev" and chopped
            // "Group :hi".
            sender = ticker.substring(openParenIndex + 1, separatorIndex - 1);
            chopped = ticker.substring(0, openParenIndex) + ticker.substring(separatorIndex);
        } else {
            sender = ticker.substring(0, separatorIndex);
            // Skips the colon and one following character: "dev: hi" gives sender "dev" and text
            // "hi".
            chopped = ticker.substring(separatorIndex + 2);
        }

        Bundle persistable = new Bundle();
        persistable.putCharSequence("charsequence_ticker_text", chopped);
        persistable.putCharSequence("string_sender", sender);

        return persistable;
    }

    // Returns the index of the '(' that matches the ')' right before index, or -1.
    int findClosingParen(String ticker, int index) {
        if (index < 1 || ticker.charAt(index - 1) != ')') {
            return -1;
        }

        int parenCount = 1;

        // Nested pairs are counted: in "a(b(c)):" the outer '(' at index 1 is returned.
        for (int i = index - 2; i > 0; i--) {
            if (ticker.charAt(i) == ')') {
                parenCount++;
            } else if (ticker.charAt(i) == '(') {
                if (--parenCount == 0) {
                    return i;
                }
            }
        }

        return -1;
    }

    boolean isSenderPrefixed(String ticker, int index) {
        // A space right after the colon means the plain "sender: text" form.
        if (ticker.length() < 4 || ticker.charAt(index + 1) == ' ') {
            return false;
        }

        int firstParen = findClosingParen(ticker, index);
        int senderParen = ticker.indexOf("):");

        // The first "):" in the ticker must sit at this colon, the '(' must not be at index 0, and
        // at least one character must lie between the parentheses.
        return firstParen > 0 && senderParen == index - 1 && firstParen < senderParen - 1;
    }
}
