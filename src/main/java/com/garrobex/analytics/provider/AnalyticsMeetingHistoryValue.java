/*
 * Holds one meeting-history record as twelve nullable strings and moves it between ContentValues,
 * a Parcel and Java equality. readContentValues and toContentValues share one set of column keys.
 * The Parcel path reuses those keys by writing the record as a ContentValues and reading it back
 * through readContentValues, so a key renamed in one place but not the other drops that field.
 * Equality and hashing compare all twelve fields and treat null as a value of its own.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AnalyticsMeetingHistoryValue implements Parcelable {

    /**
     * Builds a record from a row's values. Any key missing from values leaves its field null,
     * because getAsString returns null for an absent key.
     */
    public static AnalyticsMeetingHistoryValue fromContentValues(ContentValues values) {

        AnalyticsMeetingHistoryValue value = new AnalyticsMeetingHistoryValue();
        value.readContentValues(values);
        return value;
    }

    /**
     * Overwrites every field, not only those whose keys are present, so reading into an already
     * filled object would clear the fields that values lacks.
     */
    private void readContentValues(ContentValues values) {
        this.uid = values.getAsString("UID");
        this.recurrenceId = values.getAsString("reccurence_id");
        this.timestamp = values.getAsString("timestamp");
        this.accountName = values.getAsString("account_name");
        this.accountType = values.getAsString("account_type");
        this.accountId = values.getAsString("account_id");
        this.uri = values.getAsString("uri");
        this.actionType = values.getAsString("action_type");
        this.sourceType = values.getAsString("source_type");
        this.sequence = values.getAsString("sequence");
        this.additionalText = values.getAsString("additional_text");
        this.dtEnd = values.getAsString("dtend");
    }

    public ContentValues toContentValues() {
        // Every field is put, null ones included, so the result always holds all twelve keys and a
        // null field becomes a stored null rather than an absent column.
        final ContentValues values = new ContentValues();
        values.put("UID", uid);
        values.put("reccurence_id", recurrenceId);
        values.put("timestamp", timestamp);
        values.put("account_name", accountName);
        values.put("account_type", accountType);
        values.put("account_id", accountId);
        values.put("uri", uri);
        values.put("action_type", actionType);
        values.put("source_type", sourceType);
        values.put("sequence", sequence);
        values.put("additional_text", additionalText);
        values.put("dtend", dtEnd);
        return values;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsMeetingHistoryValue)) {
            return false;
        }
        AnalyticsMeetingHistoryValue other = (AnalyticsMeetingHistoryValue) o;
        // TextUtils.equals counts two nulls as equal but a null against an empty string as
        // different, so an unset field and an empty one make records unequal.
        return TextUtils.equals(this.uid, other.uid) &&
                TextUtils.equals(this.recurrenceId, other.recurrenceId) &&
                TextUtils.equals(this.timestamp, other.timestamp) &&
                TextUtils.equals(this.accountName, other.accountName) &&
                TextUtils.equals(this.accountType, other.accountType) &&
                TextUtils.equals(this.accountId, other.accountId) &&
                TextUtils.equals(this.uri, other.uri) &&
                TextUtils.equals(this.actionType, other.actionType) &&
                TextUtils.equals(this.sourceType, other.sourceType) &&
                TextUtils.equals(this.sequence, other.sequence) &&
                TextUtils.equals(this.additionalText, other.additionalText) &&
                TextUtils.equals(this.dtEnd, other.dtEnd);
    }


    @Override
    public int hashCode() {
        // Summing the field hashes makes the result independent of field order, and null fields
        // add nothing. This keeps it in step with equals, because equal records have equal fields
        // and so the same sum. Overflow simply wraps, as int addition does.
        int code = 0;
        if (this.uid != null) {
            code += this.uid.hashCode();
        }
        if (this.recurrenceId != null) {
            code += this.recurrenceId.hashCode();
        }
        if (this.timestamp != null) {
            code += this.timestamp.hashCode();
        }
        if (this.accountName != null) {
            code += this.accountName.hashCode();
        }
        if (this.accountType != null) {
            code += this.accountType.hashCode();
        }
        if (this.accountId != null) {
            code += this.accountId.hashCode();
        }
        if (this.uri != null) {
            code += this.uri.hashCode();
        }
        if (this.actionType != null) {
            code += this.actionType.hashCode();
        }
        if (this.sourceType != null) {
            code += this.sourceType.hashCode();
        }
        if (this.sequence != null) {
            code += this.sequence.hashCode();
        }
        if (this.additionalText != null) {
            code += this.additionalText.hashCode();
        }
        if (this.dtEnd != null) {
            code += this.dtEnd.hashCode();
        }

        // A sum of exactly zero, as when every field is null, is returned as is, so equal
        // records always hash alike.
        return code;
    }

    @Override
    public String toString() {
        return "(" + this.uid + ", " + this.recurrenceId + ", " + this.timestamp + ", " + this.accountType + ", "
                + this.accountId + ", " + this.uri + ", " + this.actionType + ", " + this.sourceType + ", "
                + this.sequence + ", " + this.additionalText + ", " + this.dtEnd + ")";
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries a ContentValues, so the Parcel constructor must read one back with
        // ContentValues.CREATOR; any other layout on either side would misalign the read.
        toContentValues().writeToParcel(dest, flags);
    }

    public AnalyticsMeetingHistoryValue() {
    }

    public AnalyticsMeetingHistoryValue(Parcel in) {
        // Fields absent from the parcelled values end up null, just as with fromContentValues.
        readContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    public static final Parcelable.Creator<AnalyticsMeetingHistoryValue> CREATOR = new Parcelable.Creator<AnalyticsMeetingHistoryValue>() {

        @Override
        public AnalyticsMeetingHistoryValue createFromParcel(Parcel source) {
            return new AnalyticsMeetingHistoryValue(source);
        }

        @Override
        public AnalyticsMeetingHistoryValue[] newArray(int size) {
            return new AnalyticsMeetingHistoryValue[size];
        }
    };

    public String uid;
    public String recurrenceId;
    public String timestamp;
    public String accountName;
    public String accountType;
    public String accountId;
    public String uri;
    public String actionType;
    public String sourceType;
    public String sequence;
    public String additionalText;
    public String dtEnd;
}
