package com.garrobex.dav.provider.contract;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import common.AppLogger;

import com.garrobex.email.provider.contract.EmailContent;

import errors.ServiceException;

import sync.util.AccountUtils;

/**
 * Common base class for records stored in the DAV content provider.
 */
public abstract class ProviderRecord
{
    public static final String[] COUNT_PROJECTION = {"count(*)"};
    public static final String[] ID_PROJECTION = {"_id"};
    public static final String[] TYPE_PROJECTION = {"type"};

    /**
     * Built once from itemUri and id on first use. Later changes to either are not reflected.
     */
    private Uri cachedUri = null;

    public static final Uri AUTHORITY_URI = Uri.parse("content://com.garrobex.dav.provider");
    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.dav.provider.notifier");

    public long id;
    public Uri itemUri;

    protected ProviderRecord()
    {
        // The value -1 means not yet stored; isSaved, insert and update depend on it.
        id = -1;
    }

    public static int countAll(Context context, Uri uri)
    {
        return countRows(context, uri, null, null);
    }

    /**
     * Perform a count operation on the given uri with the selection and selection args given. They will be passed along
     * to the content resolver.
     * @param context
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return count of records.
     */
    public static int countRows(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        // Counts with a count(*) projection. The long result is narrowed to int.
        return AccountUtils.queryLong(context, uri, COUNT_PROJECTION, selection, selectionArgs, null, 0, 0L).intValue();
    }

    public static <T extends ProviderRecord> T fromCursor(Cursor cursor, Class<T> recordClass)
    {
        try
        {
            // The record class needs an accessible no-argument constructor. If reflection fails,
            // the caller gets null instead of an exception.
            T record = recordClass.newInstance();
            // Column 0 of every projection passed here must be _id. readFromCursor may overwrite
            // it.
            record.id = cursor.getLong(0);
            record.readFromCursor(cursor);
            return record;
        }
        catch(IllegalAccessException ex)
        {
            ex.printStackTrace();
        }
        catch (InstantiationException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so that two callers on this path never run EmailContent.init concurrently.
     */
    public static synchronized String initAuthority(Context context)
    {
        String auth = "com.garrobex.dav.provider";
        AppLogger.debug("DAVContent", "init for " + auth);
        EmailContent.init(context);
        return auth;
    }

    public static <T extends ProviderRecord> T queryById(Context context,
            Class<T> recordClass,
            Uri providerUri,
            String[] projection,
            long id)
    {
        Uri uri = ContentUris.withAppendedId(providerUri, id);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        // A null cursor is treated as a provider failure, while a missing row returns null. Only
        // the first row is read, and the cursor is always closed.
        if (cursor == null)
        {
            throw new ServiceException();
        }

        try
        {
            if (!cursor.moveToFirst())
            {
                return null;
            }

            return ProviderRecord.fromCursor(cursor, recordClass);

        }
        finally
        {
            cursor.close();
        }
    }

    public static Uri withLimit(Uri uri, int limit)
    {
        // For example, a limit of 5 appends "?limit=5".
        return uri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
    }

    public abstract void readFromCursor(Cursor cursor);
    public abstract ContentValues toContentValues();

    public Uri getUri()
    {
        if (cachedUri == null)
        {
            cachedUri = ContentUris.withAppendedId(itemUri, id);
        }
        return cachedUri;
    }

    public boolean isSaved() {
        return this.id != -1;
    }

    /**
     * Convenience method that maps to a call to ContentResolver insert to store this item.
     *
     * @param context application context
     * @return the uri to the inserted record
     *
     * @throws UnsupportedOperationException is thrown if the record has already been saved.
     */
    public Uri insert(Context context) {
        // A record can be inserted only once. After a successful insert the parsed ID makes
        // isSaved true.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }

        Uri uri = context.getContentResolver().insert(itemUri, toContentValues());

        // The result URI will look like: "content://com.garrobex.dav.provider/account/58"
        // So to retrieve the ID, we get the second path segment.
        this.id = Long.parseLong(uri.getPathSegments().get(1));

        return uri;
    }

    /**
     * Performs an update operation on content provider for this item. Content values
     * may be passed along to optimize database operation.
     * @param values ContentValues object.
     *
     * @throws java.lang.UnsupportedOperationException is thrown if the record has not been saved.
     */
    public int update(Context context, ContentValues values) {
        // Only the given values are written, not the full toContentValues(). Returns the number of
        // rows updated.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri uri = getUri();
        return context.getContentResolver().update(uri, values, null, null);
    }


}
