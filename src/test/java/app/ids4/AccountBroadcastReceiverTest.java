package app.ids4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.service.LoginAccountsChangedService;
import com.garrobex.dav.service.TestDavAccountProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Robolectric.setupContentProvider(TestDavAccountProvider.class, "com.garrobex.dav.provider");
        Uri accounts = Uri.parse("content://com.garrobex.dav.provider/account");
        shadowOf(AccountManager.get(app)).addAccount(new Account("kept@example.com", "com.garrobex.dav.caldav"));
        for (String name : new String[] {"kept@example.com", "gone@example.com"}) {
            ContentValues values = new ContentValues();
            values.put("emailAddress", name);
            values.put("type", "com.garrobex.dav.caldav");
            app.getContentResolver().insert(accounts, values);
        }

        new AccountBroadcastReceiver().onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LoginAccountsChangedService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LoginAccountsChangedService.class, started).create().startCommand(0, 1);

        Cursor cursor = null;
        for (int i = 0; i < 100; i++) {
            cursor = app.getContentResolver().query(accounts, new String[] {"emailAddress"}, null, null, null);
            if (cursor.getCount() == 1) break;
            cursor.close();
            Thread.sleep(50);
        }
        assertEquals(1, cursor.getCount());
        cursor.close();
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
