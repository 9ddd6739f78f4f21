/*
 * Serves per-profile SharedPreferences files through content provider calls, with no SQLite store
 * behind them. getPreferences turns a URI such as .../preferences.calendar/main#weekStart into the
 * file "preferences.calendar.main", and the URI fragment names the key. Query reads one value into
 * a two-column MatrixCursor: the first column holds the profile serial and the second is named by
 * the requested type. Update writes a value whose type is picked by the ContentValues key, and
 * delete removes the key. Both report 1 and call notifyChange only after the edit is applied.
 */
package com.garrobex.pim.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import app.common.Logger2;

import com.garrobex.pimbase.provider.PimContentProvider;
import com.garrobex.profile.ProfileManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SettingsProvider extends PimContentProvider {

    private final static String TAG = "SettingsProvider";

    /**
     * Match codes returned by uriMatcher; getPreferences maps each one back to its preference file
     * prefix.
     */
    private static final int PREFERENCES_CALENDAR = 1;
    private static final int PREFERENCES_HUB = 2;
    private static final int PREFERENCES_CONTACTS = 3;
    private static final int PREFERENCES_PRIORITY = 4;
    private static final int PREFERENCES_NOTES = 5;
    private static final int PREFERENCES_TASKS = 6;
    private static final int PREFERENCES_THEME = 7;
    private static final String PREFERENCES_AUTHORITY = "com.garrobex.settings.provider";
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.calendar" + "/*", PREFERENCES_CALENDAR);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.hub" + "/*", PREFERENCES_HUB);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.contacts" + "/*", PREFERENCES_CONTACTS);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.priority" + "/*", PREFERENCES_PRIORITY);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.notes" + "/*", PREFERENCES_NOTES);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.tasks" + "/*", PREFERENCES_TASKS);
        uriMatcher.addURI(PREFERENCES_AUTHORITY, "preferences.theme" + "/*", PREFERENCES_THEME);
    }

    @Override
    protected boolean pimOnCreate() {
        return true;
    }

    @Override
    protected void pimShutdown() {
    }

    @Override
    protected void initializeDatabaseHelpers() {
    }

    @Override
    protected void closeAllDatabases() {
    }

    /**
     * Every value lives in SharedPreferences, so these database hooks return an empty array or
     * null.
     */
    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(final boolean writeOperation) {
        return new SQLiteOpenHelper[0];
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return null;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return null;
    }

    @Override
    protected synchronized Bundle pimCall(final String method, final String arg, final Bundle extras) {
        return null;
    }

    /**
     * Inserting yields null. New keys are created through pimUpdate, whose put calls write whether
     * or not the key already exists.
     */
    @Override
    protected Uri pimInsert(final Uri uri, final ContentValues values) {
        return null;
    }

    /**
     * Adds one row per set element and reuses rowData, which already holds the profile in slot 0.
     * MatrixCursor.addRow copies the values, so overwriting slot 1 leaves earlier rows intact. A
     * missing or empty set yields no rows.
     */
    private void addStringSetRows(final SharedPreferences preferences, final String preferenceKey, MatrixCursor matrixCursor, Object[] rowData) {
        final Set<String> value = preferences.getStringSet(preferenceKey, Collections.<String>emptySet());
        for (String row : value) {
            rowData[1] = row;
            matrixCursor.addRow(rowData);
        }
    }

    /**
     * The first type key present, checked in the order String, Float, Boolean, Long, Integer,
     * decides the put. For example, values holding both Long and Integer store a long. Returns
     * false and writes nothing when no type key is present.
     */
    private boolean putPreferenceValue(final ContentValues contentValues, final String preferenceKey, final SharedPreferences.Editor editor) {
        if (contentValues.containsKey("String")) {
            editor.putString(preferenceKey, contentValues.getAsString("String")).apply();
        } else if (contentValues.containsKey("Float")) {
            editor.putFloat(preferenceKey, contentValues.getAsFloat("Float")).apply();
        } else if (contentValues.containsKey("Boolean")) {
            editor.putBoolean(preferenceKey, contentValues.getAsBoolean("Boolean")).apply();
        } else if (contentValues.containsKey("Long")) {
            editor.putLong(preferenceKey, contentValues.getAsLong("Long")).apply();
        } else if (contentValues.containsKey("Integer")) {
            editor.putInt(preferenceKey, contentValues.getAsInteger("Integer")).apply();
        } else {
            Logger2.error(TAG, "invalid paramater");
            return false;
        }
        return true;
    }

    /**
     * Builds the file name from the matched prefix plus the last path segment, so
     * .../preferences.hub/main opens "preferences.hub.main". Returns null for an unmatched URI or
     * when the provider has no context.
     */
    private SharedPreferences getPreferences(Uri uri) {
        String preferenceName;
        switch (uriMatcher.match(uri)) {
            case PREFERENCES_CALENDAR:
                preferenceName = "preferences.calendar";
                break;
            case PREFERENCES_HUB:
                preferenceName = "preferences.hub";
                break;
            case PREFERENCES_CONTACTS:
                preferenceName = "preferences.contacts";
                break;
            case PREFERENCES_PRIORITY:
                preferenceName = "preferences.priority";
                break;
            case PREFERENCES_NOTES:
                preferenceName = "preferences.notes";
                break;
            case PREFERENCES_TASKS:
                preferenceName = "preferences.tasks";
                break;
            case PREFERENCES_THEME:
                preferenceName = "preferences.theme";
                break;
            default:
                Logger2.error(TAG, "no matching prefix");
                return null;
        }

        preferenceName = preferenceName + "." + uri.getLastPathSegment();
        final Context context = getContext();
        if (context != null) {
            return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        } else {
            Logger2.error(TAG, "No context trying to get SharedPreferences for Uri: %s", uri);
            return null;
        }
    }

    /**
     * Fills slot 1 with the stored value read as the named type. Booleans become 1 or 0 because
     * cursors have no boolean column. An unknown type name returns false, so pimQuery returns no
     * cursor.
     */
    private boolean readPreferenceValue(final SharedPreferences sharedPreferences, final String preferenceKey, final String type, final Object[] rowData) {
        switch (type) {
            case "String":
                rowData[1] = sharedPreferences.getString(preferenceKey, "");
                break;
            case "Float":
                rowData[1] = sharedPreferences.getFloat(preferenceKey, 0.0f);
                break;
            case "Boolean":
                rowData[1] = sharedPreferences.getBoolean(preferenceKey, false) ? 1 : 0;
                break;
            case "Long":
                rowData[1] = sharedPreferences.getLong(preferenceKey, 0L);
                break;
            case "Integer":
                rowData[1] = sharedPreferences.getInt(preferenceKey, 0);
                break;
            default:
                Logger2.error(TAG, "invalid key");
                return false;
        }
        return true;
    }

    /**
     * Only the calendar, hub, priority and theme prefixes get an item MIME type here; contacts,
     * notes and tasks URIs return null, like unmatched ones.
     */
    @Override
    public String getType(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            case PREFERENCES_CALENDAR:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/preferences.calendar";
            case PREFERENCES_HUB:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/preferences.hub";
            case PREFERENCES_PRIORITY:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/preferences.priority";
            case PREFERENCES_THEME:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/preferences.theme";
            default:
                return null;
        }
    }

    /**
     * Reports 1 even when the key was absent. Returns 0 only when the file or the fragment cannot
     * be resolved.
     */
    @Override
    protected int pimDelete(final Uri uri, final String selection, final String[] selectionArgs) {
        SharedPreferences sharedPreferences;
        String preferenceKey;

        sharedPreferences = getPreferences(uri);

        if (sharedPreferences == null) {
            Logger2.debug(TAG, "sharedPreferences null");
            return 0;
        }

        // The key travels as the URI fragment (for example ...#weekStart), not as a path segment.
        preferenceKey = uri.getFragment();
        if (preferenceKey == null) {
            Logger2.error(TAG, "preferenceKey null");
            return 0;
        }

        sharedPreferences.edit().remove(preferenceKey).apply();
        notifyChange(uri, null);
        return 1;
    }

    /**
     * projection[0] names the value type, and String is used when projection is null or empty. A
     * missing key gives null rather than an empty cursor.
     */
    @Override
    protected Cursor pimQuery(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        SharedPreferences sharedPreferences;
        String preferenceKey;

        sharedPreferences = getPreferences(uri);

        if (sharedPreferences == null) {
            Logger2.debug(TAG, "sharedPreferences null");
            return null;
        }

        preferenceKey = uri.getFragment();
        if (preferenceKey == null) {
            Logger2.error(TAG, "preferenceKey null");
            return null;
        }

        if (!sharedPreferences.contains(preferenceKey)) {
            Logger2.debug(TAG, "preferenceKey not found");
            return null;
        }

        String type;
        if (projection != null && projection.length > 0) {
            type = projection[0];
        } else {
            type = "String";
        }
        final String[] columns = { "profile", type };
        final MatrixCursor matrixCursor = new MatrixCursor(columns);
        final Object[] rowData = new Object[2];

        // Column 0 holds the current profile's serial number, so every row carries it, including
        // each StringSet element row.
        rowData[0] = ProfileManager.getCurrentProfile(getContext()).serialNumber;

        // StringSet is handled on its own because it yields one row per element rather than a
        // single row.
        if (type.equals("StringSet")) {
            addStringSetRows(sharedPreferences, preferenceKey, matrixCursor, rowData);
        } else if (readPreferenceValue(sharedPreferences, preferenceKey, type, rowData)) {
            matrixCursor.addRow(rowData);
        } else {
            return null;
        }
        return matrixCursor;
    }

    /**
     * The value type is chosen by which key contentValues holds. For StringSet the value stored
     * under that key is ignored, and the elements come from selectionArgs instead.
     */
    @Override
    protected int pimUpdate(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
        SharedPreferences preferences;
        String preferenceKey;
        preferences = getPreferences(uri);

        if (preferences == null) {
            Logger2.debug(TAG, "sharedPreferences null");
            return 0;
        }

        preferenceKey = uri.getFragment();
        if (preferenceKey == null) {
            Logger2.debug(TAG, "preferenceKey null");
            return 0;
        }

        if (contentValues.containsKey("StringSet")) {
            if (selectionArgs == null) {
                Logger2.error(TAG, "preferenceValue null");
                return 0;
            } else {
                // LinkedHashSet keeps the argument order and drops repeats, so {"a","b","a"} is
                // stored as a, b.
                preferences.edit().putStringSet(preferenceKey, new LinkedHashSet<>(Arrays.asList(selectionArgs))).apply();
            }
        } else if (!putPreferenceValue(contentValues, preferenceKey, preferences.edit())) {
            return 0;
        }

        // Reached only after a successful write; each failure path above returns 0 without
        // notifying.
        notifyChange(uri, null);
        return 1;
    }
}
