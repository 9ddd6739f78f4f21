/*
 * Holds one contact row as four nullable strings (address, category, display name, uri) and moves
 * it between a database cursor, ContentValues and a Parcel. fromCursor copies whichever of the
 * four columns the cursor has into a ContentValues, and loadValues reads that map into the fields.
 * toContentValues builds the reverse map, writeToParcel writes that map, and the Parcel
 * constructor rebuilds it through ContentValues.CREATOR and loadValues. Equality compares all four
 * fields with null-tolerant TextUtils.equals, and hashCode sums the non-null field hashes so equal
 * values hash alike.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import common.AppLogger;
import app.common.UnifiedEmailConfig;

public class AnalyticsContactValue implements Parcelable {

    private final static String logTag = UnifiedEmailConfig.getAppName();

    public String address;
    public String addressCategory;
    public String displayName;
    public String uri;

    public AnalyticsContactValue() { }

    /**
     * Columns missing from the cursor are skipped by cursorStringToContentValuesIfPresent, so the
     * matching field stays null. Values are read from the row the cursor is currently on, so the
     * caller must position it first.
     */
    public static AnalyticsContactValue fromCursor(Cursor cursor) {
        AnalyticsContactValue ret = new AnalyticsContactValue();
        ContentValues cv = new ContentValues();
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "address");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "address_category");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "display_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "uri");
        ret.loadValues(cv);
        return ret;
    }

    /**
     * getAsString returns null for absent keys. The cursor path and the Parcel path both end here,
     * so they share the same column keys that toContentValues writes.
     */
    private void loadValues(ContentValues cv) {
        address = cv.getAsString("address");
        addressCategory = cv.getAsString("address_category");
        displayName = cv.getAsString("display_name");
        uri = cv.getAsString("uri");
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("address", address);
        cv.put("address_category", addressCategory);
        cv.put("display_name", displayName);
        cv.put("uri", uri);
        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof AnalyticsContactValue)) {
            return false;
        }

        AnalyticsContactValue other = (AnalyticsContactValue)o;
        return TextUtils.equals(address, other.address) &&
                TextUtils.equals(addressCategory, other.addressCategory) &&
                TextUtils.equals(displayName, other.displayName) &&
                TextUtils.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
        // Because the hashes are summed, the fields' order has no effect. Swapping the address and
        // displayName values gives the same hash, which is allowed because only equal objects must
        // hash alike.
        int hash = 0;
        if (address != null) {
            hash += address.hashCode();
        }

        if (addressCategory != null) {
            hash += addressCategory.hashCode();
        }

        if (displayName != null) {
            hash += displayName.hashCode();
        }

        if (uri != null) {
            hash += uri.hashCode();
        }

        return hash;
    }

    @Override
    public String toString() {
        // Name and address go through the AppLogger sanitizers before being put in the text, while
        // the category and uri are printed as they are.
        return "(" + AppLogger.sanitizeName(logTag, displayName) + ", " + AppLogger.sanitizeAddress(logTag, address) + ", " +
                addressCategory + ", " + uri + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel carries a whole ContentValues rather than the raw fields, so the Parcel
        // constructor must read it back with ContentValues.CREATOR in the same way.
        toContentValues().writeToParcel(dest, flags);
    }

    public AnalyticsContactValue(String address, String addressCategory, String displayName, String uri) {
        this();
        this.address = address;
        this.addressCategory = addressCategory;
        this.displayName = displayName;
        this.uri = uri;
    }

    public AnalyticsContactValue(Parcel parcel) {
        ContentValues cv = ContentValues.CREATOR.createFromParcel(parcel);
        loadValues(cv);
    }

    public static final Parcelable.Creator<AnalyticsContactValue> CREATOR = new Creator<AnalyticsContactValue>() {
        public AnalyticsContactValue createFromParcel(Parcel source) {
            return new AnalyticsContactValue(source);
        }

        public AnalyticsContactValue[] newArray(int size) {
            return new AnalyticsContactValue[size];
        }
    };
}
