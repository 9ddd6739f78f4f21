package com.garrobex.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents a single profile on the device.  This provides the basis for using
 * the profiles APIs.
 */
public final class ProfileValue implements Parcelable {
    /**
     * Identity is serialNumber alone. equals, hashCode and the parcel form all use only this
     * field, so changing it after storing the value in a hash-based collection breaks lookup.
     */
    public long serialNumber = 0;

    private boolean isReachable(Context context) {
        // A profile is reachable when it is not managed, or when it is the only managed profile.
        return !ProfileManager.isManagedProfile(context, this) || ProfileManager.isSoleManagedProfile(context, this);
    }

    public static ProfileValue fromSerialNumber(long serialNumber) {
        ProfileValue ret = new ProfileValue();
        ret.serialNumber = serialNumber;
        return ret;
    }

    /**
     * Determines if a profile is enabled.
     *
     * @param context Application context for checking.
     * @return True if the profile is not a managed profile or is the sole managed profile,
     *         false otherwise.
     */
    public boolean isEnabled(Context context) {
        return isReachable(context);
    }

    @Override
    public boolean equals(Object object) {
        // instanceof makes a null argument compare unequal.
        return object instanceof ProfileValue && ((ProfileValue) object).serialNumber == this.serialNumber;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together. For example, 5 gives 5.
        return ((Long) this.serialNumber).hashCode();
    }

    @Override
    public String toString() {
        return "SerialNumber: " + String.valueOf(this.serialNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds one long, and it must match the read in ProfileValue(Parcel).
        dest.writeLong(serialNumber);
    }

    public static final Creator<ProfileValue> CREATOR = new Creator<ProfileValue>() {
        public ProfileValue createFromParcel(Parcel in) {
            return new ProfileValue(in);
        }

        public ProfileValue[] newArray(int size) {
            return new ProfileValue[size];
        }
    };

    /**
     * Private constructor; instances are created through fromSerialNumber().
     */
    private ProfileValue() {
    }

    private ProfileValue(Parcel in) {
        serialNumber = in.readLong();
    }
}
