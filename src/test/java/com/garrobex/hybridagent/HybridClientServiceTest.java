package com.garrobex.hybridagent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HybridClientServiceTest {

    @Test
    public void aClientsBroadcastGoesThroughTheAgentToTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real resolver drops the user id in front of the authority; the test host needs it registered.
        shadowOf(Robolectric.setupContentProvider(HybridRPCContentProvider.class, "0@hybridrpccontentprovider"))
                .setCallingPackage(app.getPackageName());
        HybridClientService service = Robolectric.buildService(HybridClientService.class).create().get();
        HybridClientService.ClientBinder binder = (HybridClientService.ClientBinder)
                service.onBind(new Intent("com.garrobex.hybridagent.client.service"));
        binder.sendMessage(new Intent("com.garrobex.test.REMOTE"), 0, 0, null);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.garrobex.test.REMOTE".equals(sent.getAction())));
    }
}
