package com.garrobex.dav.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Test-only DAV account rows (the Account table's emailAddress and type) for the account-change path.
 */
public class TestDavAccountProvider extends ContentProvider {
    public static final Uri ACCOUNTS = Uri.parse("content://com.garrobex.dav.provider/account");
    private SQLiteDatabase db;

    /** Two DAV accounts, of which only "kept@example.com" still has its system account. */
    public static void keptAndGone(Application app) {
        Robolectric.setupContentProvider(TestDavAccountProvider.class, "com.garrobex.dav.provider");
        shadowOf(AccountManager.get(app)).addAccount(new Account("kept@example.com", "com.garrobex.dav.caldav"));
        for (String name : new String[] {"kept@example.com", "gone@example.com"}) {
            ContentValues values = new ContentValues();
            values.put("emailAddress", name);
            values.put("type", "com.garrobex.dav.caldav");
            app.getContentResolver().insert(ACCOUNTS, values);
        }
    }

    /**
     * After keptAndGone and an account-change broadcast: the receiver started LoginAccountsChangedService,
     * which, run, drops the DAV account whose system account is gone.
     */
    public static void assertGoneDropped(Application app) throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LoginAccountsChangedService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LoginAccountsChangedService.class, started).create().startCommand(0, 1);
        String kept = null;
        for (int i = 0; i < 100 && kept == null; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            try (Cursor cursor = app.getContentResolver().query(ACCOUNTS, new String[] {"emailAddress"}, null, null, null)) {
                kept = cursor.getCount() == 1 && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        assertEquals("kept@example.com", kept);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table Account (_id integer primary key, emailAddress text, type text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("Account", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("Account", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("Account", "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
