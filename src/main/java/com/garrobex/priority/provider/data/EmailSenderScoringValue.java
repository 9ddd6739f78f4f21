/*
 * Holds the per-sender statistics of one email sender as typed key-value maps, one map per value
 * type, with keys taken from FeatureTypes. Values come in from a database Cursor or a Parcel by
 * way of ContentValues, and they go back out through toContentValues; keys missing from the input
 * get their FeatureTypes defaults. buildFactors turns the float and long statistics that map to a
 * ScoringFeature into a list of ScoredFeature, positioned by ScoringFeature ordinal. applyFactors
 * writes each feature's score back under its stats key and records the auto-priority verdict. Two
 * instances are equal when their account_id and address match.
 */
package com.garrobex.priority.provider.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailSenderScoringValue extends ScoringModel implements Parcelable {

    /**
     * Each FeatureTypes key is stored only in the map matching its value type, so the typed
     * getters below must be called with a key of that type.
     */
    private HashMap<String, String> stringValues = new HashMap<String, String>();
    private HashMap<String, Long> longValues = new HashMap<String, Long>();
    private HashMap<String, Float> floatValues = new HashMap<String, Float>();
    private HashMap<String, Boolean> booleanValues = new HashMap<String, Boolean>();

    /**
     * Fills the key with its FeatureTypes default, for keys absent from the incoming
     * ContentValues.
     */
    private void putByType(final FeatureTypes keyType,
                           final String key) {

        switch (keyType.getValueType()) {
            case LONG:
                longValues.put(key, (Long) keyType.getDefault());
                break;
            case FLOAT:
                floatValues.put(key, (Float) keyType.getDefault());
                break;
            case STRING:
                stringValues.put(key, (String) keyType.getDefault());
                break;
            case BOOLEAN:
                booleanValues.put(key, (Boolean) keyType.getDefault());
                break;
            default:
                logUnknownType(keyType.getValueType());
                break;
        }
    }

    /**
     * Linear scan over FeatureTypes; returns null when no key matches the name.
     */
    private FeatureTypes findField(String name) {
        for (FeatureTypes type : FeatureTypes.values()) {
            if (type.getKey().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Bundles the raw statistic r with the scoring parameters of its ScoringFeature; long
     * statistics are widened to float at the call site.
     */
    private ScoredFeature toFactor(float r, ScoringFeature enumValue) {
        return new ScoredFeature(enumValue.getDirection(),
                enumValue.getWeight(),
                enumValue.getClamp(),
                r, enumValue.getShortName(),
                enumValue.isPreferHigh(),
                enumValue.decayDays);
    }

    private void logUnknownType(ValueType type) {
        Logger2.d("Priority",
                String.format("EmailSenderScoringValue unknown value type: %s",
                        type.name()));
    }

    /**
     * Example: with percent-read 0.5 and a message-count score of 3, noAutoPriority is true, so
     * the result is false even when the base sum is positive.
     */
    @Override
    boolean hasPositiveScore(List<ScoredFeature> scoredFeatures) {

        // AutoPriority does not apply when percent-read is at most 71% and either
        // the message count score is at least 2 or percent-received is at least 80%.
        boolean noAutoPriority =
                false == (scoredFeatures.get(ScoringFeature.PERCENT_READ.ordinal()).reference > .71f)
                        && (scoredFeatures.get(ScoringFeature.NUM_MESSAGES.ordinal()).getScore() >= 2 ||
                        scoredFeatures.get(ScoringFeature.PERCENT_RECEIVED.ordinal()).reference >= .80f);

        return super.hasPositiveScore(scoredFeatures) && !noAutoPriority;
    }

    /**
     * Computes the auto-priority flag first, then overwrites each ScoringFeature's float with its
     * score; scoredFeatures needs an entry at every ScoringFeature ordinal.
     */
    @Override
    void applyFactors(List<ScoredFeature> scoredFeatures) {
        booleanValues.put("is_auto_priority", hasPositiveScore(scoredFeatures));
        for (ScoringFeature enumValue : ScoringFeature.values()) {
            floatValues.put(enumValue.getStatsKey(), scoredFeatures.get(enumValue.ordinal()).getScore());
        }
    }

    @Override
    long getCount() {
        return getLong("num_count");
    }

    @Override
    List<ScoredFeature> buildFactors() {
        // Only keys that map to a ScoringFeature and hold a FLOAT or LONG produce a factor, and
        // each is inserted at its ordinal because later lookups index by ordinal.
        List<ScoredFeature> factors = new ArrayList<>();
        for (FeatureTypes field : FeatureTypes.values()) {
            String key = field.getKey();

            ScoringFeature scoringFeature = ScoringFeature.fromStatsKey(key);
            if (scoringFeature != null) {
                ValueType valueType = FeatureTypes.typeOf(key);
                if (valueType == ValueType.FLOAT) {
                    factors.add(scoringFeature.ordinal(), toFactor(getFloat(key), scoringFeature));
                } else if (valueType == ValueType.LONG) {
                    factors.add(scoringFeature.ordinal(), toFactor(getLong(key), scoringFeature));
                }
            }
        }
        return factors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EmailSenderScoringValue)) return false;

        EmailSenderScoringValue that = (EmailSenderScoringValue) o;

        // getString("address") is dereferenced directly, so both instances need a non-null
        // address.
        return (this.getLong("account_id") == that.getLong("account_id")) &&
                this.getString("address").equals(that.getString("address"));
    }

    /**
     * Reverses addSample. Example: value 0.6, count 5, totalCount 4 gives (3 - 1) / 4 = 0.5; a
     * totalCount of 0 resets the value to 0, and keys absent from the float map are ignored.
     */
    void removeSample(String key, long count, long totalCount) {
        if (floatValues.containsKey(key)) {
            if (totalCount != 0) {
                float avg = (getFloat(key) * count - 1) / (float) totalCount;
                floatValues.put(key, avg);
            } else {
                floatValues.put(key, 0f);
            }
        }
    }

    /**
     * Unboxes the map entry, so an absent key throws NullPointerException; the same holds for
     * getFloat and getLong.
     */
    boolean getBoolean(final String key) {
        return booleanValues.get(key);
    }

    @Override
    public int hashCode() {
        // Adds the hashes of account_id and address, the two fields equals compares.
        int result = Long.valueOf(getLong("account_id")).hashCode();
        result += getString("address").hashCode();
        return (result != 0) ? result : super.hashCode();
    }

    float getFloat(final String key) {
        return floatValues.get(key);
    }

    /**
     * Leaves all maps empty, so every typed getter throws until fromCursor or fromContentValues
     * has filled them.
     */
    EmailSenderScoringValue() {
    }

    public EmailSenderScoringValue(Cursor cursor) {
        fromCursor(cursor);
    }

    long getLong(final String key) {
        return longValues.get(key);
    }

    String getString(final String key) {
        return stringValues.get(key);
    }

    /**
     * Updates a running average of 0/1 samples with a new sample of 1, where count is the old
     * sample count and totalCount the new one. Example: value 0.5, count 4, totalCount 5 gives (2
     * + 1) / 5 = 0.6.
     */
    void addSample(String key, long count, long totalCount) {
        if (floatValues.containsKey(key)) {
            if (totalCount != 0) {
                float avg = (getFloat(key) * count + 1) / (float) totalCount;
                floatValues.put(key, avg);
            } else {
                floatValues.put(key, 0f);
            }
        }
    }

    /**
     * Reads the ContentValues written by writeToParcel, so both sides share one key set and
     * encoding.
     */
    private EmailSenderScoringValue(Parcel in) {
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * Folds in one sample of 0. Example: value 0.5 with countValue 3 becomes 0.5 * 3 / 4 = 0.375;
     * a negative count resets the value to 0.
     */
    void decayAverage(String key, long countValue) {
        if (floatValues.containsKey(key)) {

            if (countValue >= 0) {
                float rate = getFloat(key) * countValue / (float) (countValue + 1);
                floatValues.put(key, rate);
            } else {
                floatValues.put(key, 0f);
            }
        }
    }

    /**
     * Keys that are unknown or not of LONG type are ignored without any error.
     */
    void setLong(final String key, long value) {
        FeatureTypes f = findField(key);
        if (f != null && f.getValueType() == ValueType.LONG) {
            longValues.put(key, value);
        }
    }

    public void fromContentValues(final ContentValues contentValues) {
        for (FeatureTypes keyType : FeatureTypes.values()) {
            final String key = keyType.getKey();
            // Every FeatureTypes key ends up in its map, either from the input or as its default,
            // which is what lets the getters unbox safely afterwards.
            if (contentValues.containsKey(key)) {
                switch (keyType.getValueType()) {
                    case LONG:
                        longValues.put(key, contentValues.getAsLong(key));
                        break;
                    case FLOAT:
                        floatValues.put(key, contentValues.getAsFloat(key));
                        break;
                    case STRING:
                        stringValues.put(key, contentValues.getAsString(key));
                        break;
                    case BOOLEAN:
                        // Boolean columns reach here as integers from fromCursor, so this depends
                        // on getAsBoolean converting the number.
                        booleanValues.put(key, contentValues.getAsBoolean(key));
                        break;
                    default:
                        logUnknownType(keyType.getValueType());
                        break;
                }
            } else {
                putByType(keyType, key);
            }
        }

    }

    /**
     * Copies only the columns the cursor actually has, so absent columns take their defaults in
     * fromContentValues.
     */
    public void fromCursor(final Cursor cursor) {
        final ContentValues cv = new ContentValues();
        for (FeatureTypes keyType : FeatureTypes.values()) {

            switch (keyType.getValueType()) {
                case LONG:
                    DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, keyType.getKey());
                    break;
                case FLOAT:
                    DatabaseUtils.cursorFloatToContentValuesIfPresent(cursor, cv, keyType.getKey());
                    break;
                case STRING:
                    DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, keyType.getKey());
                    break;
                case BOOLEAN:
                    // SQLite has no boolean type, so the column is read as an int.
                    DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, keyType.getKey());
                    break;
                default:
                    logUnknownType(keyType.getValueType());
                    break;
            }

        }
        fromContentValues(cv);
    }

    public ContentValues toContentValues() {
        final ContentValues contentValues = new ContentValues();

        // Writes every FeatureTypes key, which requires the maps to be fully populated first.
        for (FeatureTypes keyType : FeatureTypes.values()) {
            final String key = keyType.getKey();
            switch (keyType.getValueType()) {
                case LONG:
                    contentValues.put(key, getLong(key));
                    break;
                case FLOAT:
                    contentValues.put(key, getFloat(key));
                    break;
                case STRING:
                    contentValues.put(key, getString(key));
                    break;
                case BOOLEAN:
                    contentValues.put(key, getBoolean(key));
                    break;
                default:
                    logUnknownType(keyType.getValueType());
                    break;
            }
        }

        return contentValues;
    }

    @Override
    public String toString() {

        // Lists values only, without keys, in FeatureTypes order; each value is followed by ", ",
        // including the last.
        StringBuilder contentValues = new StringBuilder("[");
        for (FeatureTypes keyType : FeatureTypes.values()) {
            final String key = keyType.getKey();
            switch (keyType.getValueType()) {
                case LONG:
                    contentValues.append(getLong(key));
                    break;
                case FLOAT:
                    contentValues.append(getFloat(key));
                    break;
                case STRING:
                    contentValues.append(getString(key));
                    break;
                case BOOLEAN:
                    contentValues.append(getBoolean(key));
                    break;
                default:
                    logUnknownType(keyType.getValueType());
                    break;
            }
            contentValues.append(", ");
        }
        contentValues.append("]");


        return contentValues.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole state travels as one ContentValues, which the private Parcel constructor
        // decodes.
        toContentValues().writeToParcel(dest, flags);
    }

    public static final Creator<EmailSenderScoringValue> CREATOR = new Creator<EmailSenderScoringValue>() {
        @Override
        public EmailSenderScoringValue createFromParcel(Parcel in) {
            return new EmailSenderScoringValue(in);
        }

        @Override
        public EmailSenderScoringValue[] newArray(int size) {
            return new EmailSenderScoringValue[size];
        }
    };

}
