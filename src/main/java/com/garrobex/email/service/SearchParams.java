package com.garrobex.email.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * A container for the parameters of a search.
 */
public class SearchParams implements Parcelable {

    /**
     * The folder the search runs against. Parcels and bundles carry it under the search folder
     * key, apart from the destination folder.
     */
    public final long folderId;
    // Bit mask of the fields to be searched.
    protected int fieldMask = 0;
    public final String filter;
    // The folder the search results should be added to.
    public long destinationFolderId;
    public final Date startDate;
    public final Date endDate;

    public boolean enabled = true;
    public int limit = 100;
    public int offset = 0;
    public boolean includeSubfolders = false;


    private HashSet<Integer> fieldSet = null;

    public SearchParams(long folderId, String filter, int fieldMask, Date startDate, Date endDate) {

        this.folderId = folderId;
        this.filter = filter;
        this.fieldMask = fieldMask;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    private static boolean objectsEqual(Object a, Object b) {

        return a == b || a != null && a.equals(b);
    }

    // Id of the search folder.
    /* package */ static final String SEARCH_FOLDER_ID = "__SEARCH_FOLDER_ID__";
    // Id of the folder to which search results will be written.
    /* package */ static final String SEARCH_DESTINATION_FOLDER_ID = "__SEARCH_DEST_FOLDER__ID__";
    // Query string.
    private static final String SEARCH_FILTER = "__SEARCH_FILTER__";
    // Limit.
    private static final String SEARCH_LIMIT = "__SEARCH_LIMIT__";
    // Offset.
    private static final String SEARCH_OFFSET = "__SEARCH_OFFSET__";
    // Fields to be searched.
    private static final String SEARCH_FIELDS = "__SEARCH_FIELDS__";
    // Start Date.
    private static final String SEARCH_START_DATE = "__SEARCH_START_DATE__";
    // End Date.
    private static final String SEARCH_END_DATE = "__SEARCH_END_DATE__";

    /**
     * Construct an SearchParams from a Bundle.
     *
     * @param extras
     * @return SearchParams if extras supplied.
     */
    public static SearchParams fromBundle(Bundle extras) {

        // Folder, destination, filter and fields keys are required and a missing one throws
        // IllegalArgumentException. Dates, limit and offset are optional. extras must be non-null.
        if (!extras.containsKey(SEARCH_FOLDER_ID)) {
            throw new IllegalArgumentException("Missing search folder in bundle");
        }

        if (!extras.containsKey(SEARCH_DESTINATION_FOLDER_ID)) {
            throw new IllegalArgumentException("Missing search destination folder in bundle");
        }

        if (!extras.containsKey(SEARCH_FILTER)) {
            throw new IllegalArgumentException("Missing search filter in bundle");
        }

        if (!extras.containsKey(SEARCH_FIELDS)) {
            throw new IllegalArgumentException("Missing search fields in bundle");
        }

        final long searchFolderId = extras.getLong(SEARCH_FOLDER_ID);
        final long destinationFolderId = extras.getLong(SEARCH_DESTINATION_FOLDER_ID);
        final String filter = extras.getString(SEARCH_FILTER);
        // Dates travel as epoch milliseconds. An absent key yields a null date, matching toBundle,
        // which omits null dates.
        Date startDate =
                extras.containsKey(SEARCH_START_DATE) ? new Date(extras.getLong(SEARCH_START_DATE))
                        : null;
        Date endDate =
                extras.containsKey(SEARCH_END_DATE) ? new Date(extras.getLong(SEARCH_END_DATE))
                        : null;

        int fields;
        if (extras.containsKey(SEARCH_FIELDS)) {
            fields = extras.getInt(SEARCH_FIELDS);
        } else {
            // Default to all search fields.
            fields = -1;
        }
        SearchParams result =
                new SearchParams(searchFolderId, filter, fields, destinationFolderId, startDate,
                        endDate);
        // Absent limit and offset fall back to 100 and 0, the same as the field initializers.
        result.limit = extras.getInt(SEARCH_LIMIT, 100);
        result.offset = extras.getInt(SEARCH_OFFSET, 0);
        return result;
    }

    /**
     * Write the state of the supplied SearchParams into a Bundle.
     *
     * @param searchParams
     * @param destinationFolderId Id of the folder the search results are written to.
     * @return Bundle with search params written to it.
     */
    public static Bundle toBundle(SearchParams searchParams, Long destinationFolderId) {

        Bundle args = new Bundle();
        args.putLong(SEARCH_FOLDER_ID, searchParams.folderId);
        // The destination comes from the argument, not from searchParams.destinationFolderId. It
        // must be non-null because putLong unboxes it.
        args.putLong(SEARCH_DESTINATION_FOLDER_ID, destinationFolderId);
        args.putString(SEARCH_FILTER, searchParams.filter);
        args.putInt(SEARCH_LIMIT, searchParams.limit);
        args.putInt(SEARCH_OFFSET, searchParams.offset);
        // enabled is not written, so a SearchParams rebuilt by fromBundle always has enabled true.
        args.putInt(SEARCH_FIELDS, searchParams.fieldMask);
        if (searchParams.startDate != null) {
            args.putLong(SEARCH_START_DATE, searchParams.startDate.getTime());
        }
        if (searchParams.endDate != null) {
            args.putLong(SEARCH_END_DATE, searchParams.endDate.getTime());
        }
        return args;
    }

    /**
     * Get fields of the search where the search filter should be applied
     *
     * @return set of the bit indexes enabled in the field mask
     */
    public HashSet<Integer> getFieldSet() {

        // Built once from fieldMask and cached, and only bits 0 to 6 are read. For example,
        // fieldMask 5 (binary 101) gives {0, 2}, and -1 gives {0..6}. Callers get the cached set
        // itself, so changing it changes later results.
        if (fieldSet == null) {
            fieldSet = new HashSet<Integer>();
            for (int n = 0; n < 7; n++) {
                if (((1 << n) & fieldMask) != 0) {
                    fieldSet.add(n);
                }
            }
        }
        return fieldSet;
    }

    public String toLogString() {

        // The filter text is replaced here so it stays out of logs. toString prints it.
        return "[SearchParams " + folderId + ":" + "[redacted]" + ", " + fieldMask + " (" + offset
                + ", " + limit + ") " + "{" + startDate + ", " + endDate + "}" + "]";
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        } else {
            if (o == null) {
                return false;
            } else {
                if (!(o instanceof SearchParams)) {
                    return false;
                } else {
                    SearchParams other = (SearchParams) o;
                    // filter.equals needs a non-null filter on this object. destinationFolderId
                    // takes no part in equality.
                    if (folderId != other.folderId || enabled != other.enabled || !filter
                            .equals(other.filter) || fieldMask != other.fieldMask || !objectsEqual(
                            startDate, other.startDate) || !objectsEqual(endDate, other.endDate)
                            || limit != other.limit || offset != other.offset) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    @Override
    public int hashCode() {

        // Hashes a subset of the fields equals compares (enabled is left out), so equal objects
        // still hash equally.
        return Arrays
                .hashCode(new Object[]{folderId, filter, fieldMask, startDate, endDate, limit,
                        offset});
    }

    @Override
    public String toString() {

        return "[SearchParams " + folderId + ":" + filter + ", " + fieldMask + " (" + offset + ", "
                + limit + ") " + "{" + startDate + ", " + endDate + "}" + "]";
    }

    /*
     * public void writeToParcel(Parcel, int)
     *
     * Supply values to Parcel for marshalling
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write values into the Parcel
        dest.writeLong(folderId);
        // Write order must match the read order in the Parcel constructor. destinationFolderId is
        // not parceled, so it reads back as 0.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(filter);
        dest.writeInt(fieldMask);
        dest.writeInt(limit);
        dest.writeInt(offset);
        // Key 0 holds the start date and key 1 the end date. A missing key means a null date on
        // the reading side.
        SparseArray<Long> dates = new SparseArray<Long>(2);
        if (null != startDate) {
            dates.put(0, startDate.getTime());
        }
        if (null != endDate) {
            dates.put(1, endDate.getTime());
        }
        dest.writeSparseArray(dates);
    }

    /*
     * Constructor that takes a Parcel and gives you an object populated with it's values
     */
    public SearchParams(Parcel parcel) {

        // Pull data out of the Parcel - order is important (same as written)
        folderId = parcel.readLong();
        enabled = (parcel.readInt() == 1);
        filter = parcel.readString();
        fieldMask = parcel.readInt();
        limit = parcel.readInt();
        offset = parcel.readInt();
        // The class loader is needed to unmarshal the Long values stored in the array.
        SparseArray<Long> dates = parcel.readSparseArray(getClass().getClassLoader());
        if (null != dates.get(0)) {
            startDate = new Date(dates.get(0));
        } else {
            startDate = null;
        }
        if (null != dates.get(1)) {
            endDate = new Date(dates.get(1));
        } else {
            endDate = null;
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /*
     * Creates the Parcelable object using the Parcel constructor above
     */
    public static final Creator<SearchParams> CREATOR = new Creator<SearchParams>() {

        @Override
        public SearchParams createFromParcel(Parcel source) {

            return new SearchParams(source);
        }

        @Override
        public SearchParams[] newArray(int size) {

            return new SearchParams[size];
        }
    };

    /**
     * Constructor that also sets the destination folder id.
     *
     * @param searchFolderId
     * @param filter
     * @param fieldMask
     * @param destinationFolderId
     * @param startDate
     * @param endDate
     */
    public SearchParams(long searchFolderId, String filter, int fieldMask, long destinationFolderId,
            Date startDate, Date endDate) {

        this.folderId = searchFolderId;
        this.filter = filter;
        this.fieldMask = fieldMask;
        this.destinationFolderId = destinationFolderId;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
