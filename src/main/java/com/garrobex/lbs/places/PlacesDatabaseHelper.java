package com.garrobex.lbs.places;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The places store: one row a place, the place kept as its parcel.
 */
public class PlacesDatabaseHelper extends SQLiteOpenHelper {

    static final String TABLE_PLACES = "places";
    static final String COLUMN_DATA = "data";

    public PlacesDatabaseHelper(Context context) {
        super(context, "places.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PLACES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DATA + " BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
