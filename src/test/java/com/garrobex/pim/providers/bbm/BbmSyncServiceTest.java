package com.garrobex.pim.providers.bbm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garrobex.message.service.AccountValue;

import app.galsarel.provider.AccountsContract;

import common.ProviderBase;
import com.garrobex.datagraph.provider.DatagraphContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbmSyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void removingBbmeDisablesItsAccount() {
        ContentResolver resolver = app.getContentResolver();
        shadowOf(resolver.acquireContentProviderClient(AccountsContract.CONTENT_URI).getLocalContentProvider())
                .setCallingPackage(app.getPackageName());
        AccountValue account = new AccountValue();
        account.name = "BBMe";
        account.type = "com.bbm";
        account.capabilities = 8796093022208L;
        account.status = 2;
        Uri accountUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, ContentUris.parseId(account.save(app)));
        PackageInfo bbme = new PackageInfo();
        bbme.packageName = "com.bbm.enterprise";
        shadowOf(app.getPackageManager()).installPackage(bbme);

        BbmSyncService service = Robolectric.buildService(BbmSyncService.class).create().get();
        service.onHandleIntentImpl(new Intent("package-check"));
        service.onHandleIntentImpl(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.bbm.enterprise")));

        try (Cursor cursor = resolver.query(accountUri, new String[] {"status"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(16, cursor.getInt(0));
        }
    }

    /** The messenger's conversation list, as its provider answers it. */
    public static class Conversations extends ProviderBase {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "subtitle", "preview", "timestamp",
                    "preview_icon", "conversation_read"});
            cursor.addRow(new Object[] {"c1", "Alice", "", "See you", 1700000000L, "", 0});
            cursor.addRow(new Object[] {"c2", "Bob", "", "Done", 1700000100L, "", 1});
            return cursor;
        }
    }

    @Test
    public void reachableMessengerGetsAnAccountAndItsConversationsLandInTheDataGraph() {
        Robolectric.setupContentProvider(Conversations.class, "com.bbm.enterprise");
        BbmSyncService service = Robolectric.buildService(BbmSyncService.class).create().get();
        service.onHandleIntentImpl(new Intent("package-check"));

        try (Cursor cursor = app.getContentResolver().query(AccountsContract.CONTENT_URI, new String[] {"status"},
                "type=?", new String[] {"com.bbm"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(0));
        }
        try (Cursor cursor = app.getContentResolver().query(DatagraphContract.entityUri,
                new String[] {"uri", "primary_text", "state", "timestamp"}, "mime_type=?",
                new String[] {"vnd.android.cursor.item/vnd.bb.bbme-item"}, "uri")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("c1", cursor.getString(0));
            assertEquals("Alice", cursor.getString(1));
            assertEquals(128L, cursor.getLong(2));
            assertEquals(1700000000000L, cursor.getLong(3));
            cursor.moveToNext();
            assertEquals(64L, cursor.getLong(2));
        }
    }
}
