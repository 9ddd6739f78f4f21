package com.garrobex.lbs.places;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed data attached to a place, stored as a string-keyed attribute map inside Data. Typed views
 * from getTypedContent share the same Data, so a write through either is visible in both.
 */
public class PlaceContent implements Parcelable {

    private Data data;

    public PlaceContent(final String mType) {
        this.data = new Data();
        this.data.mType = mType;
    }

    /**
     * Copies type, flags, provider and attributes but not the store or parent id, so the copy is
     * unbound and not persisted.
     */
    public PlaceContent(final PlaceContent content) {
        this.data = new Data(content.data);
    }

    public PlaceContent(final PlaceContentType type) {
        this( type.getType() );
    }

    private PlaceContent(final Parcel in) {
        // Data must exist before readFromParcel, which writes into it.
        data = new Data();
        readFromParcel(in);
    }

    /**
     * @param data - The data backing this type.
     */
    protected PlaceContent(final Data data) {
        this.data = data;
    }

    public boolean isPersisted() {
        return data.storeId != -1L;
    }

    /**
     * @return gets the id of the content
     */
    public long getId() {
        return data.storeId;
    }

    /**
     * The id of the Place containing this place content.
     */
    public long getParentId() {
        return data.parentId;
    }

    public void setId(final long id) {
        data.storeId = id;
    }

    void setParentId(final long id) {
        data.parentId = id;
    }

    /**
     * Binds this content to the specified place.  If the content is bound to a place with different
     * ID, the content ID will be reset.
     * @param place The place to bind to.
     */
    void bindToPlace(final Place place) {
        // Both ids at -1 count as the same parent, so an unbound content added to an unstored
        // place keeps its id.
        if (getParentId() != place.getId()) {
            setId(-1);
        }

        setParentId(place.getId());
    }

    /**
     * Applies the place this content belongs to; typed contents add what they derive from it.
     */
    void applyPlace(final Place place) {
        bindToPlace(place);
    }

    /**
     * This gets the type.
     *
     * @return returns the type of the object
     */
    public String getType() {
        return data.mType;
    }

    /**
     * This gets the external Id
     *
     * @return current external Id
     */
    String getExternalId() {
        return data.externalId;
    }

    /**
     * This sets the external Id
     *
     * @param externalId external Id
     */
    public void setExternalId(final String externalId) {
        data.externalId = externalId;
    }

    /**
     * Determines whether the content is complete or not.
     *
     * @return true when the content is complete.
     */
    public boolean isComplete() {
        return data.complete;
    }

    public void setComplete(final boolean complete) {
        this.data.complete = complete;
    }

    /**
     * Determines whether the place content is enabled or not.
     */
    public boolean isEnabled() {
        return data.enabled;
    }

    public void setEnabled(final boolean isEnabled) {
        data.enabled = isEnabled;
    }

    /**
     * Gets the provider for this content.
     */
    public Provider getProvider() {
        return data.provider;
    }

    /**
     * Set the provider for this place content.
     * @param provider the provider, or null for a default one
     */
    public void setProvider(final Provider provider) {
        data.provider = ((provider == null) ? new Provider.ProviderBuilder().build() : provider);
    }

    /**
     * This gets the attribute map
     */
    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(data.attributes);
    }

    String getString(final String key) {
        return getString(key, "");
    }

    String getString(final String key, final String defaultVal) {
        final Object val = data.attributes.get(key);
        return ((val != null) ? val.toString() : defaultVal);
    }

    /**
     * putInt stores a string, which is parsed here; a non-numeric string throws
     * NumberFormatException.
     */
    int getInt(final String key, final int defaultVal) {
        final Object val = data.attributes.get(key);
        return val != null
                ? (val instanceof Integer ? (int) val : Integer.parseInt(val.toString()))
                : defaultVal;
    }

    float getFloat(final String key, float defaultVal) {
        final String str = getString(key, "");
        return str.isEmpty() ? defaultVal : Float.parseFloat(str);
    }

    long getLong(final String key, long defaultVal) {
        final Object val = data.attributes.get(key);
        return val != null
                ? (val instanceof Long ? (long) val : Long.parseLong(val.toString()))
                : defaultVal;
    }

    /**
     * Lists are stored flat. Example: putStringList("k", ["a", "b"]) stores k@0="a", k@1="b" and
     * k-size="2". Without a k-size entry the result is empty, and an index missing below the size
     * reads as "".
     */
    List<String> getStringList(String key) {
        final int size = getInt(key + "-size", 0);
        final List<String> list = new ArrayList<>(size);

        for (int i = 0; i < size; ++i) {
            list.add(getString(key + "@" + i));
        }

        return list;
    }

    /**
     * Sets a float for the specified key.
     *
     * @param key The key to set the value for.
     * @param val The value to set.
     */
    public void putFloat( final String key, final float val ) {
        putString( key, String.valueOf( val ) );
    }

    /**
     * Sets a int for the specified key.
     *
     * @param key The key to set the value for.
     * @param val The value to set.
     */
    public void putInt( final String key, final int val ) {
        putString( key, String.valueOf( val ) );
    }

    /**
     * Sets a long for the specified key.
     *
     * @param key The key to set the value for.
     * @param val The value to set.
     */
    public void putLong( final String key, final long val ) {
        putString( key, String.valueOf( val ) );
    }

    /**
     * Sets a key to a particular value.  If the key was already bound to a value it will be
     * updated, otherwise, it will be added.
     *
     * @param key The key to set the value for.
     * @param val The value to set.
     */
    public void putString( final String key, final String val ) {
        this.data.attributes.put( key, val );
    }

    /**
     * Writing a shorter list over a longer one leaves the old higher-index entries in the map;
     * getStringList stops at the new size.
     */
    public void putStringList(final String key, final List<String> list) {
        int i = 0;

        for (final String str : list) {
            putString(key + "@" + i++, str);
        }

        putString(key + "-size", String.valueOf(list.size()));
    }

    /**
     * Gets the typed content.
     *
     * @param type the content type to convert to
     * @return the typed content, or null when the type does not match
     */
    @SuppressWarnings("unchecked")
    public <T extends PlaceContent> T getTypedContent(PlaceContentType type) {
        // Returns this when it already has the right class. Otherwise, if the type string matches,
        // it returns a new typed wrapper over the same Data. Any other type, including unlisted
        // enum values, gives null.
        switch (type) {
            case BLUETOOTH:
                if (this instanceof BluetoothContent) {
                    return (T) this;
                } else if (this.getType().equals(PlaceContentType.BLUETOOTH.getType())) {
                    return (T) new BluetoothContent(data);
                }

                return null;

            case PROXIMITY:
                if (this instanceof ProximityContent) {
                    return (T) this;
                } else if ( this.getType().equals(PlaceContentType.PROXIMITY.getType())) {
                    return (T) new ProximityContent(data);
                }

                return null;

            default:
                return null;
        }
    }

    public <T extends PlaceContent> T getContent(PlaceContentType type) {
        return getTypedContent(type);
    }

    @Override
    public int hashCode() {
        int hashCode = (data != null) ? data.hashCode() : 0;
        return hashCode + 355;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Uses instanceof, so a typed wrapper equals the plain content sharing its data. Ids are
        // not compared.
        if (!(obj instanceof PlaceContent)) {
            return false;
        }

        PlaceContent other = (PlaceContent) obj;
        return EqualsUtils.areEqual(data, other.data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel.
        dest.writeLong(getId());
        dest.writeLong(getParentId());
        dest.writeString(getExternalId());
        dest.writeString(getType());
        dest.writeByte((byte) (isComplete() ? 1 : 0));
        dest.writeByte((byte) (isEnabled() ? 1 : 0));
        dest.writeParcelable(getProvider(), flags);

        // Every attribute value is sent as a string in a Bundle. After a round trip all values are
        // Strings, which the getters parse back.
        Map<String, Object> attributes = getAttributes();
        Bundle bundle = new Bundle( attributes.size() );
        bundle.setClassLoader( getClass().getClassLoader() );

        for (final String key : attributes.keySet()) {
            bundle.putString( key, (attributes.get( key ) != null) ? attributes.get( key ).toString() : null );
        }

        dest.writeBundle( bundle );
    }

    private void readFromParcel(final Parcel source) {
        setId( source.readLong() );
        setParentId( source.readLong() );
        setExternalId( source.readString() );
        data.mType = source.readString();
        setComplete( source.readByte() != 0 );
        setEnabled( source.readByte() != 0 );
        data.provider = source.readParcelable(Provider.class.getClassLoader());

        Bundle bundle = source.readBundle( PlaceContent.class.getClassLoader() );

        for (final String key : bundle.keySet()) {
            putString( key, bundle.getString( key ) );
        }
    }

    public static final Creator<PlaceContent> CREATOR = new Creator<PlaceContent>() {
        @Override
        public PlaceContent createFromParcel(Parcel source) {
            return new PlaceContent( source );
        }

        @Override
        public PlaceContent[] newArray(int size) {
            return new PlaceContent[size];
        }
    };

    class Data {

        public long storeId = -1;

        long parentId = -1;

        String externalId = "";

        String mType = "";

        boolean complete = true;

        boolean enabled = true;

        public Provider provider = new Provider.ProviderBuilder()
                .build();

        public java.util.HashMap<String, Object> attributes = new java.util.HashMap<>();

        Data() {
        }

        Data(Data data) {
            this.externalId = data.externalId;
            this.mType = data.mType;
            this.complete = data.complete;
            this.enabled = data.enabled;
            this.provider = new Provider.ProviderBuilder(data.provider)
                    .build();
            this.attributes = new HashMap<>( data.attributes );
        }

        @Override
        public int hashCode() {
            int hashCode = (mType != null) ? mType.hashCode() : 0;
            hashCode = 553 + hashCode;
            hashCode = 79 * hashCode + ((externalId != null) ? externalId.hashCode() : 0);
            hashCode = 79 * hashCode + (complete ? 1 : 0);
            hashCode = 79 * hashCode + (enabled ? 1 : 0);
            hashCode = 79 * hashCode + ((provider != null) ? provider.hashCode() : 0);
            hashCode = 79 * hashCode + ((attributes != null) ? attributes.hashCode() : 0);

            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (getClass() != obj.getClass()) {
                return false;
            }

            Data other = (Data) obj;
            // Attributes compare by string form, so an Integer 5 equals the string "5". The size
            // check together with the per-key loop catches keys present only in the other map. A
            // key mapped to null matches a key that is absent. Ids are excluded.
            boolean same = (complete == other.complete) &&
                    (enabled == other.enabled) &&
                    (attributes.size() == other.attributes.size()) &&
                    EqualsUtils.areEqual(this.mType, other.mType) &&
                    EqualsUtils.areEqual(this.externalId, other.externalId) &&
                    EqualsUtils.areEqual(this.provider, other.provider);

            if (same) {
                String thisVal;
                String otherVal;

                for (final String key : attributes.keySet()) {
                    thisVal = (this.attributes.get(key) != null)
                            ? this.attributes.get(key).toString()
                            : null;
                    otherVal = (other.attributes.get(key) != null)
                            ? other.attributes.get(key).toString()
                            : null;

                    if (!EqualsUtils.areEqual(thisVal, otherVal)) {
                        same = false;
                        break;
                    }
                }
            }

            return same;
        }
    }
}
