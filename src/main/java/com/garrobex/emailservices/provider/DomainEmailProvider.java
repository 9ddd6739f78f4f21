/*
 * Adds a query lock to the email content provider. Two extra URIs, "lock" and "unlock", are
 * registered on the shared matcher, and an update on either one sets or clears a volatile flag
 * instead of writing data. While the flag is set, queries get an empty cursor and never reach the
 * base provider. All other updates pass through unchanged.
 */
package com.garrobex.emailservices.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garrobex.email.provider.EmailProvider;

public class DomainEmailProvider extends EmailProvider {
    /**
     * Volatile, so a lock set by an update on one binder thread is seen by queries on other
     * threads without more synchronization.
     */
    private volatile boolean locked = false;

    @Override
    public boolean onCreate() {
        // The matcher is a static field of the base class, so the URIs are added while holding its
        // monitor, and before super.onCreate() runs.
        synchronized (EmailProvider.uriMatcher) {
            uriMatcher.addURI("com.garrobex.emailservices.provider", "lock", 45056);
            uriMatcher.addURI("com.garrobex.emailservices.provider", "unlock", 45057);
        }
        return super.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // While locked, every query returns an empty cursor
        if (locked)
        {
            // The empty cursor keeps the caller's column names, so column lookups still resolve; a
            // null projection gives a cursor with no columns.
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
        else
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The account backup URI is checked before matchUri and always goes straight to the base
        // update.
        if (uri.equals(EmailProvider.accountBackupUri))
        {
            return super.update(uri, values, selection, selectionArgs);
        }

        int table = matchUri(uri, "update");
        // Lock and unlock return 0 because no rows change; the values and selection are ignored.
        if (table == 45056)
        {
            locked = true;
            return 0;
        }
        else if (table == 45057)
        {
            locked = false;
            return 0;
        }
        else
        {
            return super.update(uri, values, selection, selectionArgs);
        }
    }
}
