package com.garrobex.account.autosync;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncNotificationReceiverTest {
    @Test
    public void enableActionTurnsMasterSyncOn() {
        ContentResolver.setMasterSyncAutomatically(false);
        new AutoSyncNotificationReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.garrobex.account.autosync.ACTION_ENABLE_AUTOSYNC"));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }
}
