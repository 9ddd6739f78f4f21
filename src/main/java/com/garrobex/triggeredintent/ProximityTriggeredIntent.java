package com.garrobex.triggeredintent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Parcel;
import android.os.PersistableBundle;

import java.util.List;

/**
 * This class wraps up all the meta data for the proximity trigger. Callers will
 * use the Builder class to construct a ProximityTriggeredIntent.
 */
@TargetApi(21)
@SuppressLint("ParcelCreator")
public class ProximityTriggeredIntent extends TriggeredIntent {
    /**
     * Proximity event types can be from EVENT_ENTER, EVENT_EXIT and EVENT_DWELL.
     */
    private static final String KEY_EVENT_TYPE = "event";
    /**
     * These values are stored under KEY_EVENT_TYPE; EVENT_DWELL, declared below, is the builder
     * default.
     */
    public static final int EVENT_ENTER = 1;
    public static final int EVENT_EXIT = 2;

    /**
     * Location id associated with this trigger.
     */
    private static final String KEY_LOCATION_ID = "locationId";

    public static final int EVENT_DWELL = 3;

    /**
     * The Proximity Radius in meters.
     */
    private static final String KEY_RADIUS_IN_METERS = "radius";

    /**
     * Expiry time in milli seconds, -1=does not expire.
     */
    private static final String KEY_EXPIRY_TIME = "expiryTime";

    /**
     * Identifies this as a Named/Geocoded PlaceIntent (home/work) as opposed to a POI Intent
     */
    private static final String KEY_NAMED_PLACE_TYPE = "namedPlace";

    public static final int NAMED_PLACE_HOME = 1;
    public static final int NAMED_PLACE_WORK = 2;

    ProximityTriggeredIntent(SimpleIntent intent, List<Uri> entities, PersistableBundle extras)
    {
        super(intent, entities, extras, 2);// proximity trigger type
    }

    ProximityTriggeredIntent(Parcel in)
    {
        super(in);
    }

    /**
     * Get radius associated with this proximity trigger.
     * @return float value in meters.
     */
    public float getRadiusInMeters()
    {
        // The radius is kept as a double in the bundle and narrowed back to float here. For
        // example, the default 10.0 reads as 10.0f.
        return (float)(mExtras.getDouble(KEY_RADIUS_IN_METERS));
    }

    /**
     * Get event associated with this proximity trigger.
     * @return integer value indicating the proximity event enter, exit or dwell.
     */
    public int getEventType()
    {
        return mExtras.getInt(KEY_EVENT_TYPE);
    }

    /**
     * Get expiryTime the proximity trigger.
     * @return long value of the expiry time in milli seconds, -1=does not expire.
     */
    public long getExpiryTime()
    {
        return mExtras.getLong(KEY_EXPIRY_TIME);
    }

    /**
     * Gets the location id associated with this trigger.
     * @return string of the location id.
     */
    public String getLocationId()
    {
        // This returns an empty string for a trigger built for a named place, from the builder
        // default.
        return mExtras.getString(KEY_LOCATION_ID);
    }

    /**
     * Whether this is an intent to a home/work (geocoded or named place) or a POI
     * @return NAMED_PLACE_HOME, NAMED_PLACE_WORK
     * or -1 (Default) POI (specified by Ids)
     */
    public int getNamedPlaceType()
    {
        // This returns -1 for a trigger built with a location id, because that builder never
        // overwrites the default.
        return mExtras.getInt(KEY_NAMED_PLACE_TYPE);
    }

    /**
     * Builder class to set all the meta data associated with proximity trigger.
     * Creates a proximity trigger with default values.
     */
    static public final class Builder extends TriggeredIntentBuilder<Builder>
    {
        private PersistableBundle mBundle;

        /**
         * Creates a proximity trigger for a named place with default values.
         */
        public Builder(SimpleIntent intent, int namedPlaceType)
        {
            // Only the named place type is set; the location id stays the empty default.
            super(intent);
            mBundle = createBundle();
            mBundle.putInt(KEY_NAMED_PLACE_TYPE, namedPlaceType);
        }

        /**
         * Creates a proximity trigger for a location id with default values.
         */
        public Builder(SimpleIntent intent, String cellId)
        {
            super(intent);
            mBundle = createBundle();
            mBundle.putString(KEY_LOCATION_ID, cellId);
        }

        /**
         * Defaults are radius 10 m, dwell event, no expiry (-1), empty location id and named place
         * -1. Both constructors start from these before setting their own key.
         */
        private PersistableBundle createBundle()
        {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putDouble(KEY_RADIUS_IN_METERS, 10.0);
            bundle.putInt(KEY_EVENT_TYPE, EVENT_DWELL);
            bundle.putLong(KEY_EXPIRY_TIME, -1L);
            bundle.putString(KEY_LOCATION_ID, "");
            bundle.putInt(KEY_NAMED_PLACE_TYPE, -1);
            return bundle;
        }

        /**
         * Set the radius for the proximity trigger.
         * @param radiusInMeters The radius in meters.
         */
        public Builder radiusInMeters(float radiusInMeters) {
            // The radius is stored widened to double, matching how getRadiusInMeters reads it
            // back.
            mBundle.putDouble(KEY_RADIUS_IN_METERS, (double)radiusInMeters);
            return this;
        }

        /**
         * Set the event type for the proximity trigger.
         * Valid Proximity events are EVENT_ENTER, EVENT_EXIT and EVENT_DWELL.
         * @param event will be EVENT_DWELL by default.
         */
        public Builder eventType(int event) {
            // Any int is stored; it is not checked against the EVENT_ constants.
            mBundle.putInt(KEY_EVENT_TYPE, event);
            return this;
        }

        /**
         * Set the expiry time for the proximity trigger.
         * @param expiryTime Expiry time for the trigger in milli seconds.
         */
        public Builder expiryTime(long expiryTime) {
            // A value of -1 means the trigger does not expire; other values are stored unchanged.
            mBundle.putLong(KEY_EXPIRY_TIME, expiryTime);
            return this;
        }

        /**
         * Builds the proximity trigger object.
         */
        @Override
        public ProximityTriggeredIntent build() {
            // Combines mSimpleIntent and mEntityUris from the base builder with this builder's
            // bundle.
            return new ProximityTriggeredIntent(mSimpleIntent, mEntityUris, mBundle);
        }
    }
}
