package com.garrobex.helpurihandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpUriHandlerTest {
    private HelpUriHandler open(String uri) {
        return Robolectric.buildActivity(HelpUriHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
    }

    @Test
    public void helpTopicOpensItsPage() {
        HelpUriHandler handler = open("bbhelp://wifi");
        Intent page = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://help.example/detectLang/" + Build.PRODUCT + "/latest/help/wi-fi.html", page.getDataString());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void withoutABrowserAToastTellsSo() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open("bbhelp://search");
        assertEquals("No app can open this help page", ShadowToast.getTextOfLatestToast());
    }
}
