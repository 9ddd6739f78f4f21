package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable location made of an address, coordinates, a name and a virtual place type.
 */
public final class Location implements Parcelable {

    /**
     * -1 means the location has no database id; see isPersisted.
     */
    private long id;
    private Address address;
    private Coordinates coordinates;
    private String name;
    private VirtualPlaceType type;

    private Location(Parcel in) {
        readFromParcel(in);
    }

    private Location(final LocationBuilder builder) {
        this.id = builder.id;
        this.address = builder.address;
        this.coordinates = builder.coordinates;
        this.name = builder.name;
        this.type = builder.type;
    }

    /**
     * -1 is the LocationBuilder default, so a location stays unpersisted until an id is given or
     * set.
     */
    boolean isPersisted() {
        return id != -1;
    }

    /**
     * Returns the database id.
     * @return the database id
     */
    public long getId() {
        return id;
    }

    void setId(final long id) {
        this.id = id;
    }

    /**
     * Returns the location address.
     * @return the address
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Returns the locations coordinates.
     * @return the coordinates
     */
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * Returns the location virtual place type.
     * @return the location type
     */
    public VirtualPlaceType getType() {
        return type;
    }

    /**
     * Returns the location name.
     * @return the location name
     */
    public String getName() {
        return name;
    }

    /**
     * The id is ignored, so a stored and an unstored copy of the same place are equal. Null fields
     * are compared null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Location location = (Location)obj;

        return ObjectUtils.nullSafeEquals(address, location.address) &&
            ObjectUtils.nullSafeEquals(coordinates, location.coordinates) &&
            ObjectUtils.nullSafeEquals(name, location.name) &&
            ObjectUtils.nullSafeEquals(type, location.type);
    }

    @Override
    public int hashCode() {
        // Also leaves out the id, to stay consistent with equals.
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel: id, address, coordinates, type, name.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        address = in.readParcelable(Address.class.getClassLoader());
        coordinates = in.readParcelable(Coordinates.class.getClassLoader());
        type = in.readParcelable(VirtualPlaceType.class.getClassLoader());
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(address, 0);
        dest.writeParcelable(coordinates, 0);
        dest.writeParcelable(type, 0);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Utility class for constructing immutable Location objects.
     */
    public static class LocationBuilder {

        /**
         * The defaults give an unpersisted location with an empty name and type NONE.
         */
        long id = -1;
        Address address;
        String name = "";
        Coordinates coordinates;
        VirtualPlaceType type = VirtualPlaceType.NONE;

        /**
         * Constructs a LocationBuilder with empty address and coordinates.
         */
        public LocationBuilder() {
            // Address and coordinates start as empty objects rather than null, and the coordinates
            // are all NaN.
            this.address = new Address.AddressBuilder().build();
            this.coordinates = new Coordinates.CoordinatesBuilder().build();
        }

        /**
         * Constructs a LocationBuilder with empty address and coordinates and initializes
         * the id to the supplied value.
         * @param id a database id
         */
        public LocationBuilder(final long id) {
            this.address = new Address.AddressBuilder().build();
            this.coordinates = new Coordinates.CoordinatesBuilder().build();
            this.id = id;
        }

        /**
         * Constructor for clone-support.
         * Constructs a LocationBuilder and copies the type, address, name and coordinates.
         * @param location the location to be used as base
         */
        public LocationBuilder(final Location location) {
            // The location's address and coordinates must be non-null, since both are read
            // directly. They are rebuilt as new instances. The id is not copied, so the result
            // starts unpersisted with id -1.
            this.address = new Address.AddressBuilder(location.address).build();
            this.coordinates = new Coordinates.CoordinatesBuilder(location.coordinates).build();
            this.name = location.name;
            this.type = location.type;
        }

        /**
         * Creates an immutable Location object based on the
         * current field values. No validation is performed.
         * @return the constructed location object
         */
        public Location build() {
            return new Location(this);
        }

        /**
         * Updates the address.
         * @param address a valid Address instance
         * @return the builder for further updates
         */
        public LocationBuilder setAddress(final Address address) {
            // A null is stored as is, and equals and hashCode accept null fields.
            this.address = address;
            return this;
        }

        /**
         * Updates the coordinates.
         * @param coordinates a valid Coordinates instance
         * @return the builder for further updates
         */
        public LocationBuilder setCoordinates(final Coordinates coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        /**
         * Updates the virtual place type.
         * @param type a valid virtual place type instance
         * @return the builder for further updates
         */
        public LocationBuilder setType(final VirtualPlaceType type) {
            this.type = type;
            return this;
        }

        /**
         * Updates the locations name.
         * @param name the locations name
         * @return the builder for further updates
         */
        public LocationBuilder setName(final String name) {
            this.name = name;
            return this;
        }
    }

}
