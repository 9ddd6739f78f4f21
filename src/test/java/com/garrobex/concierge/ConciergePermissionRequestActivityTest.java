package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConciergePermissionRequestActivityTest {

    @Test
    public void grantedEssentialPermissionsGoOnToTheCallersScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Intent caller = new Intent(Intent.ACTION_VIEW, Uri.parse("content://caller/1"));
        Intent intent = new Intent(app, ConciergePermissionRequestActivity.class)
                .putExtra("EXTRA_BBCI_ONLY", true).putExtra("EXTRA_CALLBACK_ACTIVITY", caller);

        Activity activity = Robolectric.buildActivity(ConciergePermissionRequestActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(caller.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }
}
