package com.garrobex.lbs.places;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.List;

/**
 * {@link SearchContext} used to search for proximity content associated with the specified properties.
 */
public final class ReverseProximitySearchContext extends SearchContext {
    public static final Creator<ReverseProximitySearchContext> CREATOR = new Creator<ReverseProximitySearchContext>() {
        @Override
        public ReverseProximitySearchContext[] newArray(int size) {
            return new ReverseProximitySearchContext[size];
        }

        @Override
        public ReverseProximitySearchContext createFromParcel(Parcel source) {
            return new ReverseProximitySearchContext(source);
        }
    };

    private ReverseProximitySearchContext(Parcel source) {
        super(source);
    }

    /**
     * Enums are stored by integer id, and the getters map them back with fromId. event and
     * connectionType must be non-null. proximityIds is stored as null unless withProximityIds was
     * called.
     */
    private ReverseProximitySearchContext(ReverseProximitySearchContextBuilder searchRequestBuilder) {
        super("reverse-proximity");
        extras.putInt("event", searchRequestBuilder.event.getId());
        extras.putString("geofenceId", searchRequestBuilder.geofenceId);
        extras.putString("connectionId", searchRequestBuilder.connectionId);
        extras.putInt("connectionType", searchRequestBuilder.connectionType.getId());
        extras.putLongArray("proximityIds", searchRequestBuilder.proximityIds);
        extras.putBoolean("allGeofences", searchRequestBuilder.allGeofences);
    }

    /**
     * True when a specific geofence id is set or all geofences were requested. An empty id alone
     * gives no target.
     */
    boolean hasGeofenceTarget() {
        return !TextUtils.isEmpty(getGeofenceId()) || extras.getBoolean("allGeofences");
    }

    String getGeofenceId() {
        return extras.getString("geofenceId");
    }

    /**
     * Gets the string ID of the connection associated with the {@link ReverseProximitySearchContext}.
     *
     * @return The string ID of the connection associated with the trigger.
     */
    public String getConnectionId() {
        return extras.getString("connectionId");
    }

    /**
     * Gets the {@link VirtualPlaceType} of the connection-based proximity trigger.
     *
     * @return The {@link VirtualPlaceType} of the connection-based proximity trigger.
     */
    public VirtualPlaceType getConnectionType() {
        // A missing key reads as 0, which maps to VirtualPlaceType.NONE.
        return VirtualPlaceType.fromId(extras.getInt("connectionType"));
    }

    /**
     * Gets the {@link ProximityEvent} associated with this context.
     *
     * @return The {@link ProximityEvent} associated with this {@link ReverseProximitySearchContext}.
     */
    public ProximityEvent getEvent() {
        // A missing key reads as 0, which maps to ProximityEvent.NONE.
        return ProximityEvent.fromId(extras.getInt("event"));
    }

    /**
     * Never returns null. A context built without proximity ids yields an empty array.
     */
    long[] getProximityIds() {
        long[] ids = extras.getLongArray("proximityIds");

        return ids == null ? new long[0] : ids;
    }

    /**
     * Builder for {@link ReverseProximitySearchContext}.
     */
    public static class ReverseProximitySearchContextBuilder {

        long[] proximityIds;
        /**
         * Defaults are empty strings, not null. A stored id is null only if a caller passed null.
         */
        String geofenceId = "";
        VirtualPlaceType connectionType = VirtualPlaceType.NONE;
        String connectionId = "";
        ProximityEvent event = ProximityEvent.NONE;
        boolean allGeofences = false;

        /**
         * Specifies the {@link VirtualPlaceType} of the connection to add an entry for.
         *
         * @param connectionType The {@link VirtualPlaceType} of the connection to add an entry for.
         * @return The {@link ReverseProximitySearchContextBuilder}.
         */
        public ReverseProximitySearchContextBuilder withConnectionType(VirtualPlaceType connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        /**
         * Specifies the string ID of the connection associated with this {@link ReverseProximitySearchContext}.
         *
         * @param connectionId String ID of the connection.
         * @return The {@link ReverseProximitySearchContextBuilder}.
         */
        public ReverseProximitySearchContextBuilder withConnectionId(String connectionId) {
            this.connectionId = connectionId;
            return this;
        }

        /**
         * Specifies the geofence ID to be associated with this {@link ReverseProximitySearchContext}.
         *
         * @param geofenceId ID of the geofence to be associated with this {@link ReverseProximitySearchContext}.
         * @return The {@link ReverseProximitySearchContextBuilder}.
         */
        public ReverseProximitySearchContextBuilder withGeofenceId(String geofenceId) {
            this.geofenceId = geofenceId;
            return this;
        }

        /**
         * Specifies the {@link ProximityEvent} associated with this {@link ReverseProximitySearchContext}.
         *
         * @param event {@link ProximityEvent} used to trigger associated content.
         * @return The {@link ReverseProximitySearchContextBuilder}.
         */
        public ReverseProximitySearchContextBuilder withEvent(ProximityEvent event) {
            this.event = event;
            return this;
        }

        /**
         * Specifies a collection of {@link ProximityContent} IDs associated with an entry in the proximity search
         * context.
         *
         * @param proximityIds IDs to be triggered for the entry.
         * @return The {@link ReverseProximitySearchContextBuilder}.
         */
        public ReverseProximitySearchContextBuilder withProximityIds(List<ProximityContent> proximityIds) {
            // Keeps only the id of each item, so the list must be non-null. A later call replaces
            // the earlier ids instead of adding to them.
            this.proximityIds = new long[proximityIds.size()];
            for (int i = 0; i < proximityIds.size(); i++) {
                this.proximityIds[i] = proximityIds.get(i).getId();
            }

            return this;
        }

        /**
         * Specifies that all geofences are to be searched.
         *
         * @return The {@link ReverseProximitySearchContextBuilder}.
         */
        public ReverseProximitySearchContextBuilder withAllGeofences() {
            // This cannot be undone. Once it is called, hasGeofenceTarget is true whatever
            // geofenceId holds.
            this.allGeofences = true;
            return this;
        }

        /**
         * Builds a new {@link ReverseProximitySearchContext} from the specified arguments.
         *
         * @return A {@link ReverseProximitySearchContext} built with the specified arguments.
         */
        public ReverseProximitySearchContext build() {
            return new ReverseProximitySearchContext(this);
        }

    }
}
