package com.garrobex.lbs.places;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A class representing an immutable address.
 * <p>
 * The coded version of the address object contains various fields related to physical location,
 * including country and ISO 3166-1 alpha-2 country codes.
 * Immutable Address objects are constructed using the AddressBuilder.
 * <p>
 * Once constructed, there is no way to modify the address object, or its contents.
 */
public final class Address implements Parcelable {

    /**
     * Holds only the fields that were set, keyed by AddressField keys. An absent key reads back as
     * "" through getValue, and writeToParcel sends the whole bundle.
     */
    private Bundle bundle = new Bundle();

    /**
     * Rebuilds an Address from a parcel holding only the bundle, as writeToParcel writes it.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * The key strings name the Bundle entries. Renaming one makes values stored under the old name
     * read back as empty.
     */
    enum AddressField {
        LABEL("_label"),
        HOUSE_NUMBER("_houseNumber"),
        STREET("_street"),
        CITY("_city"),
        REGION("_region"),
        COUNTRY("_country"),
        POSTAL_CODE("_postalCode"),
        ALPHA2_COUNTRY_CODE("_2_letter_cc");

        private final String key;

        public String getKey() {
            return key;
        }

        private AddressField(final String key) {
            this.key = key;
        }
    }

    /**
     * Returns if key-value pairs are present.
     * @return if there are key-value pairs contained
     */
    public boolean isEmpty() {
        return bundle.isEmpty();
    }

    /**
     * A non-empty label replaces all other parts. Otherwise the non-empty parts are joined, and a
     * separator is added only when something precedes it, so there is never a leading comma. For
     * example, "12", "Main St", "Town", "ON", "K1A 0B1", "Canada" gives "12 Main St, Town, ON K1A
     * 0B1, Canada". Without the region it gives "12 Main St, Town, K1A 0B1, Canada". The alpha-2
     * code is never shown.
     */
    String toFormattedString() {
        if (getLabel().length() > 0) {
            return getLabel();
        } else {
            StringBuilder builder = new StringBuilder();

            //Houseno + street
            if (getHouseNumber().length() > 0) {
                builder.append(getHouseNumber());
            }

            if (getStreet().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(getStreet());
            }

            //City
            if (getCity().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(getCity());
            }

            //Region
            if (getRegion().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(getRegion());
            }

            //Postal code
            if (getPostalCode().length() > 0) {
                if (builder.length() > 0) {
                    // The postal code follows the region with a single space, and any other part
                    // with a comma.
                    if (getRegion().length() > 0) {
                        builder.append(" ");
                    } else {
                        builder.append(", ");
                    }
                }
                builder.append(getPostalCode());
            }

            //Country
            if (getCountry().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(getCountry());
            }
            return builder.toString();
        }
    }

    /**
     * Returns "" for a missing key and for a null value, so getters never return null. Callers can
     * use length() and equals() directly, and a setter passed null reads back as "".
     */
    private String getValue(final AddressField addressField) {
        final String value = bundle.getString(addressField.getKey());
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }

    /**
     * Returns the free form address label.
     * @return the address label
     */
    public String getLabel() {
        return getValue(AddressField.LABEL);
    }

    /**
     * Returns the house number.
     * @return the house number
     */
    public String getHouseNumber() {
        return getValue(AddressField.HOUSE_NUMBER);
    }

    /**
     * Returns the street of an address.
     * @return the street (no house number included)
     */
    public String getStreet() {
        return getValue(AddressField.STREET);
    }

    /**
     * Returns the city of an address.
     * @return the city
     */
    public String getCity() {
        return getValue(AddressField.CITY);
    }

    /**
     * Returns the region of an address.
     * @return the region
     */
    public String getRegion() {
        return getValue(AddressField.REGION);
    }

    /**
     * Returns the country of an address.
     * @return the country
     */
    public String getCountry() {
        return getValue(AddressField.COUNTRY);
    }

    /**
     * Returns the postal/zip code of an address.
     * @return the postal code
     */
    public String getPostalCode() {
        return getValue(AddressField.POSTAL_CODE);
    }

    /**
     * Returns the ISO 3166-1 alpha-2 country code.
     * @return the 2 char country code
     */
    public String getAlpha2CountryCode() {
        return getValue(AddressField.ALPHA2_COUNTRY_CODE);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 59 * hash
            + Arrays.hashCode(new Object[] {getLabel(), getHouseNumber(), getStreet(), getCity(),
                getRegion(), getCountry(), getPostalCode(), getAlpha2CountryCode()});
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

        final Address other = (Address) obj;
        if (!this.getAlpha2CountryCode().equals(other.getAlpha2CountryCode())) {
            return false;
        }
        if (!this.getHouseNumber().equals(other.getHouseNumber())) {
            return false;
        }
        if (!this.getStreet().equals(other.getStreet())) {
            return false;
        }
        if (!this.getCity().equals(other.getCity())) {
            return false;
        }
        if (!this.getRegion().equals(other.getRegion())) {
            return false;
        }
        if (!this.getCountry().equals(other.getCountry())) {
            return false;
        }
        if (!this.getPostalCode().equals(other.getPostalCode())) {
            return false;
        }
        if (!this.getLabel().equals(other.getLabel())) {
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
        bundle.setClassLoader(Address.class.getClassLoader());
        dest.writeBundle(bundle);
    }

    /**
     * Utility class for constructing immutable Address objects. All fields are set to ""
     * (empty string).
     */
    public static class AddressBuilder {

        private Bundle bundle = new Bundle();

        /**
         * Constructs a builder with all fields set to "" (empty string).
         */
        public AddressBuilder() { }

        /**
         * Constructor for clone support
         * @param address the address from which to copy the fields
         */
        public AddressBuilder(final Address address) {
            // Works on a copy of the bundle, so setters on this builder leave the source address
            // unchanged.
            bundle = (Bundle)address.bundle.clone();
        }

        /**
         * Creates an immutable Address object based on the
         * current field values. No validation is performed.
         * @return the constructed address object
         */
        public Address build() {
            return new Address((Bundle) this.bundle.clone());
        }

        /**
         * Sets the free form address label.
         * @param label the free form address label
         * @return the builder for further updates
         */
        public AddressBuilder setLabel(final String label) {
            bundle.putString(AddressField.LABEL.getKey(), label);
            return this;
        }

        /**
         * Sets the house number.
         * @param houseNumber the house number
         * @return the builder for further updates
         */
        public AddressBuilder setHouseNumber(final String houseNumber) {
            bundle.putString(AddressField.HOUSE_NUMBER.getKey(), houseNumber);
            return this;
        }

        /**
         * Sets the street.
         * @param street the street
         * @return the builder for further updates
         */
        public AddressBuilder setStreet(final String street) {
            bundle.putString(AddressField.STREET.getKey(), street);
            return this;
        }

        /**
         * Sets the city.
         * @param city the city
         * @return the builder for further updates
         */
        public AddressBuilder setCity(final String city) {
            bundle.putString(AddressField.CITY.getKey(), city);
            return this;
        }

        /**
         * Sets the region.
         * @param region the region
         * @return the builder for further updates
         */
        public AddressBuilder setRegion(final String region) {
            bundle.putString(AddressField.REGION.getKey(), region);
            return this;
        }

        /**
         * Sets the country.
         * @param country the country
         * @return the builder for further updates
         */
        public AddressBuilder setCountry(final String country) {
            bundle.putString(AddressField.COUNTRY.getKey(), country);
            return this;
        }

        /**
         * Sets the postal code.
         * @param postalCode the postal code
         * @return the builder for further updates
         */
        public AddressBuilder setPostalCode(final String postalCode) {
            bundle.putString(AddressField.POSTAL_CODE.getKey(), postalCode);
            return this;
        }

        /**
         * Sets the ISO 3166-1 alpha-2 country code.
         * @param alpha2CountryCode the ISO 3166-1 alpha-2 country code
         * @return the builder for further updates
         */
        public AddressBuilder setAlpha2CountryCode(final String alpha2CountryCode) {
            bundle.putString(AddressField.ALPHA2_COUNTRY_CODE.getKey(), alpha2CountryCode);
            return this;
        }
    }

    /**
     * Stores the given bundle as is, without copying.
     */
    private Address(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The bundle read from the parcel replaces the one from the field initializer.
     */
    private Address(Parcel in) {
        bundle.setClassLoader(Address.class.getClassLoader());
        bundle = in.readBundle(Address.class.getClassLoader());
    }
}
