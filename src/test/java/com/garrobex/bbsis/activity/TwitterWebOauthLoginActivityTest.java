package com.garrobex.bbsis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.bbsis.TwitterLoginFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterWebOauthLoginActivityTest {

    private static TwitterWebOauthLoginActivity open(Intent intent) {
        return Robolectric.buildActivity(TwitterWebOauthLoginActivity.class, intent).setup().get();
    }

    @Test
    public void signingInStoresTheSessionAndActivatesTheAccount() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            Uri message = fixture.assertSignsIn(TwitterWebOauthLoginActivity.class, "ana", 42L);
            assertTrue(fixture.messageGone(message));
        }
    }

    @Test
    public void endsWithoutItsAccount() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            long accountId = fixture.account("ana");
            assertTrue(open(new Intent(fixture.app, TwitterWebOauthLoginActivity.class)).isFinishing());
            TwitterWebOauthLoginActivity screen = open(fixture.intent(TwitterWebOauthLoginActivity.class, accountId + 1, null));
            assertTrue(screen.isFinishing());
            assertNull(shadowOf((WebView) shadowOf(screen).getContentView()).getLastLoadedUrl());
        }
    }

    @Test
    public void anAccountAlreadySignedInIsSyncedWithoutTheSignInPage() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            long accountId = fixture.account("ana");
            Uri message = fixture.loginMessage(accountId);
            fixture.keepSession("ana");

            TwitterWebOauthLoginActivity screen = open(fixture.intent(TwitterWebOauthLoginActivity.class, accountId, null));
            assertTrue(screen.isFinishing());
            assertNull(shadowOf((WebView) shadowOf(screen).getContentView()).getLastLoadedUrl());
            assertEquals(2, fixture.status(accountId));
            assertTrue(TwitterLoginFixture.syncing("ana"));
            assertTrue(fixture.messageGone(message));
        }
    }

    @Test
    public void signingInAsAnotherUserActivatesThatUsersAccount() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            long ana = fixture.account("ana");
            Uri anaMessage = fixture.loginMessage(ana);
            long bob = fixture.account("bob");
            Uri bobMessage = fixture.loginMessage(bob);
            fixture.server.signIn("bob", 7L);

            fixture.signInThrough(TwitterWebOauthLoginActivity.class, ana, anaMessage, "ana");
            assertEquals(2, fixture.status(bob));
            assertTrue(fixture.messageGone(bobMessage));
            assertEquals(1, fixture.status(ana));
            assertFalse(fixture.messageGone(anaMessage));
        }
    }

    @Test
    public void onlyTheCallbackIsInterceptedAndItNeedsAVerifier() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            long accountId = fixture.account("ana");
            TwitterWebOauthLoginActivity screen = open(fixture.intent(TwitterWebOauthLoginActivity.class, accountId, null));
            WebView webView = (WebView) shadowOf(screen).getContentView();
            fixture.signInPage(webView);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            assertFalse(client.shouldOverrideUrlLoading(webView, fixture.server.url() + "/login"));
            assertFalse(screen.isFinishing());

            assertTrue(client.shouldOverrideUrlLoading(webView, "https://oauth-callback.example?denied=x"));
            assertTrue(screen.isFinishing());
            assertNull(fixture.session("ana"));
        }
    }
}
