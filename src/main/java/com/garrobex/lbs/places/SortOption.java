package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link SortOption} {@link Enum} used for indicating sorting of {@link Place} results.
 */
public enum SortOption implements Parcelable {
    /**
     * The default {@link SortOption} used for indicating that no sort option has been specified.
     */
    NONE(0),
    /**
     * Specifies that results should be sorted with the most recently used first.
     */
    MOST_RECENTLY_USED(1);

    /**
     * Reads the int written by writeToParcel. An unknown value becomes NONE.
     */
    public static final Creator<SortOption> CREATOR = new Creator<SortOption>() {
        @Override
        public SortOption[] newArray(int size) {
            return new SortOption[size];
        }

        @Override
        public SortOption createFromParcel(Parcel source) {
            return SortOption.fromValue(source.readInt());
        }
    };

    /**
     * Gets the {@link SortOption} that corresponds to the specified value.
     *
     * @param value Value associated with the {@link SortOption}.
     * @return The {@link SortOption} that corresponds to the specified {@code value},
     * or {@link #NONE} if {@code value} has no known representation as a {@link SortOption}.
     */
    public static SortOption fromValue(int value) {
        // Linear scan over the constants. Values are unique, so the first match is returned.
        for (SortOption sortOption : values()) {
            if (sortOption.getValue() == value) {
                return sortOption;
            }
        }
        return NONE;
    }

    /**
     * Gets the value of the {@link SortOption}.
     *
     * @return value that can be used to reference a {@link SortOption}.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Wire value for parcels. Values must stay unique and unchanged so that fromValue maps each
     * one back to the same constant.
     */
    private final int mValue;

    SortOption(int value) {
        mValue = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue);
    }
}
