package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garrobex.email.provider.contract.HostAuth;

import mail.discovery.DiscoveryResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The setup base screen keeps the SetupData it is given and fills the account from a discovery answer. */
@RunWith(RobolectricTestRunner.class)
public class SetupBaseActivityTest {

    @Test
    public void keepsSetupDataAndAppliesDiscovery() {
        SetupData data = new SetupData();
        data.setEmail("ann@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupBaseActivity.class)
                .putExtra("com.garrobex.email.setupdata", data);
        ActivityController<SetupBaseActivity> controller = Robolectric.buildActivity(SetupBaseActivity.class, intent)
                .setup();
        SetupBaseActivity activity = controller.recreate().get();
        assertEquals("ann@example.org", activity.getSetupData().getEmail());

        DiscoveryResponse response = new DiscoveryResponse(DiscoveryResponse.DiscoveryResult.Success,
                DiscoveryResponse.ResponseSource.Quick, "ann@example.org");
        response.setServer(DiscoveryResponse.ProtocolType.IMAP, "imap.example.org", 993, true, true, "ann");
        response.setSmtp("smtp.example.org", 587, false, true, "ann-smtp");
        response.setDavUrls("https://dav.example.org/cal", null);
        activity.configureHostAuths(response, "secret");

        SetupData result = activity.getSetupData();
        HostAuth recv = result.getAccount().getHostAuthRecv(activity);
        HostAuth send = result.getAccount().getHostAuthSend(activity);
        assertEquals("imap", recv.protocol);
        assertEquals(5, recv.flags);
        assertEquals("ann", recv.login);
        assertEquals("smtp", send.protocol);
        assertEquals("smtp.example.org", send.address);
        assertEquals(6, send.flags);
        assertEquals("secret", send.password);
        // Only the CalDAV step survives: no DrateRix URL came back.
        assertEquals(1, result.getSetupStep());
        assertTrue(result.getAutoDiscoveryEnabled());
        assertFalse(result.getPasswordRequired());
        assertEquals("https://dav.example.org/cal", result.getAccount().legacyStringTwo);
    }
}
