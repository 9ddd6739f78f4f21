/*
 * Pairs one place with a map from profile value to a long id, where -1 stands for no id in that
 * profile. Ids are added with putId and read through getIdFor or an unmodifiable view. compareTo
 * puts the most recently used place first. The parcel form holds the place, then the keys as a
 * typed list, then the ids as a parallel long array.
 */
package com.garrobex.lbs.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnifiedPlace implements Parcelable, Comparable {

    public static final Creator<UnifiedPlace> CREATOR = new Creator<UnifiedPlace>() {
        @Override
        public UnifiedPlace[] newArray(int size) {
            return new UnifiedPlace[size];
        }

        @Override
        public UnifiedPlace createFromParcel(Parcel source) {
            return new UnifiedPlace(source);
        }
    };

    @Override
    public int compareTo(Object obj) {
        return compareByRank((UnifiedPlace)obj);
    }

    private Place place;
    private Map<ProfileValue, Long> ids;

    UnifiedPlace(Place place) {
        this.place = place;
        this.ids = new HashMap<>();
    }

    UnifiedPlace(UnifiedPlace unifiedPlace) {
        this.place = unifiedPlace.place;
        // Copies the id map so that puts on either object leave the other unchanged; the place
        // itself is shared.
        this.ids = new HashMap<>(unifiedPlace.ids);
    }

    private UnifiedPlace(Parcel source) {
        place = source.readParcelable(UnifiedPlace.class.getClassLoader());

        List<ProfileValue> profileValues = new ArrayList<>();
        source.readTypedList(profileValues, ProfileValue.CREATOR);

        long[] ids = new long[profileValues.size()];
        // readLongArray needs an array of exactly the written length, which matches the number of
        // keys just read.
        source.readLongArray(ids);

        this.ids = new HashMap<>(profileValues.size());
        for (int i = 0; i < profileValues.size(); i++) {
            this.ids.put(profileValues.get(i), ids[i]);
        }
    }

    public Place getPlace() {
        return place;
    }

    boolean isUnassigned() {
        for (Long id : ids.values()) {
            // Each stored id is unboxed. An empty map also counts as unassigned.
            if (id != -1) {
                return false;
            }
        }
        return true;
    }

    public long getIdFor(ProfileValue profileValue) {
        if (ids.containsKey(profileValue)) {
            return ids.get(profileValue);
        } else {
            return -1;
        }
    }

    public Map<ProfileValue, Long> getIds() {
        return Collections.unmodifiableMap(ids);
    }

    void putId(ProfileValue profileValue, long id) {
        ids.put(profileValue, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Set<ProfileValue> keys = ids.keySet();
        long[] values = new long[ids.size()];

        // Keys and values both come from the same keySet iteration, so index i in the list and in
        // the array belong to one entry.
        int index = 0;
        for (ProfileValue value : keys) {
            values[index] = ids.get(value);
            index++;
        }

        dest.writeParcelable(place, flags);
        dest.writeTypedList(new ArrayList<ProfileValue>(keys));
        dest.writeLongArray(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int compareByRank(UnifiedPlace item) {
        // Newer first: with last-used times 200 and 100, the 200 place returns -1 and sorts ahead.
        if (getPlace().getLastUsedTime() < item.getPlace().getLastUsedTime())
            return 1;
        else if (getPlace().getLastUsedTime() > item.getPlace().getLastUsedTime())
            return -1;
        else return 0;
    }
}
