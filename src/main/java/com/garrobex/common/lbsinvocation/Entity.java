/*
 * Pairs a Uri with a ProfileValue as a parcelable value object, compared and hashed by both
 * fields.
 */
package com.garrobex.common.lbsinvocation;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.profile.ProfileValue;

public class Entity implements Parcelable {
    public final Uri uri;
    public final ProfileValue profileValue;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entity entity = (Entity) o;
        // Equal only when the profile value and the uri both match.
        if (!profileValue.equals(entity.profileValue)) {
            return false;
        }
        if (!uri.equals(entity.uri)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; with uri hash 7 and profile hash 2 the
        // result is 31*7+2 = 219.
        int result = uri.hashCode();
        result = 31 * result + profileValue.hashCode();
        return result;
    }

    public static final Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() {
        @Override
        public Entity createFromParcel(final Parcel source) {
            return new Entity(source);
        }

        @Override
        public Entity[] newArray(final int size) {
            return new Entity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The uri travels as its string form; the private constructor reads the fields back in
        // this order, so both must change together.
        dest.writeString(uri.toString());
        dest.writeParcelable(profileValue, 0);
    }

    private Entity(final Parcel source) {
        this.uri = Uri.parse(source.readString());
        this.profileValue = source.readParcelable(ProfileValue.class.getClassLoader());
    }
}
