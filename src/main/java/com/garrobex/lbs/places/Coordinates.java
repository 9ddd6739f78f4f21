package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable latitude/longitude object.
 * This class is using a Builder to make sure all objects are immutable throughout their lifecycle.
 *
 * <p> Latitude values must be between -90 and 90 (inclusive) and longitude values
 * must be between -180 and 180 (inclusive).
 */
public final class Coordinates implements Parcelable {

    public final double latitude;
    public final double longitude;
    final double altitude;
    final float horizontalAccuracy;
    final float verticalAccuracy;

    private Coordinates(final CoordinatesBuilder builder) {
        latitude = builder.latitude;
        longitude = builder.longitude;
        altitude = builder.altitude;
        horizontalAccuracy = builder.horizontalAccuracy;
        verticalAccuracy = builder.verticalAccuracy;
    }

    /**
     * Default NaN latitude or longitude counts as invalid. The bounds are inclusive, so 90 and
     * -180 pass while 90.5 fails. Altitude and accuracies are not checked.
     */
    public boolean isValid() {
        return !(Double.isNaN(latitude) || Double.isNaN(longitude)
            || latitude < -90 || latitude > 90
            || longitude < -180 || longitude > 180);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each double is folded to an int by XORing the high and low 32 bits of its bit pattern.
        // This matches the bitwise comparison in equals.
        hash = 73 * hash + (int)(Double.doubleToLongBits(this.latitude) ^ (Double.doubleToLongBits(this.latitude) >>> 32));
        hash = 73 * hash + (int)(Double.doubleToLongBits(this.longitude) ^ (Double.doubleToLongBits(this.longitude) >>> 32));
        hash = 73 * hash + (int)(Double.doubleToLongBits(this.altitude) ^ (Double.doubleToLongBits(this.altitude) >>> 32));
        hash = 73 * hash + Float.floatToIntBits(this.horizontalAccuracy);
        hash = 73 * hash + Float.floatToIntBits(this.verticalAccuracy);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final Coordinates other = (Coordinates)obj;
        // Compares raw bit patterns rather than using ==. NaN therefore equals NaN, so two
        // default-built coordinates are equal, while 0.0 and -0.0 differ.
        if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(this.longitude) != Double.doubleToLongBits(other.longitude)) {
            return false;
        }
        if (Double.doubleToLongBits(this.altitude) != Double.doubleToLongBits(other.altitude)) {
            return false;
        }
        if (Float.floatToIntBits(this.horizontalAccuracy) != Float.floatToIntBits(other.horizontalAccuracy)) {
            return false;
        }
        if (Float.floatToIntBits(this.verticalAccuracy) != Float.floatToIntBits(other.verticalAccuracy)) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private Parcel constructor: latitude, longitude,
        // altitude, then the two accuracies.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeFloat(verticalAccuracy);
    }

    /**
     * Utility class for constructing immutable Coordinates objects.
     * Constructor will initialize all values to NaN.
     */
    public static class CoordinatesBuilder {

        /**
         * NaN marks a value as unset, so a coordinate built without latitude and longitude fails
         * isValid.
         */
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        double altitude = Double.NaN;
        float horizontalAccuracy = Float.NaN;
        float verticalAccuracy = Float.NaN;

        /**
         * Constructs a CoordinatesBuilder with latitude/longitude initialized to NaN.
         */
        public CoordinatesBuilder() { }

        /**
         * Constructs a CoordinatesBuilder with latitude/longitude initialized to the
         * specified values.
         * @param latitude the initial latitude
         * @param longitude the initial longitude
         */
        public CoordinatesBuilder(double latitude, double longitude) {
            // Altitude and both accuracies stay NaN.
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Constructor for clone support.
         * @param coordinates the coordinates from which to copy the values
         */
        public CoordinatesBuilder(final Coordinates coordinates) {
            latitude = coordinates.latitude;
            longitude = coordinates.longitude;
            altitude = coordinates.altitude;
            horizontalAccuracy = coordinates.horizontalAccuracy;
            verticalAccuracy = coordinates.verticalAccuracy;
        }

        /**
         * Creates an immutable Coordinates object based on the
         * current field values. No validation is performed.
         * @return the constructed coordinates object
         */
        public Coordinates build() {
            // Values are copied into final fields, so later builder changes do not affect the
            // built object.
            return new Coordinates(this);
        }

        /**
         * Updates the latitude.
         * @param latitude the latitude
         * @return the builder for further updates
         */
        public CoordinatesBuilder setLatitude(final double latitude) {
            this.latitude = latitude;
            return this;
        }

        /**
         * Updates the longitude.
         * @param longitude the longitude
         * @return the builder for further updates
         */
        public CoordinatesBuilder setLongitude(final double longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * Updates the altitude.
         * @param altitude the altitude
         * @return the builder for further updates
         */
        public CoordinatesBuilder setAltitude(final double altitude) {
            this.altitude = altitude;
            return this;
        }

        /**
         * Updates the horizontal accuracy.
         * @param accuracy the horizontal accuracy
         * @return the builder for further updates
         */
        public CoordinatesBuilder setHorizontalAccuracy(final float accuracy) {
            horizontalAccuracy = accuracy;
            return this;
        }

        /**
         * Updates the vertical accuracy.
         * @param accuracy the vertical accuracy
         * @return the builder for further updates
         */
        public CoordinatesBuilder setVerticalAccuracy(final float accuracy) {
            verticalAccuracy = accuracy;
            return this;
        }
    }

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new Coordinates(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new Coordinates[size];
        }
    };

    private Coordinates(Parcel in) {
                // Reads in the same order as writeToParcel.
                latitude = in.readDouble();
                longitude = in.readDouble();
                altitude = in.readDouble();
                horizontalAccuracy = in.readFloat();
                verticalAccuracy = in.readFloat();
    }
}
