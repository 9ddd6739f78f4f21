/*
 * Represents one CalDAV calendar: its id, display name, account key and parent key. Records are
 * read from cursors in PROJECTION's column order, written back as ContentValues, and passed
 * between components as Parcels. New instances take their itemUri from the static calendarUri,
 * which all instances share.
 */
package com.garrobex.dav.provider.contract;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * CalDAVCalendar
 *   An entry that represents a calendar on a CalDAV server.
 */
public class CalDAVCalendar extends ProviderRecord implements Parcelable
{

  private static final String[] DISPLAY_NAME_PROJECTION = { "displayName" };
  private static final String[] ACCOUNT_KEY_PROJECTION = { "accountKey" };

  public boolean enabled;
  public String displayName;
  public long parentKey;
  public long accountKey;

  public static Uri calendarUri;

  public CalDAVCalendar()
  {
    // The enabled flag is not read from a cursor, stored or parceled, so each instance reports
    // true unless a caller changes it.
    enabled = true;
    itemUri = calendarUri;
  }

  public static final String[] PROJECTION =
    {
            "_id",
            "displayName",
            "accountKey",
            "parentKey"
    };

  public static Bundle createBundle(String[] options) {
    return new Bundle();
  }

  @Override
  public void readFromCursor(Cursor cursor)
  {
    itemUri = calendarUri;

    // Indices follow PROJECTION order, where accountKey is column 2 and parentKey is column 3, not
    // the order the fields are assigned in.
    id = cursor.getLong(0);
    displayName = cursor.getString(1);
    parentKey = cursor.getLong(3);
    accountKey = cursor.getLong(2);
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    // The _id column is omitted because insert takes the id from the returned URI and update
    // addresses the row by its URI.
    cv.put("displayName", displayName );
    cv.put("parentKey", parentKey);
    cv.put("accountKey", accountKey);

    return cv;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("[CalDAVCalendar ");
    s.append(id);
    s.append(": ");
    s.append(displayName);
    s.append(']');
    return s.toString();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // The write order must match CalDAVCalendar(Parcel) field for field. itemUri travels with the
    // record, so the receiver keeps the sender's URI rather than its own calendarUri.
    parcel.writeParcelable(this.itemUri, flags);
    parcel.writeLong(this.id);
    parcel.writeString(this.displayName);
    parcel.writeLong(this.parentKey);
    parcel.writeLong(this.accountKey);
  }

  public static final Parcelable.Creator<CalDAVCalendar> CREATOR = new Parcelable.Creator<CalDAVCalendar>()
  {
    @Override
    public CalDAVCalendar createFromParcel(Parcel parcel)
    {
      return new CalDAVCalendar(parcel);
    }

    @Override
    public CalDAVCalendar[] newArray(int size)
    {
      return new CalDAVCalendar[size];
    }
  };

  public CalDAVCalendar(Parcel parcel)
  {
    this();
    // This overwrites the itemUri set by this() with the parceled one.
    this.itemUri = (Uri) parcel.readParcelable(getClass().getClassLoader());
    this.id = parcel.readLong();
    this.displayName = parcel.readString();
    this.parentKey = parcel.readLong();
    this.accountKey = parcel.readLong();
  }
}
