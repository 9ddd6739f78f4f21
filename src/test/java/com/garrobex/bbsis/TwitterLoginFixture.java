package com.garrobex.bbsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import twitter.stub.TwitterOAuthStubServer;

/**
 * A Twitter account waiting for its sign-in (status 1, a login message), the kit pointed at a
 * loopback OAuth server, and the steps of a sign-in through the login screen's web view.
 */
public final class TwitterLoginFixture implements AutoCloseable {
    public static final String LOGIN_TYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login";

    public final Application app = RuntimeEnvironment.getApplication();
    public final TwitterOAuthStubServer server;

    public TwitterLoginFixture() throws IOException {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        server = new TwitterOAuthStubServer("consumer", "consumer-secret");
        System.setProperty("twitter.api.url", server.url());
        System.setProperty("twitter.consumer_key", "consumer");
        System.setProperty("twitter.consumer_secret", "consumer-secret");
    }

    /** A Twitter PIM account and its system account; its id. */
    public long account(String screenName) {
        ContentValues values = new ContentValues();
        values.put("name", screenName);
        values.put("type", "com.twitter.android");
        values.put("application_name", "twitter");
        values.put("display_name", "Twitter");
        values.put("status", 1);
        long id = ContentUris.parseId(app.getContentResolver().insert(AccountsContract.CONTENT_URI, values));
        AccountManager.get(app).addAccountExplicitly(new Account(screenName, "com.twitter.android.auth.login"), null, null);
        return id;
    }

    /** The account's login message; its uri, which is also its entity uri. */
    public Uri loginMessage(long accountId) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("subject", "Authorize Twitter");
        values.put("mime_type", LOGIN_TYPE);
        values.put("state", 130L);
        Uri row = TestMessages.insert(accountId, "com.twitter.android", values);
        ContentValues entity = new ContentValues();
        entity.put("entity_uri", row.toString());
        resolver.update(row, entity, null, null);
        // the provider shows a new message once it has processed its change log
        until(() -> {
            try (Cursor cursor = resolver.query(MessageContract.MessageTable.CONTENT_URI, null, "account_id = ? AND mime_type = ?",
                    new String[] {Long.toString(accountId), LOGIN_TYPE}, null)) {
                return cursor.moveToFirst();
            }
        });
        return row;
    }

    public Intent intent(Class<? extends Activity> screen, long accountId, Uri message) {
        return new Intent(Intent.ACTION_VIEW).setClass(app, screen).setData(message).putExtra("PIMAccount", accountId);
    }

    public boolean messageGone(Uri message) {
        try (Cursor cursor = app.getContentResolver().query(message, new String[] {"_id"}, "deleted=0", null, null)) {
            return cursor == null || !cursor.moveToFirst();
        }
    }

    public int status(long accountId) {
        try (Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId),
                new String[] {"status"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Whether the account's system account is set up to sync into the message provider. */
    public static boolean syncing(String screenName) {
        Account account = new Account(screenName, "com.twitter.android.auth.login");
        return ContentResolver.getIsSyncable(account, MessageContract.AUTHORITY) == 1
                && ContentResolver.getSyncAutomatically(account, MessageContract.AUTHORITY);
    }

    /** The user signed in before: the kit keeps a session for the screen name. */
    public void keepSession(String screenName) {
        TwitterCore.initialize(app);
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("t", "s"), 42L, screenName));
    }

    /** The kit's stored session for the screen name, or null. */
    public TwitterSession session(String screenName) {
        for (TwitterSession session : TwitterCore.getInstance().getSessionManager().getSessionMap().values()) {
            if (session.getUserName().equals(screenName)) {
                return session;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (the kit answers off the main thread). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page the web view shows, once it is the server's sign-in page. */
    public String signInPage(WebView webView) {
        until(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(server.url() + "/oauth/authorize"));
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The user signs in on the page; the web view is sent on to the callback. */
    public boolean signIn(WebView webView, String page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        connection.disconnect();
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
    }

    /**
     * Opens the screen for the account, which shows the sign-in page for its screen name, and signs
     * in there; the screen, once it has finished.
     */
    public <T extends Activity> T signInThrough(Class<T> screenClass, long accountId, Uri message, String screenName)
            throws IOException {
        T screen = Robolectric.buildActivity(screenClass, intent(screenClass, accountId, message)).setup().get();
        WebView webView = (WebView) shadowOf(screen).getContentView();
        String page = signInPage(webView);
        assertTrue(page, page.endsWith("&force_login=true&screen_name=" + screenName));
        assertTrue(signIn(webView, page));
        until(screen::isFinishing);
        return screen;
    }

    /**
     * A new account waiting for its sign-in, whose user signs in through the screen: the user's
     * access token from the server is kept, and the account is active and syncs. Its login message.
     */
    public Uri assertSignsIn(Class<? extends Activity> screen, String screenName, long userId) throws IOException {
        long accountId = account(screenName);
        Uri message = loginMessage(accountId);
        server.signIn(screenName, userId);
        signInThrough(screen, accountId, message, screenName);
        TwitterSession session = session(screenName);
        assertEquals(userId, session.getUserId());
        assertTrue(server.issued(session.getAuthToken().token, session.getAuthToken().secret));
        assertEquals(2, status(accountId));
        assertTrue(syncing(screenName));
        return message;
    }

    @Override
    public void close() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
        server.close();
        System.clearProperty("twitter.api.url");
    }
}
