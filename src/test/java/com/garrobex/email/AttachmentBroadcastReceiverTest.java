package com.garrobex.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.service.AttachmentDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AttachmentBroadcastReceiverTest {

    @Test
    public void restartsTheDownloadsLeftPendingAtBoot() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        // The download service leaves this token while downloads are in progress.
        assertTrue(new File(application.getFilesDir(), "AttachmentDownloadsInProgress").createNewFile());

        new AttachmentBroadcastReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull(started);
        assertEquals(AttachmentDownloadService.class.getName(), started.getComponent().getClassName());
    }
}
