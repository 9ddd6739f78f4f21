package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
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

    /** The manifest gives the receiver the action; it is then run alone (Robolectric also hands an explicit
     *  broadcast to every receiver whose filter matches). What the start notified is set aside. */
    private void receiveAlone(BroadcastReceiver receiver, String action) {
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> receiver.getClass().getName().equals(r.activityInfo.name)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getContentResolver()).getNotifiedUris().clear();
        receiver.onReceive(app, new Intent(action));
    }

    @Test
    public void crossProfileAndUpgradeChangesNotifyContentAndPolicyObservers() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        // ContentChangeReceiver checks on its own; UpgradeChangeReceiver through the shared base.
        receiveAlone(new ContentChangeReceiver(), "com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED");
        assertEquals(List.of(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"),
                Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed")), notifiedUris());
        receiveAlone(new UpgradeChangeReceiver(), "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE");
        assertEquals(List.of(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"),
                Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed")), notifiedUris());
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
