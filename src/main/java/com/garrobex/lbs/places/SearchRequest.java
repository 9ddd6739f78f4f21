package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the specification for search requests. The request includes the group, query,
 * coordinates, contexts and sort option, as well as the offset and count of the entries to query.
 * <p/>
 * To create a search request, use the {@link SearchRequest.SearchRequestBuilder} to create a new {@link SearchRequest}. This
 * example shows how to create a search request in order to return all recent locations with a result count
 * of 10:
 * <pre>
 *     SearchRequest request = new SearchRequest.SearchRequestBuilder(SearchGroup.RECENT)
 *                                      .withCount(10)
 *                                      .build();
 * </pre>
 *
 * @see Place
 */
public class SearchRequest implements Parcelable {

    /**
     * Entry point for unparceling. It delegates to the Parcel constructor, which must mirror
     * writeToParcel.
     */
    public static final Parcelable.Creator<SearchRequest> CREATOR =
            new Parcelable.Creator<SearchRequest>() {
                @Override
                public SearchRequest createFromParcel(Parcel source) {
                    return new SearchRequest(source);
                }

                @Override
                public SearchRequest[] newArray(int size) {
                    return new SearchRequest[size];
                }
            };

    private SearchGroup group = SearchGroup.NONE;
    private String query = "";
    private Coordinates coordinates = new Coordinates.CoordinatesBuilder().build();
    private int offset = 0;
    private int count = 50;
    /**
     * Must be a non-null list: the Parcel constructor fills it with readList, which appends to an
     * existing list.
     */
    private List<SearchContext> contexts = new ArrayList<SearchContext>();
    private boolean deduplicate = false;
    private SortOption sortOption;

    /**
     * Field order must match writeToParcel: group, query, coordinates, offset, count, deduplicate
     * flag, sort option, then contexts.
     */
    SearchRequest(Parcel source) {
        group = source.readParcelable(SearchGroup.class.getClassLoader());
        query = source.readString();
        coordinates = source.readParcelable(Coordinates.class.getClassLoader());
        offset = source.readInt();
        count = source.readInt();
        // deduplicate travels as an int, and only 1 reads back as true.
        deduplicate = source.readInt() == 1;
        sortOption = source.readParcelable(SortOption.class.getClassLoader());

        source.readList(contexts, SearchContext.class.getClassLoader());
    }

    /**
     * Takes the builder's contexts list and coordinates by reference. Calling addContext on the
     * builder after build() therefore also changes this request.
     */
    private SearchRequest(SearchRequestBuilder builder) {
        group = builder.group;
        query = builder.query;
        coordinates = builder.coordinates;
        offset = builder.offset;
        count = builder.count;
        contexts = builder.contexts;
        deduplicate = builder.deduplicate;
        sortOption = builder.sortOption;
    }

    /**
     * Copy constructor.
     *
     * @param searchRequest {@link SearchRequest} to be copied.
     */
    public SearchRequest(SearchRequest searchRequest) {
        group = searchRequest.group;
        query = searchRequest.query;
        // Coordinates are rebuilt and every context is copied into a new list, so this list can
        // change without affecting the source. Each copy is a plain SearchContext with the same
        // type tag and a shallow clone of extras, not an instance of the original subclass.
        coordinates = new Coordinates.CoordinatesBuilder(searchRequest.coordinates).build();
        offset = searchRequest.offset;
        count = searchRequest.count;
        deduplicate = searchRequest.deduplicate;
        sortOption = searchRequest.sortOption;

        for (SearchContext searchContext : searchRequest.contexts) {
            contexts.add(new SearchContext(searchContext));
        }
    }

    /**
     * The {@link SearchGroup} property defines the search intent and thus must be set to
     * build a valid {@link SearchRequest}. A property value of {@link SearchGroup#NONE}
     * indicates that the search request is invalid.
     *
     * @return {@code true} if the {@link SearchGroup} of the {@link SearchRequest} is not {@link SearchGroup#NONE}.
     */
    public boolean isValid() {
        // The only check made: offset, count and query are not examined.
        return group != SearchGroup.NONE;
    }

    /**
     * Gets the {@link SearchGroup} of the {@link SearchRequest}.
     *
     * @return the {@link SearchGroup} of the {@link SearchRequest}.
     */
    public SearchGroup getGroup() {
        return group;
    }

    /**
     * Overwrites the {@link SearchGroup} of the {@link SearchRequest}.
     *
     * @param group The new {@link SearchGroup} of the {@link SearchRequest}.
     */
    public void setGroup(SearchGroup group) {
        this.group = group;
    }

    /**
     * Gets the query string associated with the {@link SearchRequest}.
     *
     * @return The query string associated with the {@link SearchRequest}.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Gets the {@link Coordinates} associated with the {@link SearchRequest}.
     *
     * @return The {@link Coordinates} of the {@link SearchRequest}.
     */
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * Gets the offset of entries to query in the entity data.
     *
     * @return The offset of entries to query in the entity data.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Returns the setting for deduplication of results.
     *
     * @return the setting for deduplication of results.
     */
    public boolean isDeduplicate() {
        return deduplicate;
    }

    /**
     * Gets the count of the entries to query from the given offset.
     *
     * @return The count of the entries to query from the given offset.
     */
    public int getCount() {
        return count;
    }

    /**
     * Gets the data-type-specific contexts associated with the {@link SearchRequest}.
     *
     * @return The data-type-specific contexts associated with the {@link SearchRequest}.
     */
    public List<SearchContext> getContexts() {
        // Returns the list held by this request, so changes to it change the request.
        return contexts;
    }

    /**
     * Gets the {@link SortOption} associated with the {@link SearchRequest}.
     *
     * @return the {@link SortOption} associated with the {@link SearchRequest}.
     */
    SortOption getSortOption() {
        return sortOption;
    }

    /**
     * Builder for {@link SearchRequest}.
     */
    public static class SearchRequestBuilder {
        SearchGroup group = SearchGroup.NONE;
        String query = "";
        Coordinates coordinates = new Coordinates.CoordinatesBuilder().build();
        int offset = 0;
        int count = 50;
        List<SearchContext> contexts = new ArrayList<SearchContext>();
        boolean deduplicate = false;
        SortOption sortOption = SortOption.NONE;

        /**
         * Constructs a new {@link com.garrobex.lbs.places.SearchRequest.SearchRequestBuilder} with the specified {@link SearchGroup}.
         *
         * @param group {@link SearchGroup} of the {@link SearchRequest}.
         */
        public SearchRequestBuilder(SearchGroup group) {
            this.group = group;
        }

        /**
         * Constructs a new {@link com.garrobex.lbs.places.SearchRequest.SearchRequestBuilder} from the specified {@link SearchRequest}.
         *
         * @param other {@link SearchRequest} from which to construct the {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder(SearchRequest other) {
            // Shares coordinates and the contexts list with other, so addContext on this builder
            // also adds to other's contexts.
            group = other.group;
            query = other.query;
            coordinates = other.coordinates;
            offset = other.offset;
            count = other.count;
            contexts = other.contexts;
            deduplicate = other.deduplicate;
            sortOption = other.sortOption;
        }

        /**
         * Constructs a new {@link SearchRequest} from the specified arguments.
         *
         * @return The {@link SearchRequest}.
         */
        public SearchRequest build() {
            return new SearchRequest(this);
        }

        /**
         * Sets the query {@link String} associated with the {@link SearchRequest}.
         *
         * @param query The query {@link String} to execute to fetch the relevant entries.
         * @return The {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder withQuery(String query) {
            this.query = query;
            return this;
        }

        SearchRequestBuilder withCoordinates(Coordinates coordinates) {
            // Null is replaced by default coordinates, so the request never holds null coordinates
            // from this path.
            this.coordinates = (coordinates == null) ? new Coordinates.CoordinatesBuilder().build() : coordinates;
            return this;
        }

        /**
         * Sets the offset of entries to query in the entity data.
         *
         * @param offset The offset of entries to query in the entity data.
         * @return The {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder withOffset(int offset) {
            // Not range-checked. Negative values are passed through as given.
            this.offset = offset;
            return this;
        }

        /**
         * Sets the count of the entries to query from the given offset.
         *
         * @param count The count of the entries to query from the given offset.
         * @return The {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder withCount(int count) {
            // Not range-checked. The default is 50 when this is not called.
            this.count = count;
            return this;
        }

        /**
         * Adds a context to the {@link SearchRequest}.
         *
         * @param context Data-type-specific context to add to the search request.
         * @return The {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder addContext(SearchContext context) {
            contexts.add(context);
            return this;
        }

        /**
         * Sets whether duplicate results are filtered out.
         *
         * @param deduplicate If true, duplicates of the same Place will be filtered out from the results.
         * @return The {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder withDeduplicate(boolean deduplicate) {
            this.deduplicate = deduplicate;
            return this;
        }

        /**
         * Sets the {@link SortOption} of the {@link SearchRequest}.
         *
         * @param sortOption The {@link SortOption} that specifies how results will be sorted.
         * @return The {@link SearchRequestBuilder}.
         */
        public SearchRequestBuilder withSortOption(SortOption sortOption) {
            this.sortOption = sortOption;
            return this;
        }
    }

    @Override
    public int hashCode() {
        int result = ((group != null ? group.hashCode() : 0));
        result = 31 * result + ((query != null ? query.hashCode() : 0));
        result = 31 * result + ((coordinates != null ? coordinates.hashCode() : 0));
        result = 31 * result + offset;
        result = 31 * result + count;
        result = 31 * result + (deduplicate ? 1 : 0);
        result = 31 * result + (sortOption != null ? sortOption.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        SearchRequest request = (SearchRequest) o;
        // Compares every field except contexts. sortOption is an enum, so comparing identity is
        // enough.
        return (ObjectUtils.equal(group, request.group) &&
                ObjectUtils.equal(query, request.query) &&
                ObjectUtils.equal(coordinates, request.coordinates) &&
                offset == request.offset &&
                count == request.count &&
                deduplicate == request.deduplicate &&
                sortOption == request.sortOption
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Group, coordinates and sort option are written with writeParcelable and read back with
        // readParcelable, using the matching class loaders.
        dest.writeParcelable(group, flags);
        dest.writeString(query);
        dest.writeParcelable(coordinates, flags);
        dest.writeInt(offset);
        dest.writeInt(count);
        dest.writeInt(deduplicate ? 1 : 0);
        dest.writeParcelable(sortOption, flags);
        // Contexts go last, matching the readList call at the end of the Parcel constructor.
        dest.writeList(contexts);
    }
}
