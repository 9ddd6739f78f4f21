package com.garrobex.triggeredintent;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * A simple class used to send intents to the intent scheduling service.
 *
 */
public final class SimpleIntent implements Parcelable {
    /**
     * The four fields are assigned only in the two constructors, including the two below that are
     * not final.
     */
    private final String mMimeType;
    private final String mAction;
    private final Uri mUri;
    private int mInvocationType;
    private ComponentName mComponent;

    /**
     * Equality compares the whole toString() output. Two intents are equal exactly when action,
     * mime type, uri string, invocation type and short component string all match.
     */
    @Override
    public boolean equals(Object that) {
        if (that instanceof SimpleIntent) {
            return ((SimpleIntent)that).toString().equals(this.toString());
        }
        return false;
    }

    /**
     * Returns the component for intents with explicit destinations.
     *
     * @return The component.
     * @see Intent#getComponent()
     */
    public ComponentName getComponent() {
        return mComponent;
    }

    /**
     * Returns type the mime type for this intent.
     *
     * @return The mime type
     * @see Intent#getType()
     */
    public String getType() {
        return mMimeType;
    }

    /**
     * Returns the action.
     *
     * @return The action (which can be null)
     * @see Intent#getAction()
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Returns the data uri for this intent.
     *
     * @return The data uri
     * @see Intent#getData()
     */
    public Uri getData() {
        return mUri;
    }

    /**
     * Returns the invocation type for this intent
     *
     * @return The invocation type for the intent
     */
    public int getInvocationType() {
        return mInvocationType;
    }

    /**
     * Uses the same string as equals, so equal intents always share a hash code.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the string the same on every device locale, which equals and hashCode
        // rely on. A null uri or component prints as "null".
        return String.format(Locale.ROOT, "action=%s mimetype=%s uri=%s invocationType=%s component=%s",
                mAction, mMimeType, mUri != null ? mUri.toString() : "null", mInvocationType, mComponent != null ? mComponent.toShortString() : "null");
    }

    /**
     * Implement the Parcelable interface
     */
    public static final Parcelable.Creator<SimpleIntent> CREATOR = new Parcelable.Creator<SimpleIntent>() {
        public SimpleIntent createFromParcel(Parcel in) {
            return new SimpleIntent(in);
        }

        public SimpleIntent[] newArray(int size) {
            return new SimpleIntent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in SimpleIntent(Parcel). Built instances always
        // hold a non-null uri, because the builder defaults to Uri.EMPTY and setData rejects null.
        out.writeString(mMimeType);
        out.writeString(mAction);
        out.writeString(mUri.toString());
        out.writeInt(mInvocationType);
        // The static ComponentName.writeToParcel accepts a null component, and readFromParcel
        // gives null back for it.
        ComponentName.writeToParcel(mComponent, out);
    }

    /**
     * The builder used to create SimpleIntents.
     *
     */
    public static final class Builder {
        /**
         * Defaults used when a setter is not called: empty type, Uri.EMPTY data and broadcast
         * invocation.
         */
        private String mMimeType = "";
        private String mAction = "";
        private Uri mUri = Uri.EMPTY;
        private int mInvocationType = TriggeredIntentConstants.INTENT_TYPE_START_BROADCAST;
        private ComponentName mComponent;

        /**
         * Instantiates a new builder.
         */
        public Builder() {
        }

        /*
         * Constructor for internal use. The component is not copied.
         */
        public Builder(final SimpleIntent intent) {
            // Because the component is not copied, build() on this builder yields a null component
            // unless setComponent is called.
            Preconditions.checkNotNull(intent, "Intent cannot be null");
            this.mMimeType = intent.mMimeType;
            this.mAction = intent.mAction;
            this.mUri = intent.mUri;
            this.mInvocationType = intent.mInvocationType;
        }

        /**
         * Builds a new SimpleIntent instance.
         *
         * @return The new SimpleIntent object.
         */
        public SimpleIntent build() {
            return new SimpleIntent(this);
        }

        /**
         * Sets the action.
         *
         * @param action The action to use for the intent.
         * @return This builder object.
         * @see Intent#setAction(String)
         */
        public Builder setAction(final String action) {
            Preconditions.checkNotNull(action, "Action cannot be null");
            mAction = action;
            return this;
        }

        /**
         * Set the component for intents with an explicit destination.
         *
         * @param component The component.
         * @return This builder object.
         * @see Intent#setComponent(ComponentName)
         */
        public Builder setComponent(final ComponentName component) {
            // Null is accepted here, unlike the other setters, and clears any component set
            // before.
            mComponent = component;
            return this;
        }

        /**
         * Sets the data uri for the intent to be sent.
         *
         * @param data The data uri for the intent.
         * @return This builder object.
         * @see Intent#setData(Uri)
         */
        public Builder setData(final Uri data) {
            Preconditions.checkNotNull(data, "Uri cannot be null");
            // The empty uri is refused here even though it is the builder's own default.
            Preconditions.checkArgument(!data.equals(Uri.EMPTY), "Uri cannot be empty");
            mUri = data;
            return this;
        }

        /**
         * Sets the invocation type for the intent.
         *
         * @param invocationType The invocation type to use.
         * @return This builder object.
         * @see TriggeredIntentConstants INTENT_TYPE_START_ACTIVITY,
         * INTENT_TYPE_START_BROADCAST, INTENT_TYPE_START_SERVICE
         */
        public Builder setInvocationType(final int invocationType) {
            // The condition holds only for the three INTENT_TYPE_START_* constants, 1, 2 and 3.
            Preconditions.checkArgument(invocationType == TriggeredIntentConstants.INTENT_TYPE_START_ACTIVITY ||
                    invocationType == TriggeredIntentConstants.INTENT_TYPE_START_BROADCAST ||
                    invocationType == TriggeredIntentConstants.INTENT_TYPE_START_SERVICE);
            mInvocationType = invocationType;
            return this;
        }

        /**
         * Sets the mime type for the intent.
         *
         * @param mimeType The mime type to use.
         * @return This builder object.
         * @see Intent#setType(String)
         */
        public Builder setType(final String mimeType) {
            Preconditions.checkNotNull(mimeType, "Mime type cannot be null");
            mMimeType = mimeType;
            return this;
        }
    }

    /**
     * Create a SimpleIntent from a builder
     *
     * @param builder The builder holding the values.
     */
    private SimpleIntent(final Builder builder) {
        mMimeType = builder.mMimeType;
        mAction = builder.mAction;
        mUri = builder.mUri;
        mInvocationType = builder.mInvocationType;
        mComponent = builder.mComponent;
    }

    private SimpleIntent(Parcel in) {
        mMimeType = in.readString();
        mAction = in.readString();
        // The uri comes back through Uri.parse of its string form, so a parceled copy keeps the
        // same uri string that equals compares.
        mUri = Uri.parse(in.readString());
        mInvocationType = in.readInt();
        mComponent = ComponentName.readFromParcel(in);
    }
}
