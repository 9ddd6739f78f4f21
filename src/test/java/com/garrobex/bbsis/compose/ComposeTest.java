package com.garrobex.bbsis.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void genericComposeOpensTheProvidersApplication() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ComponentName linkedIn = new ComponentName("com.linkedin.android", "com.linkedin.android.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(linkedIn);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(linkedIn, launcher);

        Intent compose = new Intent("com.garrobex.bbsis.LinkedIn.COMPOSE").setClass(app, GenericCompose.class)
                .putExtra("compose_app_name", "linkedin");
        GenericCompose activity = Robolectric.buildActivity(GenericCompose.class, compose).create().get();

        assertEquals(linkedIn, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customComposeSendsToItsApplication() {
        FacebookLiteCustomCompose activity = Robolectric.buildActivity(FacebookLiteCustomCompose.class).create().get();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.lite", sent.getPackage());
        assertEquals("", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTweetGoesToTheWebComposerWithoutTheTwitterApplication() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        TwitterComposeTweet activity = Robolectric.buildActivity(TwitterComposeTweet.class).create().get();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
