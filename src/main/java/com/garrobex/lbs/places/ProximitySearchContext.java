package com.garrobex.lbs.places;

import android.content.Intent;
import android.os.Parcel;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link SearchContext} used to search for proximity-triggered place content.
 */
public final class ProximitySearchContext extends SearchContext {
    public static final Creator<ProximitySearchContext> CREATOR = new Creator<ProximitySearchContext>() {
        @Override
        public ProximitySearchContext[] newArray(int size) {
            return new ProximitySearchContext[size];
        }

        @Override
        public ProximitySearchContext createFromParcel(Parcel source) {
            return new ProximitySearchContext(source);
        }
    };

    private ProximitySearchContext(Parcel source) {
        super(source);
    }

    /**
     * The intent is stored as an intent-scheme URI string, and getIntent parses it back. The
     * builder's intent must be non-null.
     */
    private ProximitySearchContext(ProximitySearchContextBuilder builder) {
        super("proximity");

        extras.putString("intent", builder.intent.toUri(Intent.URI_INTENT_SCHEME));
        extras.putStringArrayList("dataIds", builder.dataIds);
    }

    /**
     * Gets the {@link android.content.Intent} associated with this context.
     *
     * @return The associated {@link android.content.Intent}.
     */
    public Intent getIntent() {
        // A stored string that cannot be parsed is rethrown unchecked, so callers see a
        // RuntimeException, not URISyntaxException.
        try {
            return Intent.parseUri(extras.getString("intent"), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    List<String> getDataIds() {
        return extras.getStringArrayList("dataIds");
    }

    /**
     * Builder for {@link ProximitySearchContext}.
     */
    public static class ProximitySearchContextBuilder {

        Intent intent;
        ArrayList<String> dataIds;

        /**
         * Initializes a {@link ProximitySearchContextBuilder} with the specified {@link android.content.Intent}.
         *
         * @param intent {@link android.content.Intent} to associate with the context.
         */
        public ProximitySearchContextBuilder(Intent intent) {
            this.intent = intent;
            // Starts empty, so build() always stores a list even if addDataIds is never called.
            dataIds = new ArrayList<>();
        }

        /**
         * Adds a collection of data IDs to the context.
         *
         * @param dataIds The IDs to add to the list of data.
         * @return The {@link ProximitySearchContextBuilder}.
         */
        public ProximitySearchContextBuilder addDataIds(List<String> dataIds) {
            // The argument must be non-null. Duplicate ids are kept, and later calls append.
            this.dataIds.addAll(dataIds);

            return this;
        }

        /**
         * Builds a new {@link ProximitySearchContext} from the specified arguments.
         *
         * @return A {@link ProximitySearchContext} built with the specified arguments.
         */
        public ProximitySearchContext build() {
            return new ProximitySearchContext(this);
        }

    }
}
