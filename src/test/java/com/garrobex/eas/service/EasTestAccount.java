package com.garrobex.eas.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.galsarel.provider.MessageContract;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;

import exchange.stub.EasStubServer;

import net.ixrino.TestNetworks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: an ActiveSync account on a stub server, left as the account setup leaves it (host
 * auth and account rows, the setup bundle's syncable authorities, runtime permissions granted, the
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
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        shadowOf(context.getPackageManager()).installPackage(hub);
        ContentResolver resolver = context.getContentResolver();
        HostAuth host = new HostAuth();
        host.setConnection("eas", server.host(), 80, 0, 0);
        host.setLogin(ANDROID_ACCOUNT.name, "secret");
        long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
        ContentValues values = new ContentValues();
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

    /** Waits up to 15 s for the account's sync thread to bring the condition about, then stops the thread. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        EmailSyncAdapterService.getSyncManager().stopAllUserSyncs();
        return condition.getAsBoolean();
    }
}
