package app.notification3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationParserRulesTest {

    private static StatusBarNotification post(String title, String text, String ticker) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        n.tickerText = ticker;
        return new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                0, 0, 0, n, Process.myUserHandle(), 0L);
    }

    @Test
    public void bracketedTextIsIgnoredAndSenderPrefixDropped() {
        BracketedTextParser parser = new BracketedTextParser();
        assertTrue(parser.isIgnored(post("Ann", "Ann : [Photo]", "Ann: [Photo]"), false));
        assertFalse(parser.isIgnored(post("Ann", "Ann : hello", "Ann: hello"), false));
        assertTrue(parser.isIgnored(post("Ann", "hello", null), false));

        StatusBarNotification sbn = post("Ann", "Ann : hello", "hello Ann");
        Bundle parsed = parser.parseBundle(sbn, sbn.getNotification(), sbn.getNotification().extras);
        assertEquals("hello", parsed.getCharSequence("charsequence_ticker_text"));
        assertEquals("true", parsed.getCharSequence("force_new_message"));
    }

    @Test
    public void numericSenderKeepsTheWholeBodyAndMissedCallsWithoutColon() {
        NumericSenderParser parser = new NumericSenderParser();
        StatusBarNotification sbn = post("Ann", "meet at 10:30", "Ann: meet at 10:30");
        Bundle parsed = parser.parseBundle(sbn, sbn.getNotification(), sbn.getNotification().extras);
        assertEquals(" meet at 10:30", parsed.getString("charsequence_ticker_text"));

        Notification n = post("Bob", "Missed call", "Missed call from Bob").getNotification();
        StatusBarNotification missed = new StatusBarNotification("com.example.chat", "com.example.chat", 1,
                "missed_call", 0, 0, 0, n, Process.myUserHandle(), 0L);
        parsed = parser.parseBundle(missed, n, n.extras);
        assertEquals("Missed call from Bob", parsed.getString("charsequence_ticker_text"));
    }

    @Test
    public void missedCallTextIsKeptAndTickerNeedsSender() {
        MissedNotificationParser parser = new MissedNotificationParser();
        assertFalse(parser.isIgnored(post("Bob", "2 missed calls", null), false));
        assertFalse(parser.isIgnored(post("Bob", "call", "Bob: call"), false));
        assertTrue(parser.isIgnored(post("Bob", "call", "call"), false));
        assertTrue(parser.isIgnored(post("Bob", "call", null), false));
    }
}
