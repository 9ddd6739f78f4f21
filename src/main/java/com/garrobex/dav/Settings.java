/*
 * Holds one set of DAV connection settings (user name, SSL flag, server URI and password) in final
 * fields so it can be passed between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the four fields in the same order: username, useSsl, serverUri,
 * password. equals and the lazily cached hashCode both cover all four fields, so two instances
 * with equal fields are interchangeable as map keys.
 */
package com.garrobex.dav;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import common.AppLogger;

import com.google.common.base.Objects;

import sync.util.AccountUtils;

public class Settings implements Parcelable
{

    public final String username;
    public final boolean useSsl;

    public final Uri serverUri;

    public final String password;

    /**
     * Zero means the hash has not been computed yet; a hash that itself comes out as 0 is
     * recomputed on each call.
     */
    private int cachedHash;

    /**
     * Shared empty instance: empty user name, no SSL, Uri.EMPTY and a null password; writeToParcel
     * takes its field values in place of null ones.
     */
    public static final Settings DEFAULT = new Settings();

    private Settings()
    {
        this.username = "";
        this.useSsl = false;
        this.serverUri = Uri.EMPTY;
        this.password = null;
    }

    @Override
    public boolean equals( final Object o )
    {
        AppLogger.debug("Settings","Settings.equals(%s)", o);
        if( this == o )
        {
            return true;
        }
        // Check runtime class; subclasses never compare equal
        if( o == null || o.getClass() != this.getClass() )
        {
            return false;
        }
        final Settings s = (Settings) o;

        // TextUtils.equals and Objects.equal both treat two nulls as equal, so two instances with
        // null passwords compare equal.
        return TextUtils.equals( username, s.username ) && useSsl == s.useSsl
            && Objects.equal( serverUri, s.serverUri ) && TextUtils.equals( password, s.password );
    }

    @Override
    public int hashCode()
    {
        if( cachedHash == 0 )
        {
            cachedHash = Objects.hashCode( username, useSsl,
                    serverUri, password );

        }
        return cachedHash;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags )
    {
        dest.writeString( (String) firstNonNull( username, DEFAULT.username ) );
        // Stored as 1 or 0; the Parcel constructor reads any non-zero value as true.
        dest.writeInt( useSsl ? 1 : 0 );
        dest.writeString( firstNonNull( serverUri, DEFAULT.serverUri ).toString() );
        // Written even when null, so the reader gets null back rather than an empty string.
        dest.writeString( password );
    }

    private static Object firstNonNull( final Object value, final Object defaultValue )
    {
        return value == null ? defaultValue : value;
    }

    public static final Parcelable.Creator<Settings> CREATOR = new Creator<Settings>()
    {
        @Override
        public Settings createFromParcel( final Parcel source )
        {
            return new Settings( source );
        }

        @Override
        public Settings[] newArray( final int size )
        {
            return new Settings[ size ];
        }
    };

    public Settings( final Parcel source )
    {
        username = source.readString();
        useSsl = 0 != source.readInt();
        serverUri = AccountUtils.parseUri( source.readString() );
        password = source.readString();
    }

}
