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
            "password", "domain", "accountKey", "certAlias", "credentialKey", "deviceId", "untrustedConn"};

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
    /** How untrusted server certificates are handled (column untrustedConn); 0 never exempted, 2 always prompted. */
    public int certificateExemptionMode;
    public transient Credential credential;

    public HostAuth() {
        this.baseUri = CONTENT_URI;
    }

    /** Fills a host auth from "protocol+ssl+trustallcerts://login:password@address:port/domain". */
    public static void setFromUri(HostAuth hostAuth, String uriString) {
        Uri uri = Uri.parse(uriString);
        String[] scheme = uri.getScheme().split("\\+");
        hostAuth.protocol = scheme[0];
        int flags = 0;
        for (int i = 1; i < scheme.length; i++) {
            if ("ssl".equals(scheme[i])) {
                flags |= FLAG_SSL;
            } else if ("trustallcerts".equals(scheme[i])) {
                flags |= FLAG_TRUST_ALL;
            }
        }
        hostAuth.flags = flags;
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            hostAuth.login = colon < 0 ? userInfo : userInfo.substring(0, colon);
            hostAuth.password = colon < 0 ? null : userInfo.substring(colon + 1);
        }
        hostAuth.address = uri.getHost();
        hostAuth.port = uri.getPort();
        String path = uri.getPath();
        hostAuth.domain = path == null || path.length() <= 1 ? null : path.substring(1);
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
        certificateExemptionMode = in.readInt();
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Sets the server; the OAuth bit of the flags is kept, it belongs to the credential.
     * certificateExemptionMode tells how untrusted server certificates are handled.
     */
    public void setConnection(String protocol, String address, int port, int flags, int certificateExemptionMode) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.flags = (this.flags & FLAG_OAUTH) | (flags & ~FLAG_OAUTH);
        this.certificateExemptionMode = certificateExemptionMode;
    }

    public void setConnectionWithCertificate(String protocol, String address, int port, int flags,
            int certificateExemptionMode, String clientCertAlias) {
        setConnection(protocol, address, port, flags, certificateExemptionMode);
        this.clientCertAlias = clientCertAlias;
    }

    public void setLogin(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /** The login and the password. */
    public String[] getLoginCredentials() {
        return new String[] {login, password};
    }

    /** The credential row for OAuth, loaded or made on first use. */
    public Credential getCredential(Context context) {
        if (credential == null) {
            if (credentialKey >= 0) {
                credential = Credential.restoreCredentialWithId(context, credentialKey);
            }
            if (credential == null) {
                credential = new Credential();
            }
        }
        return credential;
    }

    /** Sign-in through Azure AD: the password gives way to the credential's tokens. */
    public void applyAzureOAuth(Context context) {
        flags |= FLAG_OAUTH;
        getCredential(context).provider = "azure";
        password = null;
    }

    public Account getAccount(Context context) {
        return Account.restoreAccount(context, accountKey);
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
        certificateExemptionMode = cursor.getInt(12);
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
        values.put("untrustedConn", certificateExemptionMode);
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
        dest.writeInt(certificateExemptionMode);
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
