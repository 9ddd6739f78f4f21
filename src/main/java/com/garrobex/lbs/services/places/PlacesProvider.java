/*
 * Exposes a places content provider on top of the pim provider base that stores and serves nothing
 * itself. Query, insert, delete and update each log an error pointing callers to the places API
 * and return null or -1. The database accessors return null and the lifecycle hooks are empty, so
 * the one real piece of work is handing the base class a places database helper.
 */
package com.garrobex.lbs.services.places;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.lbs.places.PlacesDatabaseHelper;
import com.garrobex.pimbase.provider.PimContentProvider;

/**
 * Content provider for places. Data operations are not supported here;
 * they go through the places API instead.
 */
public class PlacesProvider extends PimContentProvider {

    /**
     * Neither this accessor nor the writable one hands out a database, and the provider keeps no
     * database field of its own.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return null;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return null;
    }

    @Override
    public void initializeDatabaseHelpers() {
    }

    @Override
    public void closeAllDatabases() {
    }

    /**
     * Builds a new helper on every call and ignores readOnly, so read and write callers get the
     * same single-element array.
     */
    @Override
    public SQLiteOpenHelper[] getDatabaseHelpers(boolean readOnly) {
        return new SQLiteOpenHelper[]{new PlacesDatabaseHelper(getContext())};
    }

    @Override
    public boolean pimOnCreate() {
        return false;
    }

    @Override
    public void pimShutdown() {
    }

    @Override
    public Bundle pimCall(String method, String arg, Bundle extras) {
        return null;
    }

    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.e("BBLbsApi", "Op not supported in content provider; use apiPlaces instead");
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {
        Log.e("BBLbsApi", "Op not supported in content provider; use apiPlaces instead");
        return null;
    }

    /**
     * Returns -1, which no real row count can be, so a refused delete can be told apart from one
     * that matched no rows; update does the same.
     */
    @Override
    public int pimDelete(Uri uri, String additionalWhere, String[] selectionArgs) {
        Log.e("BBLbsApi", "Op not supported in content provider; use apiPlaces instead");
        return -1;
    }

    @Override
    public int pimUpdate(Uri uri, ContentValues values, String additionalWhere, String[] selectionArgs) {
        Log.e("BBLbsApi", "Op not supported in content provider; use apiPlaces instead");
        return -1;
    }

}
