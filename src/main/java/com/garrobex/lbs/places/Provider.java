package com.garrobex.lbs.places;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A {@link Provider} stores the human-readable name, the detail string, and the
 * {@link android.content.Intent} (with its {@link IntentType}) used to launch an application.
 */
public final class Provider implements Parcelable {

    /**
     * Parcelable entry point. It rebuilds a Provider by reading fields in the order writeToParcel
     * writes them.
     */
    public static final Creator<Provider> CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return new Provider[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return new Provider(source);
        }
    };

    /**
     * -1 means the provider has not been stored yet, and isPersisted tests for exactly this value.
     * A Provider made by the builder always starts at -1.
     */
    private long persistedId = -1;

    private String mName;
    private String detail;
    private Intent intent;
    private IntentType type;

    /**
     * Reads in the same order writeToParcel writes: id, intent, type id, name, detail. If one side
     * changes without the other, every later field is read wrongly.
     */
    private Provider(Parcel source) {
        persistedId = source.readLong();
        intent = source.readParcelable(Intent.class.getClassLoader());
        type = IntentType.fromId(source.readInt());
        mName = source.readString();
        detail = source.readString();
    }

    /**
     * Takes the builder's intent reference as it is. persistedId keeps its default of -1.
     */
    private Provider(ProviderBuilder providerBuilder) {
        mName = providerBuilder.mName;
        detail = providerBuilder.detail;
        intent = providerBuilder.intent;
        type = providerBuilder.type;
    }

    /**
     * Gets the (preferably) human-readable name of the {@link Provider}.
     *
     * @return The name of the {@link Provider}, or an empty String if not set.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the localized detail string of the {@link Provider}.
     *
     * @return The detail String of the {@link Provider}, or an empty String if not set.
     */
    String getDetail() {
        return detail;
    }

    /**
     * Gets the {@link Intent} that should be used to launch the {@link android.app.Application} associated
     * with the provider.
     *
     * @return The {@link Intent} of the {@link Provider}, or null if not set.
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * Get the {@link IntentType} of the {@link Intent}.
     *
     * @return {@link IntentType} of the {@link Intent}.
     */
    public IntentType getType() {
        return type;
    }

    /**
     * Returns {@code true} if the name of this {@link Provider} is empty and no {@link Intent} is set.
     *
     * @return {@code true} if this {@link Provider} is considered empty, or {@code false} otherwise.
     */
    public boolean isEmpty() {
        // A Provider that has only a detail or a type set still counts as empty.
        return TextUtils.isEmpty(mName) && intent == null;
    }

    /**
     * Get the ID of this {@link Provider}.
     *
     * @return the ID of this {@link Provider}.
     */
    public long getId() {
        return persistedId;
    }

    /**
     * Package-private, so only this package assigns the stored id. Any value other than -1 makes
     * isPersisted return true.
     */
    void setPersistedId(long id) {
        persistedId = id;
    }

    public boolean isPersisted() {
        return persistedId != -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(persistedId);
        dest.writeParcelable(intent, flags);
        // The type travels as its integer id and is read back through IntentType.fromId.
        dest.writeInt(type.getId());
        dest.writeString(mName);
        dest.writeString(detail);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Provider provider = (Provider) o;

        // persistedId is ignored, so a stored Provider equals an unstored one with the same
        // content. Intents are compared with filterEquals, so intent extras do not affect
        // equality.
        return ObjectUtils.equal(type, provider.type) &&
                ObjectUtils.equal(mName, provider.mName) &&
                ObjectUtils.equal(detail, provider.detail) &&
                !(intent == null ? provider.intent != null : provider.intent == null || !provider.intent.filterEquals(intent));

    }

    /**
     * Built from name, detail, intent and type with the usual multiplier of 31. persistedId is
     * left out, as in equals.
     */
    @Override
    public int hashCode() {
        int hashCode = mName != null ? mName.hashCode() : 0;
        hashCode *= 31;
        hashCode += detail != null ? detail.hashCode() : 0;
        hashCode *= 31;
        hashCode += intent != null ? intent.filterHashCode() : 0;
        hashCode *= 31;
        hashCode += type != null ? type.hashCode() : 0;

        return hashCode;
    }

    /**
     * Builder for {@link Provider}.
     */
    public static class ProviderBuilder {
        /**
         * With nothing set, build() gives an empty name and detail, no intent and IntentType.NONE,
         * so isEmpty() returns true.
         */
        String mName = "";
        String detail = "";
        Intent intent = null;
        IntentType type = IntentType.NONE;

        /**
         * Constructs a new {@link ProviderBuilder}.
         */
        public ProviderBuilder() {

        }

        /**
         * Contructs a new {@link ProviderBuilder} from an existing {@link Provider}.
         *
         * @param provider The {@link Provider} from which to construct the {@link ProviderBuilder}.
         */
        public ProviderBuilder(Provider provider) {
            // persistedId is not carried over, so a Provider rebuilt from this builder starts
            // unpersisted. The intent is duplicated so the new Provider does not share it with the
            // source.
            mName = provider.mName;
            detail = provider.detail;
            type = provider.type;
            if (provider.intent != null) {
                intent = new Intent(provider.intent);
            }
        }

        /**
         * Builds a new {@link Provider} from the specified arguments.
         *
         * @return A {@link Provider} built with the specified arguments.
         */
        public Provider build() {
            return new Provider(this);
        }

        /**
         * Sets the (preferably) human-readable name of the {@link Provider}.
         *
         * @param name The (preferably) human-readable name of the {@link Provider}.
         * @return The {@link ProviderBuilder}.
         */
        public ProviderBuilder withName(String name) {
            this.mName = name;
            return this;
        }

        /**
         * Sets the localized tag detail string of the {@link Provider}.
         *
         * @param detail The localized tag detail String of the {@link Provider}.
         * @return The {@link ProviderBuilder}.
         */
        ProviderBuilder withDetail(String detail) {
            this.detail = detail;
            return this;
        }

        /**
         * Sets the {@link Intent} that should be used to launch the {@link android.app.Application}
         * associated with the {@link Provider}.
         *
         * @param intent The {@link Intent} that should be used to launch the {@link android.app.Application}
         * associated with the {@link Provider}.
         * @return The {@link ProviderBuilder}.
         */
        public ProviderBuilder withIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        /**
         * Sets the {@link IntentType} of the {@link Intent}.
         *
         * @param type The {@link IntentType} of the {@link Intent}.
         * @return The {@link ProviderBuilder}.
         */
        public ProviderBuilder withType(IntentType type) {
            this.type = type;
            return this;
        }
    }

}
