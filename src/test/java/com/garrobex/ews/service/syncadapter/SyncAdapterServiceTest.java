package com.garrobex.ews.service.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.eas.service.EasTestAccount;
import com.garrobex.message.provider.ChangeLogExecutors;

import exchange.stub.EwsStubServer;

import net.ixrino.TestNetworks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/**
 * The EWS sync adapter, hosted by SyncAdapterService, syncs the folder hierarchy and then the
 * inbox's mail from the EWS stand-in server into the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterServiceTest {
    private static final android.accounts.Account ANDROID_ACCOUNT =
            new android.accounts.Account("me@example.com", "com.garrobex.ews");

    @Test
    public void syncAdapterSyncsFoldersThenInboxMail() throws Exception {
        ChangeLogExecutors.restart();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EwsStubServer server = new EwsStubServer()) {
            server.addItem("inbox", "IPM.Note", "Hello from Exchange", "Body text");
            long accountId = createAccount(context, server);
            ContentResolver.setSyncAutomatically(ANDROID_ACCOUNT, MessageContract.authority, true);

            SyncAdapterService service = Robolectric.setupService(SyncAdapterService.class);
            Bundle manual = new Bundle();
            manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            sync(service, manual);
            try (Cursor c = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"remote_id"},
                    "account_id=? AND name=?", new String[] {Long.toString(accountId), "Inbox"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(server.folderId("inbox"), c.getString(0));
            }
            // The provider shows a new message once its change log has run the interceptors, on
            // the provider's own thread, which may finish after the sync has returned.
            String subject = null;
            for (int i = 0; i < 200 && subject == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try (Cursor c = resolver.query(MessageContract.MessageTable.CONTENT_URI, new String[] {"subject"},
                        "account_id=?", new String[] {Long.toString(accountId)}, null)) {
                    subject = c.moveToFirst() ? c.getString(0) : null;
                }
                if (subject == null) {
                    Thread.sleep(50);
                }
            }
            assertEquals("Hello from Exchange", subject);
            assertTrue(server.getRequests().contains("SyncFolderItems"));
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /**
     * Runs the hosted adapter on its own thread, as the sync manager does, while the main looper
     * serves the service bindings the sync waits for.
     */
    private static void sync(SyncAdapterService service, Bundle extras) throws InterruptedException {
        Thread thread = new Thread(() -> service.getSyncAdapter().onPerformSync(ANDROID_ACCOUNT, extras,
                MessageContract.authority, null, new SyncResult()));
        thread.start();
        for (int i = 0; i < 1200 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(50);
        }
        assertFalse(thread.isAlive());
    }

    /** The account as EWS setup leaves it, on the stand-in server, the hub with its version (read when a body is stored). */
    private static long createAccount(Context context, EwsStubServer server) {
        URI url = URI.create(server.getUrl());
        long accountId = EasTestAccount.mailAccount(context, ANDROID_ACCOUNT, "ews", url.getHost() + ":" + url.getPort(),
                url.getPort(), "Exchange2010_SP2");
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        hub.versionName = "1.5.8.14155";
        shadowOf(context.getPackageManager()).installPackage(hub);
        TestNetworks.wifiUp(context);
        return accountId;
    }
}
