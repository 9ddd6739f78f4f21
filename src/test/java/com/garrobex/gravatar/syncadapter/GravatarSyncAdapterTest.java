package com.garrobex.gravatar.syncadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.garrobex.gravatar.GravatarSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import gravatar.stub.GravatarStubServer;

@RunWith(RobolectricTestRunner.class)
public class GravatarSyncAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("pictures", SyncController.ACCOUNT_TYPE);

    private SyncResult sync(String serverUrl) {
        RoboCursor emails = new RoboCursor();
        emails.setColumnNames(Arrays.asList(Email.RAW_CONTACT_ID, Email.ADDRESS));
        emails.setResults(new Object[][] {{7L, " Ann@Example.com"}, {8L, "bob@example.com"}});
        shadowOf(app.getContentResolver()).setCursor(Email.CONTENT_URI, emails);
        app.getSharedPreferences("gravatar_sync", 0).edit().putString("server_url", serverUrl).commit();

        assertNotNull(Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        SyncResult result = new SyncResult();
        new GravatarSyncAdapter(app, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, result);
        return result;
    }

    @Test
    public void avatarsFoundOnTheServerBecomeContactPhotos() throws Exception {
        byte[] image = {1, 2, 3, 4};
        try (GravatarStubServer server = new GravatarStubServer()) {
            server.putAvatar("ann@example.com", image);
            SyncResult result = sync(server.avatarUrl());

            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            assertEquals(1, inserts.size());
            ContentValues photo = inserts.get(0).getContentValues();
            assertEquals(ContactsContract.Data.CONTENT_URI, inserts.get(0).getUri());
            assertEquals(7L, (long) photo.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            assertEquals(Photo.CONTENT_ITEM_TYPE, photo.getAsString(ContactsContract.Data.MIMETYPE));
            assertArrayEquals(image, photo.getAsByteArray(Photo.PHOTO));
            assertEquals(1, result.stats.numInserts);
        }
        String synced = new String(Files.readAllBytes(new File(app.getFilesDir(), "SyncedEmails.json").toPath()));
        assertEquals("[\"ann@example.com\",\"bob@example.com\"]", synced);
        assertTrue(GravatarSync.isSyncUpToDate(app));
    }

    @Test
    public void anUnreachableServerLeavesTheEmailsForTheNextSync() {
        SyncResult result = sync("http://127.0.0.1:1/avatar/");

        assertEquals(2, result.stats.numIoExceptions);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(GravatarSync.isSyncUpToDate(app));
    }
}
