package app.ids4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.service.TestDavAccountProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountBroadcastReceiverTest {

    @Test
    public void accountChangeDropsTheRemovedDavAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> AccountBroadcastReceiver.class.getName().equals(r.activityInfo.name)));
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        TestDavAccountProvider.keptAndGone(app);

        new AccountBroadcastReceiver().onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        TestDavAccountProvider.assertGoneDropped(app);
    }

    @Test
    public void otherBroadcastsAreQueuedForTheWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AccountBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        List<WorkInfo> infos = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("concierge_check_runtime_premissions").get();
        assertEquals(2, infos.size());
        assertTrue(infos.get(0).getTags().contains("com.garrobex.dav.service.DAVBroadcastProcessorWorker")
                || infos.get(1).getTags().contains("com.garrobex.dav.service.DAVBroadcastProcessorWorker"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
