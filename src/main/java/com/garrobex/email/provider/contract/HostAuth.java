package com.garrobex.email.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * A row of the email provider's HostAuth table: how an account reaches one server (receive or
 * send), with its login and, for OAuth, its Credential row.
 */
public class HostAuth extends EmailContent implements Parcelable {
    /** Flags: 1 SSL, 2 STARTTLS, 4 authenticate, 8 trust all certificates, 0x10 OAuth token. */
    public static final int FLAG_SSL = 1;
    public static final int FLAG_TLS = 2;
    public static final int FLAG_TRUST_ALL = 8;
    public static final int FLAG_OAUTH = 0x10;

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI_BASE + "/hostauth");
    public static final String[] CONTENT_PROJECTION = {"_id", "protocol", "address", "port", "flags", "login",
            "password", "domain", "accountKey", "certAlias", "serverCert", "credentialKey", "deviceId", "untrustedConn"};

    public static final Parcelable.Creator<HostAuth> CREATOR = new Parcelable.Creator<HostAuth>() {
        @Override
        public HostAuth createFromParcel(final Parcel parcel) {
            return new HostAuth(parcel);
        }

        @Override
        public HostAuth[] newArray(final int size) {
            return new HostAuth[size];
        }
    };

    public String protocol;
    public String address;
    public int port;
    public int flags;
    public String login;
    public String password;
    /** Windows domain, or for IMAP the path prefix. */
    public String domain;
    public long accountKey;
    public String clientCertAlias;
    public byte[] serverCert;
    public long credentialKey = -1L;
    public String deviceId;
    /** How untrusted server certificates are handled; 0 never exempted, 2 always prompted. */
    public int certificateExemptionMode;
    public transient Credential credential;

    public HostAuth() {
        this.baseUri = CONTENT_URI;
    }

    /** A copy of another host auth, row id included. */
    public HostAuth(final HostAuth other) {
        this(parcelOf(other));
    }

    private static Parcel parcelOf(final HostAuth other) {
        final Parcel parcel = Parcel.obtain();
        other.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    public HostAuth(final Parcel parcel) {
        this.baseUri = CONTENT_URI;
        this.id = parcel.readLong();
        this.protocol = parcel.readString();
        this.address = parcel.readString();
        this.port = parcel.readInt();
        this.flags = parcel.readInt();
        this.login = parcel.readString();
        this.password = parcel.readString();
        this.domain = parcel.readString();
        this.accountKey = parcel.readLong();
        this.clientCertAlias = parcel.readString();
        this.serverCert = parcel.createByteArray();
        this.credentialKey = parcel.readLong();
        this.deviceId = parcel.readString();
        this.certificateExemptionMode = parcel.readInt();
        if (parcel.readByte() == 1) {
            this.credential = new Credential(parcel);
        }
    }

    public static HostAuth restoreHostAuthWithId(final Context context, final long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** Fills a host auth from a server URI, as setFromUri does, once the URI is seen to parse. */
    public static void applyProtocol(final HostAuth hostAuth, final String uriString) throws java.net.URISyntaxException {
        new java.net.URI(uriString);
        setFromUri(hostAuth, uriString);
    }

    /** Fills a host auth from "protocol://login:password@address:port/domain"; the scheme suffix +ssl or +tls sets the flags. */
    public static void setFromUri(final HostAuth hostAuth, final String uriString) {
        final Uri uri = Uri.parse(uriString);
        final String[] scheme = uri.getScheme().split("\\+");
        hostAuth.protocol = scheme[0];
        int flags = 0;
        for (int i = 1; i < scheme.length; i++) {
            if ("ssl".equals(scheme[i])) {
                flags |= FLAG_SSL;
            } else if ("tls".equals(scheme[i])) {
                flags |= FLAG_TLS;
            } else if ("trustallcerts".equals(scheme[i])) {
                flags |= FLAG_TRUST_ALL;
            }
        }
        hostAuth.flags = flags;
        final String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            final int colon = userInfo.indexOf(':');
            hostAuth.login = colon < 0 ? userInfo : userInfo.substring(0, colon);
            hostAuth.password = colon < 0 ? null : userInfo.substring(colon + 1);
        }
        hostAuth.address = uri.getHost();
        hostAuth.port = uri.getPort();
        final String path = uri.getPath();
        hostAuth.domain = TextUtils.isEmpty(path) || "/".equals(path) ? null : path.substring(1);
    }

    public void setConnection(final String protocol, final String address, final int port, final int flags,
            final int certificateExemptionMode) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        // The OAuth bit belongs to the credential, not to the connection.
        this.flags = (this.flags & FLAG_OAUTH) | (flags & ~FLAG_OAUTH);
        this.certificateExemptionMode = certificateExemptionMode;
    }

    /** Sets the server: protocol, address, port, flags and the path (domain) on it. */
    public void setConfiguration(final String protocol, final String address, final int port, final int flags,
            final String domain) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.flags = flags;
        this.domain = domain;
    }

    public void setConnectionWithCertificate(final String protocol, final String address, final int port,
            final int flags, final int certificateExemptionMode, final String clientCertAlias) {
        setConnection(protocol, address, port, flags, certificateExemptionMode);
        this.clientCertAlias = clientCertAlias;
    }

    public void setLogin(final String login, final String password) {
        this.login = login;
        this.password = password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    /** The login and the password. */
    public String[] getLoginCredentials() {
        return new String[] {this.login, this.password};
    }

    /** The credential row for OAuth, loaded or made on first use. */
    public Credential getCredential(final Context context) {
        if (this.credential == null) {
            if (this.credentialKey >= 0) {
                this.credential = Credential.restoreCredentialWithId(context, this.credentialKey);
            }
            if (this.credential == null) {
                this.credential = new Credential();
            }
        }
        return this.credential;
    }

    /** Sign-in through Azure AD: the password is replaced by the credential's tokens. */
    public void applyAzureOAuth(final Context context) {
        this.flags |= FLAG_OAUTH;
        getCredential(context).provider = "azure";
        this.password = null;
    }

    public Account getAccount(final Context context) {
        return Account.restoreAccount(context, this.accountKey);
    }

    public boolean useSsl() {
        return (this.flags & FLAG_SSL) != 0;
    }

    public boolean trustAllCertificates() {
        return (this.flags & FLAG_TRUST_ALL) != 0;
    }

    /** The scope certificate exemptions of this server are kept under. */
    public String getPrimaryScope() {
        return this.address + ":" + this.port;
    }

    /** The server's name alone, the scope shared by all its ports. */
    public String getSecondaryScope() {
        return this.address;
    }

    /** Two host auths are equal when every stored column but the row id matches. */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof HostAuth)) {
            return false;
        }
        final HostAuth other = (HostAuth) o;
        return Objects.equals(protocol, other.protocol) && Objects.equals(address, other.address) && port == other.port
                && flags == other.flags && Objects.equals(login, other.login) && Objects.equals(password, other.password)
                && Objects.equals(domain, other.domain) && accountKey == other.accountKey
                && Objects.equals(clientCertAlias, other.clientCertAlias) && Arrays.equals(serverCert, other.serverCert)
                && credentialKey == other.credentialKey && Objects.equals(deviceId, other.deviceId)
                && certificateExemptionMode == other.certificateExemptionMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, address, port, login);
    }

    @Override
    public void restoreFromCursor(final Cursor cursor) {
        this.baseUri = CONTENT_URI;
        this.id = cursor.getLong(0);
        this.protocol = cursor.getString(1);
        this.address = cursor.getString(2);
        this.port = cursor.getInt(3);
        this.flags = cursor.getInt(4);
        this.login = cursor.getString(5);
        this.password = cursor.getString(6);
        this.domain = cursor.getString(7);
        this.accountKey = cursor.getLong(8);
        this.clientCertAlias = cursor.getString(9);
        this.serverCert = cursor.getBlob(10);
        this.credentialKey = cursor.getLong(11);
        this.deviceId = cursor.getString(12);
        this.certificateExemptionMode = cursor.getInt(13);
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("protocol", this.protocol);
        values.put("address", this.address);
        values.put("port", this.port);
        values.put("flags", this.flags);
        values.put("login", this.login);
        values.put("password", this.password);
        values.put("domain", this.domain);
        values.put("accountKey", this.accountKey);
        values.put("certAlias", this.clientCertAlias);
        values.put("serverCert", this.serverCert);
        values.put("credentialKey", this.credentialKey);
        values.put("deviceId", this.deviceId);
        values.put("untrustedConn", this.certificateExemptionMode);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.protocol);
        parcel.writeString(this.address);
        parcel.writeInt(this.port);
        parcel.writeInt(this.flags);
        parcel.writeString(this.login);
        parcel.writeString(this.password);
        parcel.writeString(this.domain);
        parcel.writeLong(this.accountKey);
        parcel.writeString(this.clientCertAlias);
        parcel.writeByteArray(this.serverCert);
        parcel.writeLong(this.credentialKey);
        parcel.writeString(this.deviceId);
        parcel.writeInt(this.certificateExemptionMode);
        if (this.credential != null) {
            parcel.writeByte((byte) 1);
            this.credential.writeToParcel(parcel, flags);
        } else {
            parcel.writeByte((byte) 0);
        }
    }
}
