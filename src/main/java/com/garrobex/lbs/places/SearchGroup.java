package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates the search intent to perform in a request.
 */
public enum SearchGroup implements Parcelable {
    /**
     * The default {@link SearchGroup} used for specifying that no search intent has been specified.
     * A {@link SearchRequest} with this group is considered invalid.
     */
    NONE(0),
    /**
     * Used for searching the {@link Place}s owned by the user.
     */
    MY_PLACES(1),
    /**
     * Used for searching remote {@link Place}s.
     */
    REMOTE_PLACES(2),
    /**
     * Used for searching recent {@link Place}s.
     */
    RECENT(3),
    /**
     * Used for searching {@link Place}s that are marked as favorites.
     */
    FAVORITE(4),
    /**
     * Used for searching {@link Place}s that are persisted.
     */
    PERSISTED(5),
    /**
     * Used for searching contacts.
     */
    CONTACT(6),
    /**
     * Used for searching points of interest.
     */
    POINT_OF_INTEREST(7),
    /**
     * Used for searching for {@link ProximityContent} items.
     */
    PROXIMITY(8),
    /**
     * Used for searching {@link ProximityContent} items using an event-based mechanism.
     */
    REVERSE_PROXIMITY(9),
    /**
     * Used for searching for tagged {@link Place}s.
     */
    TAG(10),
    /**
     * Used for searching for all connections.
     */
    ALL_CONNECTIONS(11),
    /**
     * Used for searching by blended source.
     */
    CONNECTION_BLEND(12),
    /**
     * Used for searching by Bluetooth source.
     */
    CONNECTION_BLUETOOTH(13),
    /**
     * Used for searching by Wi-Fi source.
     */
    CONNECTION_WIFI(14),

    /**
     * Used for searching addresses.
     */
    ADDRESS(15);

    /**
     * An unknown id read from a parcel becomes NONE, which SearchRequest.isValid treats as
     * invalid.
     */
    public static final Creator<SearchGroup> CREATOR = new Creator<SearchGroup>() {
        @Override
        public SearchGroup[] newArray(int size) {
            return new SearchGroup[size];
        }

        @Override
        public SearchGroup createFromParcel(Parcel source) {
            return SearchGroup.fromId(source.readInt());
        }
    };

    /**
     * Gets the {@link SearchGroup} that corresponds to the specified ID value.
     *
     * @param id ID value of the {@link SearchGroup}.
     * @return The {@link SearchGroup} that corresponds to the specified {@code id},
     * or {@link #NONE} if {@code id} has no known representation as a {@link SearchGroup}.
     */
    public static SearchGroup fromId(int id) {
        // Linear scan over the constants. Because ids are unique, the first match is returned.
        for (SearchGroup searchIntent : SearchGroup.values()) {
            if (searchIntent.getId() == id) {
                return searchIntent;
            }
        }
        return NONE;
    }

    /**
     * Gets the ID value of the {@link SearchGroup}.
     *
     * @return ID value that can be used to reference a {@link SearchGroup}.
     */
    public int getId() {
        return id;
    }

    /**
     * Wire value for parcels. Ids must stay unique and unchanged, because fromId returns the first
     * match and values parceled elsewhere depend on them.
     */
    private final int id;

    SearchGroup(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }
}
