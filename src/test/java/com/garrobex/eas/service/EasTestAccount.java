package com.garrobex.eas.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.stub.EasStubServer;

import net.ixrino.TestNetworks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: an ActiveSync account on a stub server, left as the account setup leaves it (PIM
 * account, host auth and account rows, the setup bundle's syncable authorities, runtime permissions granted, the
 * hub installed and a Wi-Fi network up).
 */
public final class EasTestAccount {
    public static final android.accounts.Account ANDROID_ACCOUNT =
            new android.accounts.Account("eas@127.0.0.1", "com.garrobex.email.unified");

    private EasTestAccount() {
    }

    public static long create(Context context, EasStubServer server, Bundle setup) {
        TestKeyStoreProvider.install();
        EmailContent.init(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        installApp(context, "com.garrobex.hub");
        ContentResolver resolver = context.getContentResolver();
        HostAuth host = new HostAuth();
        host.setConnection("eas", server.host(), 80, 0, 0);
        host.setLogin(ANDROID_ACCOUNT.name, "secret");
        long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
        ContentValues pim = new ContentValues();
        pim.put("name", ANDROID_ACCOUNT.name);
        pim.put("type", ANDROID_ACCOUNT.type);
        pim.put("display_name", "Eas");
        long pimAccountId = ContentUris.parseId(resolver.insert(AccountsContract.CONTENT_URI, pim));
        ContentValues values = new ContentValues();
        values.put("pimAccountId", pimAccountId);
        values.put("displayName", "Eas");
        values.put("emailAddress", ANDROID_ACCOUNT.name);
        values.put("hostAuthKeyRecv", hostId);
        values.put("protocolVersion", "14.1");
        long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        EmailServiceUtils.applyAccountBundle(context, ANDROID_ACCOUNT, setup);
        TestNetworks.wifiUp(context);
        return accountId;
    }

    /** Installs a companion app; a fresh install starts its licence trial. */
    public static void installApp(Context context, String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    /** Runs a hosted sync adapter for the account as the sync manager would, the EAS host service being up. */
    public static void sync(AbstractThreadedSyncAdapter adapter, String authority) {
        Robolectric.setupService(EmailSyncAdapterService.class);
        adapter.onPerformSync(ANDROID_ACCOUNT, new Bundle(), authority, null, new SyncResult());
    }

    /**
     * Waits up to 30 s for the account's sync thread to bring the condition about, then stops the
     * thread and lets it and the provider's change-log passes end: left running, they reach the
     * next test's providers and create them on this test's application.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        boolean met = condition.getAsBoolean();
        EmailSyncAdapterService.getSyncManager().stopAllUserSyncs();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (long end = System.currentTimeMillis() + 30000; thread instanceof AccountSyncThread && thread.isAlive(); thread.join(10)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("The account's sync thread is still running after 30 s");
                }
                ShadowLooper.idleMainLooper();
            }
        }
        ChangeLogExecutors.awaitPasses();
        return met;
    }
}
