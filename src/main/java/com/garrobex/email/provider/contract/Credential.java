package com.garrobex.email.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

/**
 * A row of the email provider's Credential table: the OAuth tokens that a HostAuth signs in with.
 */
public class Credential extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI_BASE + "/credential");
    public static final String[] CONTENT_PROJECTION = {"_id", "provider", "accessToken", "refreshToken", "expiration"};

    public String provider;
    public String accessToken;
    public String refreshToken;
    /** When the access token expires, in milliseconds since the epoch. */
    public long expiresAt;

    public Credential() {
        this.baseUri = CONTENT_URI;
    }

    Credential(final Parcel parcel) {
        this.baseUri = CONTENT_URI;
        this.id = parcel.readLong();
        this.provider = parcel.readString();
        this.accessToken = parcel.readString();
        this.refreshToken = parcel.readString();
        this.expiresAt = parcel.readLong();
    }

    public static Credential restoreCredentialWithId(final Context context, final long id) {
        return restoreContentWithId(context, Credential.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public void restoreFromCursor(final Cursor cursor) {
        this.baseUri = CONTENT_URI;
        this.id = cursor.getLong(0);
        this.provider = cursor.getString(1);
        this.accessToken = cursor.getString(2);
        this.refreshToken = cursor.getString(3);
        this.expiresAt = cursor.getLong(4);
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("provider", this.provider);
        values.put("accessToken", this.accessToken);
        values.put("refreshToken", this.refreshToken);
        values.put("expiration", this.expiresAt);
        return values;
    }

    void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.provider);
        parcel.writeString(this.accessToken);
        parcel.writeString(this.refreshToken);
        parcel.writeLong(this.expiresAt);
    }
}
