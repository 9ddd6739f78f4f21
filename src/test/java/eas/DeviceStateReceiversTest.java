package eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.eas.service.AccountSyncThread;
import com.garrobex.eas.service.UserSyncManager;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import email.config.AccountConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receivers an account's sync thread registers: device idle tracking and the one-shot user-present wake-up. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void idleReceiverFollowsTheScreenAndDreamingUntilUnregistered() {
        IdleReceiver receiver = new IdleReceiver(app, null);
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(receiver.isIdle());
        send(Intent.ACTION_DREAMING_STOPPED);
        assertFalse(receiver.isIdle());
        send(Intent.ACTION_DREAMING_STARTED);
        assertTrue(receiver.isIdle());

        receiver.unregisterIdleReceiver();
        send(Intent.ACTION_SCREEN_ON);
        assertTrue(receiver.isIdle());
    }

    @Test
    public void userPresentReceiverWakesTheThreadOnceAndUnregisters() {
        Account account = new Account();
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.address = "127.0.0.1";
        AccountSyncThread thread = new AccountSyncThread(new UserSyncManager(),
                new AccountConfig(account, new android.accounts.Account("eas@127.0.0.1", "com.garrobex.email.unified"), app));
        UserPresentReceiver receiver = new UserPresentReceiver(app, thread);
        receiver.register();
        receiver.register();
        Intent present = new Intent(Intent.ACTION_USER_PRESENT);
        assertEquals(1, shadowOf(app).getReceiversForIntent(present).size());

        send(Intent.ACTION_USER_PRESENT);
        assertTrue(shadowOf(app).getReceiversForIntent(present).isEmpty());
        receiver.register();
        assertEquals(1, shadowOf(app).getReceiversForIntent(present).size());
    }
}
