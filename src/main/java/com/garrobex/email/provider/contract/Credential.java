package com.garrobex.email.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Objects;

/**
 * The OAuth tokens of a server setting (row of the Credential table).
 */
public class Credential extends EmailContent {

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI_BASE + "/credential");
    public static final String[] CONTENT_PROJECTION = {"_id", "provider", "accessToken", "refreshToken", "expiration"};

    public String provider;
    public String accessToken;
    public String refreshToken;
    public long expiration;

    public Credential() {
        this.baseUri = CONTENT_URI;
    }

    public static Credential restoreCredentialWithId(Context context, long id) {
        return restoreContentWithId(context, Credential.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public void restoreFromCursor(Cursor cursor) {
        baseUri = CONTENT_URI;
        id = cursor.getLong(0);
        provider = cursor.getString(1);
        accessToken = cursor.getString(2);
        refreshToken = cursor.getString(3);
        expiration = cursor.getLong(4);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("provider", provider);
        values.put("accessToken", accessToken);
        values.put("refreshToken", refreshToken);
        values.put("expiration", expiration);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Credential)) {
            return false;
        }
        Credential other = (Credential) o;
        return expiration == other.expiration && Objects.equals(provider, other.provider)
                && Objects.equals(accessToken, other.accessToken) && Objects.equals(refreshToken, other.refreshToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(provider, accessToken, refreshToken, expiration);
    }
}
