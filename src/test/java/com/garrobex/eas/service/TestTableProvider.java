package com.garrobex.eas.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper standing in for a device's system provider that Robolectric lacks (calendar,
 * contacts): each uri's first path segment is a table, a numeric second segment a row id. Tables
 * and columns are made as rows are written; a query on what does not exist yet finds nothing.
 */
public class TestTableProvider extends ContentProvider {
    private static final Pattern MISSING_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(1).matches("\\d+")) {
            return selection;
        }
        String id = "_id=" + segments.get(1);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    /** Adds the columns a statement names that the table lacks yet, so it can run again. */
    private boolean addMissing(String table, SQLiteException e) {
        String message = String.valueOf(e.getMessage());
        if (message.contains("no such table")) {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            return true;
        }
        Matcher m = MISSING_COLUMN.matcher(message);
        if (m.find()) {
            db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + m.group(1) + "\"");
            return true;
        }
        return false;
    }

    private void ensureColumns(String table, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        for (String key : values.keySet()) {
            // table_info, not "SELECT *": a cached statement keeps the column list it was compiled with.
            try (Cursor c = db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name=?", new String[] {table, key})) {
                if (c.getCount() == 0) {
                    Object value = values.get(key);
                    String type = value instanceof Number || value instanceof Boolean ? " INTEGER" : "";
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + key + "\"" + type);
                }
            }
        }
    }

    /** Runs a statement on the uri's table, adding what it names that the table lacks yet. */
    private <T> T run(Uri uri, Supplier<T> statement, T none) {
        for (int i = 0; i < 20; i++) {
            try {
                return statement.get();
            } catch (SQLiteException e) {
                if (!addMissing(table(uri), e)) {
                    throw e;
                }
            }
        }
        return none;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("raw_contact_entities".equals(table(uri))) {
            // The contacts provider's view: each raw contact with its data rows, the data row's id as
            // data_id, and every raw contact and data column its readers take.
            ContentValues rawContactColumns = new ContentValues();
            for (String column : new String[] {"account_name", "account_type", "data_set", "dirty", "deleted", "version",
                    "sourceid", "sync1", "sync2", "sync3", "sync4", "contact_id", "starred"}) {
                rawContactColumns.putNull(column);
            }
            ensureColumns("raw_contacts", rawContactColumns);
            ContentValues dataColumns = new ContentValues();
            dataColumns.putNull("raw_contact_id");
            dataColumns.putNull("mimetype");
            for (int i = 1; i <= 15; i++) {
                dataColumns.putNull("data" + i);
            }
            for (int i = 1; i <= 4; i++) {
                dataColumns.putNull("data_sync" + i);
            }
            ensureColumns("data", dataColumns);
            db.execSQL("DROP VIEW IF EXISTS raw_contact_entities");
            db.execSQL("CREATE TEMP VIEW raw_contact_entities AS SELECT raw_contacts.*, data._id AS data_id, data.* "
                    + "FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id");
        }
        return run(uri, () -> db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder),
                new MatrixCursor(projection == null ? new String[] {"_id"} : projection));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureColumns(table(uri), values);
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ensureColumns(table(uri), values);
        return run(uri, () -> db.update(table(uri), values, where(uri, selection), args), 0);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return run(uri, () -> db.delete(table(uri), where(uri, selection), args), 0);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
