package com.garrobex.lbs.places;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the places store for the places of a request's group, one page (offset, count) at a
 * time, and hands the page to the callback.
 */
public class PlaceSearch {

    private final Context context;

    public PlaceSearch(Context context) {
        this.context = context;
    }

    public void search(SearchRequest request, SearchCallback callback) {
        if (request == null || !request.isValid()) {
            callback.onResult(new SearchResult(request, PlaceError.INVALID_SEARCH_REQUEST));
            return;
        }
        List<UnifiedPlace> found = new ArrayList<>();
        int matched = 0;
        try (PlacesDatabaseHelper helper = new PlacesDatabaseHelper(context);
             Cursor cursor = helper.getReadableDatabase().query(PlacesDatabaseHelper.TABLE_PLACES,
                     new String[]{"_id", PlacesDatabaseHelper.COLUMN_DATA}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                Place place = readPlace(cursor.getBlob(1));
                place.setStoreId(cursor.getLong(0));
                if (!inGroup(place, request.getGroup())) {
                    continue;
                }
                if (matched >= request.getOffset() && found.size() < request.getCount()) {
                    found.add(new UnifiedPlace(place));
                }
                matched++;
            }
        } catch (SQLiteException e) {
            callback.onResult(new SearchResult(request, PlaceError.STORAGE));
            return;
        }
        callback.onResult(new SearchResult(request, found, request.getOffset() + found.size() >= matched));
    }

    private static Place readPlace(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return Place.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static boolean inGroup(Place place, SearchGroup group) {
        VirtualPlaceType type = (place.getLocation() != null) ? place.getLocation().getType() : null;
        switch (group) {
            case ALL_CONNECTIONS:
            case CONNECTION_BLEND:
                return type == VirtualPlaceType.WIFI || type == VirtualPlaceType.BLUETOOTH;
            case CONNECTION_WIFI:
                return type == VirtualPlaceType.WIFI;
            case CONNECTION_BLUETOOTH:
                return type == VirtualPlaceType.BLUETOOTH;
            default:
                return true;
        }
    }
}
