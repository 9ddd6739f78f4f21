package com.garrobex.triggeredintent;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;

import app.common.Logger2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class for simple intents that have any kind of id of any content entities that the underlying intent might use to
 * work with.
 * <p>
 * This abstract class provides routines for deserialization and serialization. A concrete class needs to be derived for
 * deserialization to work properly.
 * The derived class is obtained via reflection.
 */
@TargetApi(21)
public abstract class TriggeredIntent implements Parcelable {
    /** Tag for class specific logging */
    private static final String TAG = TriggeredIntent.class.getSimpleName();

    /**
     * A builder for things derived from this class. The builder object wraps the creation of derived class.
     */
    public static abstract class TriggeredIntentBuilder<T extends TriggeredIntentBuilder> {
        protected SimpleIntent mSimpleIntent;
        /**
         * build() passes this very list to the new object, so entity uris added after build() also
         * appear in it.
         */
        protected List<Uri> mEntityUris;

        /**
         * Constructor for this builder
         * @param intent A non-null SimpleIntent
         */
        public TriggeredIntentBuilder(final SimpleIntent intent) {
            // A null intent is rejected before any state is set.
            if (intent == null) {
                throw new IllegalArgumentException("SimpleIntent cannot be null");
            }
            mSimpleIntent = intent;
            mEntityUris = new ArrayList<Uri>();
        }

        public abstract TriggeredIntent build();

        /**
         * Add an entity associated with this triggered intent
         * @param entityUri The entity to add
         * @return This object
         */
        public T addEntityUri(final Uri entityUri) {
            // Duplicates and null uris are kept as given.
            mEntityUris.add(entityUri);
            // Unchecked cast. It is correct only when a subclass passes its own type as T, as
            // TimeTriggeredIntent.Builder does.
            return (T) this;
        }

        /**
         * Add a list of entities associated with this triggered intent
         * @param entityUris The entities to add
         * @return This object
         */
        public T addEntityUriList(final List<Uri> entityUris) {
            // A null list throws NullPointerException from addAll.
            mEntityUris.addAll(entityUris);
            return (T) this;
        }
    }

    /** Basic redelivery data to store as part of triggered intent */
    private final SimpleIntent mSimpleIntent;
    /** The entity uris associated with this trigger **/
    private final List<Uri> mEntityUris;
    /** Extra data to store as part of the triggered intent **/
    protected PersistableBundle mExtras;
    /** Type of trigger it bound to */
    private final int mTriggeredIntentType;
    /** A string representation of the top level trigger data. This can be used for queries **/
    protected String mTopLevelData;

    /**
     * Constructor to create a {@code TriggeredIntent} object in the base class.
     * @param intent A wrapped simple intent
     * @param entityUris The entity uris for this intent
     * @param extras Any extra intent information
     * @param triggeredIntentType One of the {@link TriggeredIntentConstants} values
     */
    protected TriggeredIntent(final SimpleIntent intent, final List<Uri> entityUris, PersistableBundle extras, int triggeredIntentType) {
        mSimpleIntent = intent;
        mEntityUris = entityUris;
        mExtras = extras;
        mTriggeredIntentType = triggeredIntentType;
        // Stays empty unless a subclass sets it after super(), as TimeTriggeredIntent does.
        mTopLevelData = "";

        // Fails when the object is built, rather than later when unparcelled, if a subclass has no
        // Parcel constructor. getDeclaredConstructor also finds non-public ones, so
        // package-private is enough.
        checkForParcelConstructor();
    }

    private void checkForParcelConstructor() {
        Class<?> clazz = this.getClass();
        try {
            clazz.getDeclaredConstructor(Parcel.class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError("Class " + clazz.getName() + " needs a Parcel constructor");
        }
    }

    /**
     * The persistent and extra data bundle. This is protected for classes deriving from this class
     * @return The bundle with any custom serializable data
     */
    final protected PersistableBundle getBundle() {
        return mExtras;
    }

    final protected String getTopLevelData() { return mTopLevelData; }

    /**
     * The entity uris to which this trigger is bound
     * @return The entity URIs associated with this trigger or an empty list
     */
    public List<Uri> getEntityUris() {
        // Returns the stored list itself, not a copy.
        return mEntityUris;
    }

    /**
     * Return the basic simple intent
     * @return The existing simple intent
     */
    public SimpleIntent getIntent() {
        return mSimpleIntent;
    }

    /**
     * The type of this trigger. Time triggers and proximity triggers will be one of the {@link TriggeredIntentConstants}
     * @return The type value
     */
    public final int getTriggeredIntentType() {
        return mTriggeredIntentType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The class name goes first because CREATOR reads it to choose the subclass. The fields
        // after it must stay in the order TriggeredIntent(Parcel) reads them.
        out.writeString(getClass().getName());
        // Write the simple intent
        out.writeParcelable(mSimpleIntent, 0);
        // Write the entity uri
        out.writeList(mEntityUris);
        // Write the extras
        out.writePersistableBundle(mExtras);
        // Write the trigger type
        out.writeInt(mTriggeredIntentType);
        // Write top level data string
        out.writeString(mTopLevelData);
    }

    /**
     * Constructor to create a {@code TriggeredIntent} from a parcel.
     * @param in The parcel to load from.
     */
    TriggeredIntent(final Parcel in) {
        // Read the simple intent
        mSimpleIntent = in.readParcelable(SimpleIntent.class.getClassLoader());
        // Read the entity uris
        mEntityUris = new ArrayList<>();
        in.readList(mEntityUris, mEntityUris.getClass().getClassLoader());
        // Read the extras
        mExtras = in.readPersistableBundle();
        // Read the trigger type
        mTriggeredIntentType = in.readInt();
        // Read top level data string
        mTopLevelData = in.readString();
    }

    /**
     * The creator code for a TriggeredIntent. This method constructs a TriggeredIntent or one of its derived classes, from a Parcel object.
     */
    public static final Parcelable.Creator<TriggeredIntent> CREATOR = new Parcelable.Creator<TriggeredIntent>() {
        public TriggeredIntent createFromParcel(final Parcel in) {
            TriggeredIntent tempIntent = null;
            try {
                // Get back a fully qualified class name
                final String className = in.readString();
                // Construct the class object
                final Class<?> clazz = Class.forName(className);
                // Get a constructor
                final Constructor<?> constructor = clazz.getDeclaredConstructor(Parcel.class);
                // Invoke it
                tempIntent = (TriggeredIntent) constructor.newInstance(in);
            } catch (Exception e) {
                Logger2.error(TAG, "Failed to create concrete class, caught exception:", e);

                // If the named class can't be found or built, the rest of the parcel is read into
                // an anonymous base instance, so callers get an object instead of null. When the
                // lookup fails, the class name has already been read, so the base constructor
                // starts at the simple intent.
                tempIntent = new TriggeredIntent(in) {
                    // Abstract class requires an implementation
                };
            }
            return tempIntent;
        }

        public TriggeredIntent[] newArray(final int size) {
            return new TriggeredIntent[size];
        }
    };
}
