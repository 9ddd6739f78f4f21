package com.garrobex.eas.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;

import exchange.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The EAS sync adapter starts the account's thread, which syncs the folder hierarchy from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EasAccountSyncTest {

    @Test
    public void syncAdapterRunsFolderSyncAndTheServersFoldersLandInTheProvider() throws Exception {
        TestKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        try (EasStubServer server = new EasStubServer()) {
            server.addFolder("0", "Inbox", 2);
            HostAuth host = new HostAuth();
            host.setConnection("eas", server.host(), 80, 0, 0);
            host.setLogin("eas@127.0.0.1", "secret");
            long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
            ContentValues values = new ContentValues();
            values.put("displayName", "Eas");
            values.put("emailAddress", "eas@127.0.0.1");
            values.put("hostAuthKeyRecv", hostId);
            long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));
            resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);

            EmailSyncAdapterService service = Robolectric.setupService(EmailSyncAdapterService.class);
            service.getSyncAdapter().onPerformSync(new android.accounts.Account("eas@127.0.0.1", "com.garrobex.email.unified"),
                    new Bundle(), MessageContract.authority, null, new SyncResult());

            String inboxRemoteId = null;
            for (int i = 0; i < 200 && inboxRemoteId == null; i++) {
                ShadowLooper.idleMainLooper();
                try (Cursor c = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"remote_id"},
                        "account_id=? AND name=?", new String[] {Long.toString(accountId), "Inbox"}, null)) {
                    if (c != null && c.moveToFirst()) {
                        inboxRemoteId = c.getString(0);
                    }
                }
                Thread.sleep(50);
            }
            EmailSyncAdapterService.getSyncManager().stopAllUserSyncs();
            assertTrue(server.commands().contains("FolderSync"));
            assertEquals("1", inboxRemoteId);
        }
    }
}
