package com.garrobex.security.krb5.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KerberosCacheSettingsActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void destroyingTheTicketCachesEndsWithAConfirmationThatClosesTheScreen() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ActivityController<KerberosCacheSettingsActivity> controller = Robolectric.buildActivity(
                KerberosCacheSettingsActivity.class,
                new Intent("com.garrobex.security.krb5.action.DESTROY_CACHES")).setup();

        AlertDialog confirm = null;
        for (int i = 0; i < 100 && confirm == null; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
            confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        assertEquals(application.getString(app.kerberos.R.string.kerberos_confirm_title),
                shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
