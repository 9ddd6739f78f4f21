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
import app.galsarel.provider.AttributeContract;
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
import java.util.function.Supplier;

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
        long accountId = mailAccount(context, ANDROID_ACCOUNT, "eas", server.host(), 80, "14.1");
        EmailServiceUtils.applyAccountBundle(context, ANDROID_ACCOUNT, setup);
        TestNetworks.wifiUp(context);
        return accountId;
    }

    /** The account, set up with the kind of data (e.g. "calendar") supported and synced. */
    public static long create(Context context, EasStubServer server, String kind) {
        Bundle setup = new Bundle();
        setup.putBoolean(kind + "_supported", true);
        setup.putBoolean(kind + "_enabled", true);
        return create(context, server, setup);
    }

    /**
     * The rows account setup leaves for a mail account of the protocol on a loopback server (PIM
     * account, host auth and account rows), runtime permissions granted and the hub installed; its id.
     */
    public static long mailAccount(Context context, android.accounts.Account account, String protocol, String address,
            int port, String protocolVersion) {
        TestKeyStoreProvider.install();
        EmailContent.init(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        installApp(context, "com.garrobex.hub");
        ContentResolver resolver = context.getContentResolver();
        HostAuth host = new HostAuth();
        host.setConnection(protocol, address, port, 0, 0);
        host.setLogin(account.name, "secret");
        long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
        ContentValues pim = new ContentValues();
        pim.put("name", account.name);
        pim.put("type", account.type);
        pim.put("display_name", "Mail");
        long pimAccountId = ContentUris.parseId(resolver.insert(AccountsContract.CONTENT_URI, pim));
        // The out-of-office rows the setup adds for the settings screen and the sync to update.
        for (String name : new String[] {"SyncStatus", "State", "StartTime", "EndTime", "MsgInternalEnabled",
                "MsgInternalType", "MsgInternalBody", "MsgExternalKnownEnabled", "MsgExternalKnownType",
                "MsgExternalKnownBody", "MsgExternalUnknownEnabled", "MsgExternalUnknownType", "MsgExternalUnknownBody"}) {
            ContentValues attribute = new ContentValues();
            attribute.put("account_key", pimAccountId);
            attribute.put("pim_type", "OutOfOffice");
            attribute.put("name", "OutOfOffice" + name);
            attribute.put("value", name.endsWith("Body") ? "" : "0");
            resolver.insert(AttributeContract.attributeUri, attribute);
        }
        // The email account row takes its PIM account's id, as the setup saves it.
        ContentValues values = new ContentValues();
        values.put("_id", pimAccountId);
        values.put("pimAccountId", pimAccountId);
        values.put("displayName", "Mail");
        values.put("emailAddress", account.name);
        values.put("hostAuthKeyRecv", hostId);
        values.put("protocolVersion", protocolVersion);
        long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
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
        boolean met = await(condition);
        stopSyncs();
        return met;
    }

    /** Stops the accounts' sync threads and lets them and the provider's change-log passes end. */
    public static void stopSyncs() throws InterruptedException {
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
    }

    /** Waits up to 30 s for the account's sync thread to bring the condition about, leaving it running. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Waits as waitFor for the read to give a value; the value, or null. */
    public static String waitForValue(Supplier<String> read) throws InterruptedException {
        String[] value = new String[1];
        waitFor(() -> (value[0] = read.get()) != null);
        return value[0];
    }
}
