/*
 * Immutable holder for the URI, projection, selection, arguments and sort order of a content
 * query, which can travel through a Parcel and be printed as SQL-like text. The list constructor
 * turns the arguments into strings through SqlUtils. The getters return null for an empty
 * selection, argument array or sort order, so callers can pass them straight to a query.
 */
package com.garrobex.common.content.query;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import query.SqlUtils;

/**
 * A cleaner way to get all the various elements used in a cursor.
 */
public class ContentQuery implements Parcelable {
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final Uri uri;

    public ContentQuery(Uri uri, String[] projection, String selection, List<Object> selectionArgs,
            String sortOrder) {
        super();
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        // Arguments are kept as a String array, the form that the parcel code and getSelectionArgs
        // use.
        this.selectionArgs = SqlUtils.toStringArray(selectionArgs);
        this.sortOrder = sortOrder;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSelection() {
        // An empty string is reported as null, as empty argument arrays and sort orders are below.
        return selection == null || selection.length() == 0 ? null : selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs == null || selectionArgs.length == 0 ? null : selectionArgs;
    }

    public String getSortOrder() {
        return sortOrder == null || sortOrder.length() == 0 ? null : sortOrder;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        if (projection == null || projection.length == 0) {
            builder.append("*");
        } else {
            builder.append(TextUtils.join(", ", projection));
        }
        if (uri != null) {
            builder.append(" FROM ").append(uri.toString());

        }
        // The WHERE clause is printed only when there is at least one argument, since
        // SqlUtils.bindArgs fills the selection from them; a selection with no arguments is left
        // out of the text.
        if (selection != null && selectionArgs != null && selectionArgs.length != 0) {
            builder.append(" WHERE ").append(SqlUtils.bindArgs(selection, selectionArgs));
        }
        if (sortOrder != null) {
            builder.append(" ORDER BY ").append(sortOrder);
        }
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them; uri must be
        // non-null here because its own writeToParcel is called.
        uri.writeToParcel(dest, flags);
        dest.writeStringArray(projection);
        dest.writeString(selection);
        dest.writeStringArray(selectionArgs);
        dest.writeString(sortOrder);
    }

    public static final Parcelable.Creator<ContentQuery> CREATOR
            = new Parcelable.Creator<ContentQuery>() {
        @Override
        public ContentQuery createFromParcel(Parcel in) {
            return new ContentQuery(in);
        }

        @Override
        public ContentQuery[] newArray(int size) {
            return new ContentQuery[size];
        }
    };

    public ContentQuery(Parcel in) {
        uri = Uri.CREATOR.createFromParcel(in);
        projection = in.createStringArray();
        selection = in.readString();
        selectionArgs = in.createStringArray();
        sortOrder = in.readString();
    }
}
