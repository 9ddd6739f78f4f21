package com.garrobex.triggeredintent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Parcel;
import android.os.PersistableBundle;

import java.util.List;

/**
 * A time triggered intent is one that gets delivered to the receiving app at/around a given time. The receiving app can set up
 * the broadcast receiver to receive this broadcast.
 * </p>
 * Creating an instance of this class is done via the inner class {@link TimeTriggeredIntent.Builder}. See its
 * documentation for valid values for the parameters needed to construct a {@code TimeTriggeredIntent} object.
 * </p>
 */
@SuppressLint("ParcelCreator")
@TargetApi(21)
public final class TimeTriggeredIntent extends TriggeredIntent {
    /** The time when the intent is expected to be fired */
    private static final String TIME_TO_FIRE = "com.garrobex.triggeredintent.timetriggeredintent.time_to_fire";

    /**
     * Gets the time ({@link System#currentTimeMillis()}-based) at which this intent will be woken up. The actual delivery time
     * may vary from this time.
     * @return A UTC time
     */
    public long getTime() {
        // Reads 0 if the bundle has no such key.
        return getBundle().getLong(TIME_TO_FIRE);
    }

    /**
     * The builder used to create TimeTriggeredIntent objects.
     */
    public static final class Builder extends TriggeredIntentBuilder<Builder> {
        /** The time when the intent is expected to be fired */
        private long mTimeUtc;

        /**
         * Constructor for this builder
         * @param intent A non-null SimpleIntent
         * @param timeUtc Expected wake up time.
         */
        public Builder(final SimpleIntent intent, final long timeUtc) {
            super(intent);
            // Any long is accepted; the time is not checked here.
            mTimeUtc = timeUtc;
        }

        @Override
        public TimeTriggeredIntent build() {
            return new TimeTriggeredIntent(mSimpleIntent, mEntityUris, mTimeUtc);
        }
    }

    /**
     * Constructor to create a new object.
     *
     * @param intent The underlying intent to be fired
     * @param ids The uris of the android.content entities
     * @param timeUtc Expected wake up time
     */
    private TimeTriggeredIntent(final SimpleIntent intent, final List<Uri> ids, final long timeUtc) {
        // Each instance gets its own fresh bundle to hold the time.
        super(intent, ids, new PersistableBundle(), TriggeredIntentConstants.TRIGGER_TYPE_TIME);
        getBundle().putLong(TIME_TO_FIRE, timeUtc);
        // Also kept as a decimal string, e.g. 1700000000000 becomes "1700000000000", as the
        // top-level data string.
        mTopLevelData = Long.toString(timeUtc);
    }

    /**
     * Constructor to create a {@code TimeTriggeredIntent} from a parcel
     * @param in The parcel to load from.
     */
    TimeTriggeredIntent(Parcel in) {
        // Required: the base constructor asserts that this constructor exists, and
        // TriggeredIntent.CREATOR calls it by reflection.
        super(in);
    }
}
