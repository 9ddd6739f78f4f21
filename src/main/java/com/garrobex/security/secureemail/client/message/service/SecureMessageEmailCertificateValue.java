package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The certificates stored for an email address.
 * It has the following columns:
 *  <ul>
 *      <li>email: The email associated with the certificates</li>
 *      <li>status: The status of the entry</li>
 *      <li>created_at: The time the entry was added</li>
 *      <li>certificates: The encoded certificates</li>
 *  </ul>
 */
public class SecureMessageEmailCertificateValue implements Parcelable {

    public String email;
    public int status;
    public long createdAt;
    public String certificates;

    /**
     * Gets the values from the content values for those columns that are present.
     * @param contentValues The contentValues from which to read
     */
    public void readFromContentValues(final ContentValues contentValues) {
        // Keys that are absent leave the current field unchanged, so this can merge a partial set
        // of columns into an existing object. A status or created_at key mapped to null would fail
        // when unboxed into the primitive field.
        if (contentValues.containsKey("email")) {
            email = contentValues.getAsString("email");
        }
        if (contentValues.containsKey("status")) {
            status = contentValues.getAsInteger("status");
        }
        if (contentValues.containsKey("created_at")) {
            createdAt = contentValues.getAsLong("created_at");
        }
        if (contentValues.containsKey("certificates")) {
            certificates = contentValues.getAsString("certificates");
        }
    }

    /**
     * Creates values for all columns.
     * @return The contentValues created based on the values in our fields.
     */
    public ContentValues toContentValues() {
        // Every column is written, and null strings are kept as null entries, so a parcel round
        // trip restores all four fields.
        ContentValues result = new ContentValues();
        result.put("email", email);
        result.put("created_at", createdAt);
        result.put("certificates", certificates);
        result.put("status", status);

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // The parcel holds a ContentValues rather than raw fields, so the Parcel constructor must
        // read a ContentValues back.
        toContentValues().writeToParcel(parcel, i);
    }

    public SecureMessageEmailCertificateValue(final Parcel parcel) {
        readFromContentValues(ContentValues.CREATOR.createFromParcel(parcel));
    }

    public SecureMessageEmailCertificateValue() {
    }

    public static final Creator<SecureMessageEmailCertificateValue> CREATOR = new Creator<SecureMessageEmailCertificateValue>() {
        @Override
        public SecureMessageEmailCertificateValue createFromParcel(final Parcel source) {
            return new SecureMessageEmailCertificateValue(source);
        }

        @Override
        public SecureMessageEmailCertificateValue[] newArray(final int size) {
            return new SecureMessageEmailCertificateValue[size];
        }
    };
}
