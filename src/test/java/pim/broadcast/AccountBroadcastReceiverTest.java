package pim.broadcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garrobex.account.service.AccountBroadcastProcessorWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountBroadcastReceiverTest {
    @Test
    public void aBroadcastToItIsQueuedForTheAccountWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.garrobex.infrastructure.PIM_RESUME")
                .setClassName(app, AccountBroadcastReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("concierge_check_runtime_premissions").get()) {
            queued |= info.getTags().contains(AccountBroadcastProcessorWorker.class.getName());
        }
        assertTrue(queued);
    }
}
