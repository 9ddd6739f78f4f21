package com.garrobex.bbsis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.garrobex.bbsis.service.SocialMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterWebOauthLoginActivityTest {

    @Test
    public void signingInStoresTheSessionAndActivatesTheAccount() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            Uri message = fixture.assertSignsIn(TwitterWebOauthLoginActivity.class, "ana", 42L);
            // the login message goes through the message service, for the hub that shows it
            ComponentName hub = new ComponentName("com.garrobex.hub", "com.garrobex.hub.Main");
            shadowOf(fixture.app.getPackageManager()).addActivityIfNotPresent(hub);
            shadowOf(fixture.app.getPackageManager()).addIntentFilterForActivity(hub, new IntentFilter(Intent.ACTION_MAIN));
            Intent delete = shadowOf(fixture.app).getNextStartedService();
            assertEquals(SocialMessageService.class.getName(), delete.getComponent().getClassName());
            Robolectric.buildIntentService(SocialMessageService.class, delete).handleIntent();
            assertTrue(fixture.messageGone(message));
        }
    }

    @Test
    public void aSignedInAccountIsSyncedAndOneWithoutItsSystemAccountIsLeft() throws Exception {
        try (TwitterLoginFixture fixture = new TwitterLoginFixture()) {
            long ana = fixture.account("ana");
            Uri message = fixture.loginMessage(ana);
            fixture.keepSession("ana");
            TwitterWebOauthLoginActivity screen = Robolectric.buildActivity(TwitterWebOauthLoginActivity.class,
                    fixture.intent(TwitterWebOauthLoginActivity.class, ana, null)).setup().get();
            assertTrue(screen.isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Already logged in"));
            assertEquals(2, fixture.status(ana));
            assertTrue(TwitterLoginFixture.syncing("ana"));
            assertEquals(message, shadowOf(fixture.app).getNextStartedService().getData());

            long bob = fixture.account("bob");
            AccountManager.get(fixture.app).removeAccountExplicitly(new Account("bob", "com.twitter.android.auth.login"));
            screen = Robolectric.buildActivity(TwitterWebOauthLoginActivity.class,
                    fixture.intent(TwitterWebOauthLoginActivity.class, bob, null)).setup().get();
            assertTrue(screen.isFinishing());
            assertEquals(1, fixture.status(bob));
        }
    }
}
