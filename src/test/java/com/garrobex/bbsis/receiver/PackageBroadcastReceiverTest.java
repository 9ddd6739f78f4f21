package com.garrobex.bbsis.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageBroadcastReceiverTest {

    private static Intent packageAdded(String packageName) {
        return new Intent("com.garrobex.intent.action.PACKAGE_ADDED", Uri.parse("package:" + packageName))
                .setPackage("com.garrobex.infrastructure");
    }

    @Test
    public void handsSocialPackagesToThePackageService() {
        Application app = RuntimeEnvironment.getApplication();
        new PackageBroadcastReceiver().onReceive(app, packageAdded("com.facebook.katana"));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.bbsis.service.PackageBroadcastService", started.getComponent().getClassName());
        assertEquals("com.facebook.katana", started.getData().getSchemeSpecificPart());
    }

    @Test
    public void leavesOtherPackagesAlone() {
        Application app = RuntimeEnvironment.getApplication();
        new PackageBroadcastReceiver().onReceive(app, packageAdded("com.example.calculator"));

        assertNull(shadowOf(app).getNextStartedService());
    }
}
