package com.garrobex.email.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A server setting of an account (row of the HostAuth table): protocol, address, port, security
 * flags, login and password or client certificate.
 */
public class HostAuth extends EmailContent implements Parcelable {

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI_BASE + "/hostauth");
    public static final String[] CONTENT_PROJECTION = {"_id", "protocol", "address", "port", "flags", "login",
            "password", "domain", "accountKey", "certAlias", "credentialKey", "deviceId"};

    /** Flag bits: TLS connection, trust every certificate, OAuth bearer token instead of a password. */
    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TRUST_ALL = 0x08;
    public static final int FLAG_OAUTH = 0x10;

    public static final Parcelable.Creator<HostAuth> CREATOR = new Parcelable.Creator<HostAuth>() {
        @Override
        public HostAuth createFromParcel(Parcel in) {
            return new HostAuth(in);
        }

        @Override
        public HostAuth[] newArray(int size) {
            return new HostAuth[size];
        }
    };

    public String protocol;
    public String address;
    public int port;
    public int flags;
    public String login;
    private String password;
    public String domain;
    public long accountKey;
    public String clientCertAlias;
    public long credentialKey = -1L;
    public String deviceId;
    public transient Credential credential;

    public HostAuth() {
        this.baseUri = CONTENT_URI;
    }

    public HostAuth(Parcel in) {
        this();
        id = in.readLong();
        protocol = in.readString();
        address = in.readString();
        port = in.readInt();
        flags = in.readInt();
        login = in.readString();
        password = in.readString();
        domain = in.readString();
        accountKey = in.readLong();
        clientCertAlias = in.readString();
        credentialKey = in.readLong();
        deviceId = in.readString();
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean useSsl() {
        return (flags & FLAG_SSL) != 0;
    }

    public boolean trustAllCertificates() {
        return (flags & FLAG_TRUST_ALL) != 0;
    }

    /** The certificate scope of this server with its port, e.g. "mail.example.com:443". */
    public String getPrimaryScope() {
        return address + ":" + port;
    }

    public String getSecondaryScope() {
        return address;
    }

    @Override
    public void restoreFromCursor(Cursor cursor) {
        baseUri = CONTENT_URI;
        id = cursor.getLong(0);
        protocol = cursor.getString(1);
        address = cursor.getString(2);
        port = cursor.getInt(3);
        flags = cursor.getInt(4);
        login = cursor.getString(5);
        password = cursor.getString(6);
        domain = cursor.getString(7);
        accountKey = cursor.getLong(8);
        clientCertAlias = cursor.getString(9);
        credentialKey = cursor.getLong(10);
        deviceId = cursor.getString(11);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("protocol", protocol);
        values.put("address", address);
        values.put("port", port);
        values.put("flags", flags);
        values.put("login", login);
        values.put("password", password);
        values.put("domain", domain);
        values.put("accountKey", accountKey);
        values.put("certAlias", clientCertAlias);
        values.put("credentialKey", credentialKey);
        values.put("deviceId", deviceId);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(protocol);
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeInt(this.flags);
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(domain);
        dest.writeLong(accountKey);
        dest.writeString(clientCertAlias);
        dest.writeLong(credentialKey);
        dest.writeString(deviceId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostAuth)) {
            return false;
        }
        HostAuth other = (HostAuth) o;
        return port == other.port && flags == other.flags && accountKey == other.accountKey
                && Objects.equals(protocol, other.protocol) && Objects.equals(address, other.address)
                && Objects.equals(login, other.login) && Objects.equals(password, other.password)
                && Objects.equals(domain, other.domain) && Objects.equals(clientCertAlias, other.clientCertAlias)
                && Objects.equals(deviceId, other.deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, address, port, flags, login);
    }
}
