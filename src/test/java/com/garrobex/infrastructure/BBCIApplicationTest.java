package com.garrobex.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.infrastructure.receiver.PermissionsGrantedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBCIApplicationTest {

    @Test
    public void onCreateSendsPermissionsGrantedToItsReceiver() {
        BBCIApplication application = (BBCIApplication) RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        shadowOf(application).clearBroadcastIntents();
        application.onCreate();

        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.get(0);
        assertEquals("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED", intent.getAction());
        assertEquals("package://com.garrobex.infrastructure", intent.getDataString());
        assertEquals(PermissionsGrantedReceiver.class.getName(), intent.getComponent().getClassName());
        assertTrue(shadowOf(application).hasReceiverForIntent(intent));
    }
}
