package com.garrobex.caldav;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TreeSet;

/**
 * Test stand-in for the system calendar provider: one in-memory table per path ("calendars",
 * "events", "attendees", "reminders", "colors"), each with every column CalendarContract names.
 */
public class TestCalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        TreeSet<String> columns = new TreeSet<>();
        for (Class<?> type : CalendarContract.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    try {
                        String name = (String) field.get(null);
                        if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                            columns.add(name);
                        }
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        columns.remove("_id");
        columns.remove("deleted");
        columns.remove("dirty");
        StringBuilder sql = new StringBuilder("(_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted NUMERIC DEFAULT 0, dirty NUMERIC DEFAULT 0");
        for (String column : columns) {
            sql.append(", ").append(column).append(" NUMERIC");
        }
        sql.append(")");
        for (String table : new String[] {"calendars", "events", "attendees", "reminders", "colors"}) {
            db.execSQL("CREATE TABLE " + table + " " + sql);
        }
        return true;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return (selection == null) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
