package com.garrobex.lbs.places;

import android.content.Context;
import android.util.Log;

import com.garrobex.profile.ProfileValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Proximity content
 *
 * This should hold all the information for a Place that is used to monitor whether the device is near this Place or not
 */
public class ProximityContent extends PlaceContent {
    private static final String TAG = "Proximity";

    /**
     * Constructor for Proximity for when the content has already been formed
     *
     * @param builder Content builder
     */
    public ProximityContent(PlaceContent.Data builder) {
        super(builder);

        // Rejects builders holding any other content type, so a Proximity object always wraps
        // PROXIMITY content.
        if (!PlaceContentType.PROXIMITY.getType().equals(getType())) {
            throw new IllegalArgumentException("Unexpected type " + getType());
        }
    }

    /**
     * Creates an empty proximity content
     */
    ProximityContent() {
        super(PlaceContentType.PROXIMITY);
    }

    /**
     * Internal constructor intended to be used with the {@link ProximityBuilder}
     *
     * @param builder the builder holding the values
     */
    private ProximityContent(ProximityBuilder builder) {
        // The geofence id, connection id and connection type are not written here. They are filled
        // in later by applyPlace.
        super(PlaceContentType.PROXIMITY);
        putStringList(dataIdsKey, builder.dataIds);
        putInt(eventKey, builder.event.getId());
        putLong(KEY_EXPIRY_TIME, builder.expiryTime);
        // Builder content always stores a radius (10 by default), so the 1000 m fallback in
        // getRadiusInMeters never applies to it.
        putFloat(radiusKey, builder.radius);
        putLong(profileIdKey, builder.profileId);
        setProvider(builder.provider);
    }

    /**
     * Get the location that will be monitored using the content object
     *
     * @return The coordinates stored in the geofence id, or empty coordinates if there are none
     */
    public Coordinates getGeofenceCoordinates() {
        String geofenceIdString = getGeofenceId();
        if (geofenceIdString.isEmpty()){
            return new Coordinates.CoordinatesBuilder().build();
        }
        // The id has the form "lat,lon,event,radius,profileId", and only the first two tokens are
        // parsed. For example, "12.5,-7.25,2,10.0,3" gives (12.5, -7.25).
        StringTokenizer tokenizedString = new StringTokenizer(geofenceIdString, ",");
        try {
            double lat = Double.parseDouble(tokenizedString.nextToken());
            double lon = Double.parseDouble(tokenizedString.nextToken());
            return new Coordinates.CoordinatesBuilder(lat, lon).build();
        } catch (NumberFormatException | NoSuchElementException e) {
            // A malformed id, for example one with a single token or a non-numeric latitude, gives
            // the same empty coordinates as having no id at all.
            Log.e(TAG, "Invalid lat and lon in geofence id");
        }
        return new Coordinates.CoordinatesBuilder().build();
    }

    /**
     * Returns the geofence id
     *
     * @return the geofence id
     */
    public String getGeofenceId() {
        return getString(geofenceIdKey, "");
    }

    /**
     * Updates the geofence id based on the location
     */
    private void updateGeofence(Place place) {
        Coordinates newCoordinates = place.getLocation().getCoordinates();
        if (newCoordinates.isValid()) {
            //Scale is set to 7 to get appropriate precision
            BigDecimal bdLatitude = new BigDecimal(newCoordinates.latitude).setScale(7, RoundingMode.HALF_UP);
            BigDecimal bdLongitude = new BigDecimal(newCoordinates.longitude).setScale(7, RoundingMode.HALF_UP);
            // The event, radius and profile id are read from content that is already stored, so
            // they must be set before this runs. Changing any of them gives a different id.
            putString(geofenceIdKey, bdLatitude.doubleValue() + "," + bdLongitude.doubleValue() + "," + getEvent().getId() + "," + getRadiusInMeters() + "," + getLong(profileIdKey, -1L));
        } else {
            // Invalid coordinates clear the id, so getGeofenceCoordinates then returns empty
            // coordinates.
            putString(geofenceIdKey, "");
        }
    }

    /**
     * Retrieves the virtual type if set on the place
     *
     * @return the virtual type
     */
    public VirtualPlaceType getConnectionType() {
        // When no connection type was stored, id 0 is passed to fromId.
        return VirtualPlaceType.fromId(getInt(connectionTypeKey, 0));
    }

    /**
     * Retrieves the connection's id
     *
     * @return The unique id for the place, an empty string if there was none set
     */
    public String getConnectionId() {
        return getString(connectionIdKey, "");
    }

    /**
     * returns the profile id that the content is associated with
     *
     * @return profile id
     */
    private long getProfileId() {
        return getLong(profileIdKey, -1L);
    }

    /**
     * Removes the given data ids from this content
     */
    void removeDataIds(List<String> dataIdsToRemove) {
        final List<String> odata = getDataIds();
        // Removes every occurrence of each given id. Ids that are not present are ignored.
        odata.removeAll(dataIdsToRemove);
        // Writing the list back is what stores the reduced list in the content.
        putStringList(dataIdsKey, odata);
    }

    /**
     * the key of the event
     */
    static final String eventKey = "event";

    /**
     * Retrieves the proximity event
     *
     * @return the event associated with place
     */
    public ProximityEvent getEvent() {
        return ProximityEvent.fromId(getInt(eventKey, ProximityEvent.NONE.getId()));
    }

    /**
     * the key of the radius
     */
    private static final String radiusKey = "radius";

    /**
     * Retrieves the proximity event's radius in meters
     *
     * @return the radius associated with place
     */
    public float getRadiusInMeters() {
        // 1000 m is used only when no radius was stored at all.
        return getFloat(radiusKey, 1000.0f);
    }

    /**
     * the key of the expiry time
     */
    private static final String KEY_EXPIRY_TIME = "expiryTime";

    /**
     * Get the time in milliseconds when this Proximity expires
     * Should be used to delete a Proximity if it is expired
     *
     * @return Expiry time in milliseconds
     * -1 if no Expiry was set
     */
    public long getExpiryTime() {
        return getLong(KEY_EXPIRY_TIME, -1L);
    }

    /**
     * the key of the data ids
     */
    static final String dataIdsKey = "dataIds";

    /**
     * The key of the Geofence
     */
    static final String geofenceIdKey = "geofenceId";

    /**
     * The key of the virtual place connection type
     */
    private static final String connectionTypeKey = "connectionType";

    /**
     * The key of the virtual place connection type ID
     */
    private static final String connectionIdKey = "connectionId";

    /**
     * The key of the profile id
     */
    private static final String profileIdKey = "profileId";

    /**
     * Retrieves the list of data ids associated with this place
     *
     * @return a list of data ids
     */
    public List<String> getDataIds() {
        return getStringList(dataIdsKey);
    }

    /**
     * Check if the proximity has expired
     *
     * @return true if expiryTime is greater than 0 and expiryTime is before current time
     * false otherwise
     */
    public boolean isExpired() {
        // An expiry of 0 or -1 never expires. An expiry equal to the current time is not yet
        // expired.
        return ((getExpiryTime() > 0) && (getExpiryTime() < System.currentTimeMillis()));
    }

    /**
     * Update the content with the new place information
     *
     * @param place the place object
     */
    @Override
    void applyPlace(Place place) {
        // The base class is applied first. The geofence id is then rebuilt from the place's
        // location together with the stored event, radius and profile.
        super.applyPlace(place);
        updateGeofence(place);
        putString(connectionIdKey, place.getExternalId());
        putInt(connectionTypeKey, place.getLocation().getType().getId());
    }

    /**
     * Builder class for the Proximity
     *
     */
    public static class ProximityBuilder {
        List<String> dataIds = new ArrayList<>();
        /**
         * Defaults: a DWELL event, no expiry (-1), a 10 m radius, no provider and no data ids.
         */
        ProximityEvent event = ProximityEvent.DWELL;
        long expiryTime = -1;
        float radius = 10f;
        Provider provider = null;
        long profileId = -1;

        /**
         * Constructor that will initialize the prox builder from the context
         *
         * @param context is the current context
         */
        public ProximityBuilder(Context context) {
            // profileId stays -1 when no profile is available for the context.
            ProfileValue profile = com.garrobex.profile.ProfileManager.getCurrentProfile(context);
            if (profile != null) {
                profileId = profile.serialNumber;
            }
        }

        /**
         * Set any content data ids to work on
         *
         * @param dataIds data ids
         * @return this object
         */
        public ProximityBuilder setDataIds(final List<String> dataIds) {
            // A null list is ignored and the previous list is kept. A non-null list is held by
            // reference, not copied.
            if (dataIds != null) {
                this.dataIds = dataIds;
            }
            return this;
        }

        /**
         * Set the event type to listen to
         *
         * @param event the proximity event
         * @return this object
         */
        public ProximityBuilder setEvent(final ProximityEvent event) {
            // Not null-checked, so a null event makes build() throw a NullPointerException at
            // getId().
            this.event = event;
            return this;
        }

        /**
         * Set the time in milliseconds when this proximity expires
         *
         * @param expiryTime Time in milliseconds when this proximity expires
         * @return This object
         * @throws RuntimeException If the time is less than -1
         */
        public ProximityBuilder setExpiryTime(final long expiryTime) {
            // -1 means "no expiry". 0 is accepted and, like -1, is never treated as expired by
            // isExpired.
            if (expiryTime < -1) {
                throw new RuntimeException("Invalid expiry time");
            }
            this.expiryTime = expiryTime;
            return this;
        }

        /**
         * Set the radius
         *
         * @param radius The radius around the place to monitor
         * @return This object
         * @throws RuntimeException If the radius is negative
         */
        public ProximityBuilder setRadius(final float radius) {
            // A radius of zero is accepted. Only negative values are rejected.
            if (radius < 0f) {
                throw new RuntimeException("Invalid radius value");
            }
            this.radius = radius;
            return this;
        }

        /**
         * Set the provider if accuracy is needed
         *
         * @param provider that satisfies the Proximity
         * @return This object
         */
        public ProximityBuilder setProvider(Provider provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Build an object from the builder
         *
         * @return Proximity object
         */
        public ProximityContent build() {
            return new ProximityContent(this);
        }
    }
}
