package com.garrobex.account.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkerParameters;

import app.galsarel.provider.AccountsContract;

import com.garrobex.message.service.AccountValue;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AccountBroadcastProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The provider records the inserting package, here this one. */
    private void account() {
        shadowOf(app.getContentResolver().acquireContentProviderClient(AccountsContract.CONTENT_URI).getLocalContentProvider())
                .setCallingPackage(app.getPackageName());
        AccountValue account = new AccountValue();
        account.name = "someone@example.com";
        account.type = "com.example";
        account.save(app);
    }

    private Intent removed() {
        return new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName()));
    }

    private void work(Intent intent) {
        new AccountBroadcastProcessorWorker(app, new WorkerParameters(UUID.randomUUID(),
                PimBroadcastProcessorBase.buildInputData(intent).build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void aRemovedPackageTakesItsAccountsWithItButAnUpdateDoesNot() {
        account();
        work(removed().putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(1, AccountValue.count(app));
        work(removed());
        assertEquals(0, AccountValue.count(app));
    }

    @Test
    public void theServiceRemovesThePackagesAccountsToo() {
        account();
        AccountBroadcastProcessorService service = Robolectric.buildService(AccountBroadcastProcessorService.class).create().get();
        service.onHandlePimIntent(removed());
        assertEquals(0, AccountValue.count(app));
    }
}
