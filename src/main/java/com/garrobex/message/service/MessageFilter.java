package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a list of criteria for filtering messages.
 */
public class MessageFilter implements Parcelable {

    /**
     * Ordered list of criteria.
     */
    public List<Criterion> criteria = new ArrayList<Criterion>();


    /**
     * Optional value; null when unset.
     */
    public Integer maxResults;

    /**
     * Optional value; null when unset.
     */
    public Integer priority;


    /**
     * Returns the first Criterion with the specified key, or null if not found.
     *
     * @param key
     *      The key of the Criterion to search for.
     * @return
     *      The Criterion or null if the Criterion does not exist.
     */
    public Criterion findCriterion(String key) {
        // Only the first criterion with a matching key is returned; later criteria with the same
        // key are never reached through this method.
        for (Criterion c : criteria) {
            // TextUtils.equals treats two nulls as equal, so a null key matches a criterion whose
            // key is null.
            if (TextUtils.equals(c.key, key)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the Criterion's number value if the Criterion exists, is a
     * NumberCriterion, and specifies exactly one value.
     *
     * @param key
     *      The key of the numeric Criterion to search for.
     * @return
     *      The criterion's first (and only) value or null otherwise.
     */
    public Long getNumberValue(String key) {
        Criterion c = findCriterion(key);
        // Also null when the first criterion with this key is another type, even if a later
        // NumberCriterion shares the key.
        if (!(c instanceof NumberCriterion)) {
            return null;
        }
        long values[] = ((NumberCriterion)c).values;
        // An empty array or one with several values gives null, the same as a missing criterion.
        if (values == null || values.length != 1) {
            return null;
        }
        return values[0];
    }

    /**
     * Returns the Criterion's string value if the Criterion exists, is a
     * StringCriterion, and specifies exactly one value.
     *
     * @param key
     *      The key of the string Criterion to search for.
     * @return
     *      The criterion's first (and only) value or null otherwise.
     */
    public String getStringValue(String key) {
        Criterion c = findCriterion(key);
        // Also null when the first criterion with this key is another type, even if a later
        // StringCriterion shares the key.
        if (!(c instanceof StringCriterion)) {
            return null;
        }
        String values[] = ((StringCriterion)c).values;
        if (values == null || values.length != 1) {
            return null;
        }
        return values[0];
    }




    // Parcelable stuff follows

    public MessageFilter() {
        super();
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Any field added must be written
     * and read at the same position on both sides.
     */
    public MessageFilter(Parcel in) {
        super();

        // Negative values mark unset fields
        int i = in.readInt();
        this.maxResults = (i < 0) ? null : i;
        i = in.readInt();
        this.priority = (i < 0) ? null : i;

        // writeList records each element's class, so each subclass is restored through its own
        // CREATOR; this loader must be able to see those classes.
        this.criteria = in.readArrayList(Criterion.class.getClassLoader());
    }

    /**
     * Parcelable.Creator for MessageFilter.
     */
    public static final Parcelable.Creator<MessageFilter> CREATOR = new Parcelable.Creator<MessageFilter>() {

        @Override
        public MessageFilter createFromParcel(Parcel in) {
            return new MessageFilter(in);
        }

        @Override
        public MessageFilter[] newArray(int size) {
            return new MessageFilter[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor: maxResults, priority, then criteria. -1 stands
        // for null, so a negative value set here reads back as null.
        out.writeInt(this.maxResults != null ? this.maxResults : -1);
        out.writeInt(this.priority != null ? this.priority : -1);
        out.writeList(this.criteria);
    }


    /**
     * Base Criterion class to support different types of Criteria objects.
     */
    public static class Criterion implements Parcelable {

        /**
         * Key name for the criterion.
         */
        public String key;


        public Criterion() {
            super();
        }

        public Criterion(Parcel in) {
            super();
            this.key = in.readString();
        }

        public static final Parcelable.Creator<Criterion> CREATOR = new Parcelable.Creator<Criterion>() {
          public Criterion createFromParcel(Parcel in) {
              return new Criterion(in);
          }
          public Criterion[] newArray(int size) {
              return new Criterion[size];
          }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.key);
        }

    }


    /**
     * Criterion class for string based values.
     */
    public static class StringCriterion extends Criterion {

        /**
         * String values for this criterion.
         */
        public String[] values;

        /**
         * Matching flags.
         */
        public int flags;


        public StringCriterion() {
            super();
        }

        public StringCriterion(Parcel in) {
            super(in);
            // A null array written by writeStringArray reads back as null, which getStringValue
            // treats as no value.
            this.values = in.createStringArray();
            this.flags = in.readInt();
        }

        public static final Parcelable.Creator<StringCriterion> CREATOR = new Parcelable.Creator<StringCriterion>() {
          public StringCriterion createFromParcel(Parcel in) {
              return new StringCriterion(in);
          }
          public StringCriterion[] newArray(int size) {
              return new StringCriterion[size];
          }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeStringArray(this.values);
            // this.flags is the matching-flags field, not the parcel flags parameter of the same
            // name.
            out.writeInt(this.flags);
        }

    }


    /**
     * Criterion class for numeric based values.
     */
    public static class NumberCriterion extends Criterion {

        public long[] values;


        public NumberCriterion() {
            super();
        }

        public NumberCriterion(Parcel in) {
            super(in);
            // A null array written by writeLongArray reads back as null.
            this.values = in.createLongArray();
        }

        public static final Parcelable.Creator<NumberCriterion> CREATOR = new Parcelable.Creator<NumberCriterion>() {
          public NumberCriterion createFromParcel(Parcel in) {
              return new NumberCriterion(in);
          }
          public NumberCriterion[] newArray(int size) {
              return new NumberCriterion[size];
          }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLongArray(this.values);
        }

    }

    /**
     * Criterion class for range based values.
     */
    public static class RangeCriterion extends Criterion {

        public Long low;
        public Long high;


        public RangeCriterion() {
            super();
        }

        public RangeCriterion(Parcel in) {
            super(in);
            this.low = in.readLong();
            this.high = in.readLong();
        }

        public static final Parcelable.Creator<RangeCriterion> CREATOR = new Parcelable.Creator<RangeCriterion>() {
          public RangeCriterion createFromParcel(Parcel in) {
              return new RangeCriterion(in);
          }
          public RangeCriterion[] newArray(int size) {
              return new RangeCriterion[size];
          }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The base key is written first because the Parcel constructors call super(in), which
            // reads it before the subclass fields.
            super.writeToParcel(out, flags);
            // low and high must be non-null here, since writeLong unboxes them and a null throws
            // NullPointerException. After reading back, both are always non-null.
            out.writeLong(this.low);
            out.writeLong(this.high);
        }

    }

    /**
     * Criterion class holding a mask and a value.
     */
    public static class MaskCriterion extends Criterion {

        public int mask;
        public int value;


        public MaskCriterion() {
            super();
        }

        public MaskCriterion(Parcel in) {
            super(in);
            this.mask = in.readInt();
            this.value = in.readInt();
        }

        public static final Parcelable.Creator<MaskCriterion> CREATOR = new Parcelable.Creator<MaskCriterion>() {
          public MaskCriterion createFromParcel(Parcel in) {
              return new MaskCriterion(in);
          }
          public MaskCriterion[] newArray(int size) {
              return new MaskCriterion[size];
          }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.mask);
            out.writeInt(this.value);
        }

    }

}
