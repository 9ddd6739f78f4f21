/*
 * Holds a named place with its location, typed content entries and string tags, plus counters and
 * timestamps, and moves it across Android process boundaries as a Parcelable. A store id of -1
 * marks an unpersisted place. Package-private setters let same-package code fill in the id,
 * completeness, contact fields, usage count and times. Contents are bound to the place when added,
 * so their parent id follows the place's id. Equality and hashCode ignore ids, privacy, owner,
 * counters and times, and use contact fields only for incomplete places.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.common.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Place implements Parcelable {

    /**
     * -1 means the place has not been stored; isPersisted tests for exactly this value, and
     * content binding copies it as the parent id.
     */
    private long storeId = -1L;

    private String externalId = "";

    private String mName = "";

    private String mDescription = "";

    private Location location = new Location.LocationBuilder()
            .build();

    private final List<PlaceContent> contents = new ArrayList<>();

    private final List<String> tags = new ArrayList<>();

    /**
     * Defaults to true; the primary contact getters, hashCode and isSameAs use the contact fields
     * only while this is false.
     */
    private boolean complete = true;

    private boolean isPrivate = false;

    private String owner = "";

    private String primaryEmailAddress = "";

    private String primaryAddressLabel = "";

    private String primaryPhoneNumber = "";

    /**
     * Null when no URL is known; it is parcelled as an empty string, and an empty string read back
     * leaves it unset.
     */
    private URL primaryUrl = null;

    private int usageCount = 0;

    private long expiryTime = -1L;

    private long creationTime = -1L;

    private long updateTime = -1L;

    private long lastUsedTime = -1L;

    public Place() {
    }

    private Place(final Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies everything except storeId, so the copy starts unpersisted with id -1. Location is
     * rebuilt through its builder. Each content is copied with the PlaceContent copy constructor,
     * which leaves the content's own id and parent id at -1. Tags are re-added one by one.
     */
    public Place(Place other) {
        this.externalId = other.externalId;
        this.mName = other.mName;
        this.mDescription = other.mDescription;
        this.location = new Location.LocationBuilder(other.location).build();
        this.complete = other.complete;
        this.isPrivate = other.isPrivate;
        this.owner = other.owner;
        this.primaryEmailAddress = other.primaryEmailAddress;
        this.primaryAddressLabel = other.primaryAddressLabel;
        this.primaryPhoneNumber = other.primaryPhoneNumber;
        this.usageCount = other.usageCount;
        this.expiryTime = other.expiryTime;
        this.creationTime = other.creationTime;
        this.updateTime = other.updateTime;
        this.lastUsedTime = other.lastUsedTime;

        // The URL is rebuilt from its string form; a MalformedURLException is logged and the copy
        // keeps a null URL.
        if (other.primaryUrl != null) {
            try {
                this.primaryUrl = new URL(other.primaryUrl.toString());
            } catch (MalformedURLException e) {
                LogUtils.logException("BBLbsApi", "Ignoring MalformedUrlException", e);
            }
        }

        for (PlaceContent placeContent : other.contents) {
            contents.add(new PlaceContent(placeContent));
        }

        for (String tag : other.tags) {
            tags.add(tag);
        }
    }

    public boolean isPersisted() {
        return storeId != -1L;
    }

    public boolean isComplete() {
        return complete;
    }

    void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Passing the same instance again does nothing. For a new location, setId(-1L) is called
        // before it is stored, and every content is rebound to this place's id. bindToPlace resets
        // a content's own id when its recorded parent differs. A null argument fails at setId with
        // a NullPointerException.
        if (location != this.location) {
            location.setId(-1L);
            this.location = location;

            for (PlaceContent placeContent : contents) {
                placeContent.bindToPlace(this);
            }
        }
    }

    public long getId() {
        return storeId;
    }

    void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Duplicates are found with PlaceContent.equals, which compares type, external id, flags,
     * provider and attributes but not ids, so an equal entry is skipped. A new entry is bound
     * first: it takes this place's id as its parent id and loses its own id if it had a different
     * parent.
     */
    public void addContent(PlaceContent placeContent) {
        if (!contents.contains(placeContent)) {
            placeContent.bindToPlace(this);
            contents.add( placeContent );
        }
    }

    void removeContent(PlaceContent placeContent) {
        contents.remove(placeContent);
    }

    public void removeContentAt(int index) {
        contents.remove(index);
    }

    /**
     * Callers get a read-only view that still reflects later changes made through this class.
     */
    public List<PlaceContent> getContents() {
        return Collections.unmodifiableList(contents);
    }

    /**
     * Replaces all entries with the given ones as they are; unlike addContent, it neither binds
     * them to this place nor drops duplicates.
     */
    public void setContents(List<PlaceContent> placeContents) {
        contents.clear();
        contents.addAll(placeContents);
    }

    public String getPrimaryEmailAddress() {
        // Returns the stored address only while the place is incomplete; a complete place or an
        // empty value yields an empty string. The phone getter follows the same rule, and the URL
        // getter returns null instead.
        return (isComplete() || TextUtils.isEmpty(primaryEmailAddress)) ? "" : primaryEmailAddress;
    }

    public String getPrimaryPhoneNumber() {
        return (isComplete() || TextUtils.isEmpty(primaryPhoneNumber)) ? "" : primaryPhoneNumber;
    }

    public URL getPrimaryUrl() {
        return (isComplete() || primaryUrl == null) ? null : primaryUrl;
    }

    void setPrimaryEmailAddress(String primaryEmailAddress) {
        this.primaryEmailAddress = primaryEmailAddress;
    }

    void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }

    void setPrimaryUrl(URL primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    public int getUsageCount() {
        return usageCount;
    }

    void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public void addTag(final String tag) {
        // Tags are kept unique by plain string equality, in insertion order; the PlaceTag
        // overloads use the tag's name.
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    public void addTag(final PlaceTag tag) {
        addTag(tag.getName());
    }

    public void removeTag(final PlaceTag tag) {
        tags.remove(tag.getName());
    }

    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public boolean hasTag(final String tag) {
        return tags.contains(tag);
    }

    public boolean hasTag(final PlaceTag tag) {
        return hasTag(tag.getName());
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that isSameAs compares, multiplying by 31 at each step, so equal
        // places share a hash. The four contact fields contribute 0 for a complete place. For
        // example, two complete places that differ only in primaryPhoneNumber hash alike and
        // compare equal.
        int hashCode = (externalId != null) ? externalId.hashCode() : 0;
        hashCode = (31 * hashCode) + ((mName != null) ? mName.hashCode() : 0);
        hashCode = (31 * hashCode) + ((mDescription != null) ? mDescription.hashCode() : 0);
        hashCode = (31 * hashCode) + ((location != null) ? location.hashCode() : 0);
        hashCode = (31 * hashCode) + ((contents != null) ? contents.hashCode() : 0);
        hashCode = (31 * hashCode) + ((tags != null) ? tags.hashCode() : 0);
        hashCode = (31 * hashCode) + (complete ? 1 : 0);
        hashCode = (31 * hashCode) + ((!complete && primaryAddressLabel != null) ? primaryAddressLabel.hashCode() : 0);
        hashCode = (31 * hashCode) + ((!complete && primaryEmailAddress != null) ? primaryEmailAddress.hashCode() : 0);
        hashCode = (31 * hashCode) + ((!complete && primaryPhoneNumber != null) ? primaryPhoneNumber.hashCode() : 0);
        hashCode = (31 * hashCode) + ((!complete && primaryUrl != null) ? primaryUrl.hashCode() : 0);

        return hashCode;
    }

    boolean isSameAs(Place other) {
        boolean isSame = EqualsUtils.areEqual(externalId, other.externalId) &&
                EqualsUtils.areEqual(mName, other.mName) &&
                EqualsUtils.areEqual(mDescription, other.mDescription) &&
                EqualsUtils.areEqual(location, other.location) &&
                EqualsUtils.areEqual(contents, other.contents) &&
                EqualsUtils.areEqual(tags, other.tags) &&
                complete == other.complete;
        // Contact fields are compared only when both places are incomplete; the complete flags
        // already matched above.
        if (isSame && !isComplete()) {
            isSame = EqualsUtils.areEqual(primaryEmailAddress, other.primaryEmailAddress) &&
                    EqualsUtils.areEqual(primaryAddressLabel, other.primaryAddressLabel) &&
                    EqualsUtils.areEqual(primaryPhoneNumber, other.primaryPhoneNumber) &&
                    EqualsUtils.areEqual(primaryUrl, other.primaryUrl);
        }

        return isSame;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so an instance of a subclass never equals a plain Place.
        if (getClass() != obj.getClass()) {
            return false;
        }

        /*
         * Ids are not compared.
         */
        Place placeObj = (Place) obj;
        return isSameAs(placeObj);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in readFromParcel; adding, removing or reordering a
        // field on one side without the other misreads every later field.
        dest.writeLong(storeId);
        dest.writeString(externalId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeByte((byte) (isPrivate ? 1 : 0));
        dest.writeString(owner);
        dest.writeString(primaryEmailAddress);
        dest.writeString(primaryAddressLabel);
        dest.writeString(primaryPhoneNumber);

        dest.writeString((primaryUrl != null) ? primaryUrl.toString() : "");

        dest.writeInt(usageCount);
        dest.writeLong(expiryTime);
        dest.writeLong(creationTime);
        dest.writeLong(updateTime);
        dest.writeLong(lastUsedTime);
        dest.writeParcelable(location, flags);
        dest.writeTypedList(contents);
        dest.writeStringList(tags);
    }

    public void readFromParcel(Parcel source) {
        storeId = source.readLong();
        externalId = source.readString();
        mName = source.readString();
        mDescription = source.readString();
        // Booleans travel as one byte each, written as 1 or 0; any nonzero byte reads as true.
        complete = 0 != source.readByte();
        isPrivate = 0 != source.readByte();
        owner = source.readString();
        primaryEmailAddress = source.readString();
        primaryAddressLabel = source.readString();
        primaryPhoneNumber = source.readString();

        String url = source.readString();

        // An empty string means no URL and leaves primaryUrl untouched; a malformed string is
        // logged and likewise ignored.
        if (!TextUtils.isEmpty(url)) {
            try {
                primaryUrl = new URL(url);
            } catch (MalformedURLException e) {
                LogUtils.logException("BBLbsApi", "Ignoring MalformedUrlException", e);
            }
        }

        usageCount = source.readInt();
        expiryTime = source.readLong();
        creationTime = source.readLong();
        updateTime = source.readLong();
        lastUsedTime = source.readLong();
        // Location and contents are read with their own class loader and CREATOR, matching
        // writeParcelable and writeTypedList.
        location = source.readParcelable(Location.class.getClassLoader());
        source.readTypedList(contents, PlaceContent.CREATOR);
        source.readStringList(tags);
    }

    public static final Parcelable.Creator<Place> CREATOR
            = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(final Parcel in) {
            // Field initializers run before readFromParcel, so the contents and tags lists exist
            // when the parcel fills them.
            return new Place(in);
        }

        @Override
        public Place[] newArray(final int size) {
            return new Place[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field on its own line, including those that equals ignores, such as id,
        // owner and the timestamps.
        return "\nPlace{" +
                "\nid=" + storeId +
                ",\nexternalId='" + externalId + '\'' +
                ",\nname='" + mName + '\'' +
                ",\ndescription='" + mDescription + '\'' +
                ",\nlocation=" + location +
                ",\ncontents=" + contents +
                ",\ntags=" + tags +
                ",\ncomplete=" + complete +
                ",\nisPrivate=" + isPrivate +
                ",\nowner='" + owner + '\'' +
                ",\nprimaryEmailAddress='" + primaryEmailAddress + '\'' +
                ",\nprimaryAddressLabel='" + primaryAddressLabel + '\'' +
                ",\nprimaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ",\nprimaryUrl=" + primaryUrl +
                ",\nusageCount=" + usageCount +
                ",\nexpiryTime=" + expiryTime +
                ",\ncreationTime=" + creationTime +
                ",\nupdateTime=" + updateTime +
                ",\nlastUsedTime=" + lastUsedTime +
                '}';
    }

}
