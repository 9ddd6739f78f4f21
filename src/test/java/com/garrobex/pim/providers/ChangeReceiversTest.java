package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangeReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Uri> notifiedUris() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            uris.add(notified.uri);
        }
        return uris;
    }

    @Test
    public void crossProfileChangeNotifiesContentAndPolicyObservers() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        app.sendBroadcast(new Intent("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED"));
        List<Uri> uris = notifiedUris();
        assertTrue(uris.contains(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED")));
        assertTrue(uris.contains(Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed")));
    }

    @Test
    public void onlyPolicyActionsNotifyThePolicyObservers() {
        ComponentName receiver = new ComponentName(app, PolicyChangeReceiver.class);
        app.sendBroadcast(new Intent("com.garrobex.other.CHANGED").setComponent(receiver));
        assertEquals(0, notifiedUris().size());
        app.sendBroadcast(new Intent("com.garrobex.hybridagent.policy.CHANGED").setComponent(receiver));
        assertEquals(Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed"), notifiedUris().get(0));
    }
}
