package com.garrobex.email.provider.contract;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.AttributeContract;

/**
 * Base class of the rows stored in the email provider (com.garrobex.email.provider), with the provider's authority and
 * uris. An id of -1 marks a row that is not saved yet.
 */
public abstract class EmailContent {

    public static final String AUTHORITY = "com.garrobex.email.provider";
    public static final String CONTENT_URI_BASE = "content://" + AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_BASE);

    /**
     * Base of the uris that the provider notifies changes on, like the DAV provider's ".notifier" authority.
     */
    public static final String SECURE_CONTENT_URI_BASE = "content://" + AUTHORITY + ".notifier";
    public static final Uri NOTIFIER_URI = Uri.parse(SECURE_CONTENT_URI_BASE);

    /**
     * The provider call method that answers the device model, and the key it is returned under.
     */
    public static final String DEVICE_MODEL = "device_model";

    public static final String[] ID_PROJECTION = {"_id"};
    public static final String[] ACCOUNT_ID_PROJECTION = ID_PROJECTION;
    public static final String[] projection = ID_PROJECTION;
    public static final String[] attributeProjection = AttributeContract.projection;

    /**
     * The argument of "SELECT EXISTS (SELECT ? FROM ...)".
     */
    public static final String[] EXISTS_SELECTION_ARGS = {"1"};

    /**
     * The application package; the provider's ui notification authority is this plus ".uinotifications". Set by init.
     */
    public static String BASE_AUTHORITY;

    public long id = -1;
    public Uri baseUri;

    public static synchronized void init(final Context context) {
        if (BASE_AUTHORITY == null) {
            BASE_AUTHORITY = context.getPackageName();
            Account.initUris();
        }
    }

    public static void initialize(final Context context) {
        init(context);
    }

    /**
     * Number of rows of the uri; 0 when the query gives no cursor.
     */
    public static int count(final Context context, final Uri uri) {
        final Cursor cursor = context.getContentResolver().query(uri, ID_PROJECTION, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * True when no sync key has been stored yet.
     */
    public static boolean isEmptySyncKey(final String syncKey) {
        return TextUtils.isEmpty(syncKey);
    }

    /**
     * Null, empty and "0" all mean that the initial sync has not completed.
     */
    public static boolean isInitialSyncKey(final String syncKey) {
        return isEmptySyncKey(syncKey) || "0".equals(syncKey);
    }

    /**
     * 100 is the first step of the initial sync; an account whose sync state is set back to it starts over.
     */
    public static boolean isResetPending(final int initialSyncState) {
        return initialSyncState == 100;
    }

    /**
     * Loads the row with the given id, or returns null when it does not exist.
     */
    public static <T extends EmailContent> T restoreContentWithId(final Context context, final Class<T> contentClass,
            final Uri contentUri, final String[] projection, final long id) {
        final Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(contentUri, id),
                projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final T content = contentClass.getDeclaredConstructor().newInstance();
            content.restoreFromCursor(cursor);
            return content;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        } finally {
            cursor.close();
        }
    }

    public abstract void restoreFromCursor(Cursor cursor);

    public abstract ContentValues toContentValues();

    public boolean isSaved() {
        return id != -1;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * Inserts this row and takes its new id from the returned uri ("account/42" gives 42).
     */
    public Uri getSaveUri(final Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        final Uri uri = context.getContentResolver().insert(baseUri, toContentValues());
        if (uri != null) {
            id = ContentUris.parseId(uri);
        }
        return uri;
    }

    public int update(final Context context, final ContentValues values) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), values, null, null);
    }
}
