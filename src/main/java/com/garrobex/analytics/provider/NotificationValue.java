/*
 * Holds the notification settings for one rule and copies them between a database cursor,
 * ContentValues and a Parcel. Every inbound path ends in applyValues. loadFromCursor first gathers
 * the cursor's present columns into a ContentValues, and the Parcel constructor unpacks the one
 * written by writeToParcel. Fields start at their declared defaults and applyValues overwrites
 * only those whose keys are present, so a partial source leaves the rest at their defaults.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

public class NotificationValue implements Parcelable {

    // Row Id
    public long rowId = -1;

    // Rule Id
    public long ruleId;

    // Name
    public String name;

    // Enabled
    public boolean enabled = true;

    // Notification Uri
    public String notificationUri = "content://settings/system/notification_sound";

    // Heads up setting
    public int headsUp = 0;

    // Vibrate setting
    public int vibrate = 1;

    // Notification light color
    public int ledColor = 0xFFFF3333;

    // If true, this is a Level 1 notification
    public boolean isLevelOne = false;

    // If true, this is an intrusive notification
    public boolean intrusive = false;

    // Constructor to populate the configuration from a cursor.
    public NotificationValue( Cursor cursor ) {

        // Fields whose columns are not in the cursor keep their declared defaults, since field
        // initializers run before this call.
        loadFromCursor( cursor );
    }

    // Internal method to apply a set of content values to the configuration.
    public void applyValues( ContentValues values ) {

        // Booleans are read with getAsBoolean even though loadFromCursor stores them as integers;
        // ContentValues turns a nonzero number into true, so 1 gives true and 0 gives false. A key
        // present with a null value makes the unboxing after getAsLong, getAsInteger or
        // getAsBoolean throw NullPointerException.
        if( values.containsKey( "_id" ) ) {
            rowId = values.getAsLong( "_id" );
        }

        if( values.containsKey( "rule_id" ) ) {
            ruleId = values.getAsLong( "rule_id" );
        }

        if( values.containsKey( "name" ) ) {
            name = values.getAsString( "name" );
        }

        if( values.containsKey( "enabled" ) ) {
            enabled = values.getAsBoolean( "enabled" );
        }

        if( values.containsKey( "notification_uri" ) ) {
            notificationUri = values.getAsString( "notification_uri" );
        }

        if( values.containsKey( "heads_up" ) ) {
            headsUp = values.getAsInteger( "heads_up" );
        }

        if( values.containsKey( "vibrate" ) ) {
            vibrate = values.getAsInteger( "vibrate" );
        }

        if( values.containsKey( "led_color" ) ) {
            ledColor = values.getAsInteger( "led_color" );
        }

        if( values.containsKey( "is_level_one" ) ) {
            isLevelOne = values.getAsBoolean( "is_level_one" );
        }

        if( values.containsKey( "intrusive" ) ) {
            intrusive = values.getAsBoolean( "intrusive" );
        }
    }


    // Internal method to load a configuration from the supplied cursor.
    public void loadFromCursor( Cursor cursor ) {
        // Each IfPresent helper copies a column only if the cursor has it, so a narrow projection
        // leaves the other fields untouched. The cursor must already be positioned on a row.
        final ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent( cursor, values, "_id" );
        DatabaseUtils.cursorLongToContentValuesIfPresent( cursor, values, "rule_id" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "name" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "enabled" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "notification_uri" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "heads_up" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "vibrate" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "led_color" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "is_level_one" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "intrusive" );
        applyValues( values );
    }

    // Convert the value to a ContentValues object, optionally excluding the row id.
    public ContentValues toContentValues( boolean withoutId ) {

        final ContentValues values = new ContentValues();

        // Passing true leaves "_id" out, so this object's row id is not part of the returned
        // values.
        if( !withoutId ) {
            values.put( "_id", rowId );
        }

        values.put( "rule_id", ruleId );
        values.put( "name", name );
        values.put( "enabled", enabled );
        values.put( "notification_uri", notificationUri );
        values.put( "heads_up", headsUp );
        values.put( "vibrate", vibrate );
        values.put( "led_color", ledColor );
        values.put( "is_level_one", isLevelOne );
        values.put( "intrusive", intrusive );
        return values;
    }

    // Parceable Implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        // The row id is kept so it survives the Parcel round trip, and every key is written, so
        // the receiving side restores every field.
        toContentValues( false ).writeToParcel( dest, flags );
    }

    // Parcel constructor
    public NotificationValue( final Parcel src ) {
        // The values are read in the same layout writeToParcel uses, so both sides must keep going
        // through ContentValues.
        final ContentValues values = ContentValues.CREATOR.createFromParcel( src );
        applyValues( values );
    }

    // Parcelable Creator factory
    public static final Parcelable.Creator<NotificationValue> CREATOR = new Creator<NotificationValue>() {
        public NotificationValue createFromParcel( final Parcel source ) {
            return new NotificationValue( source );
        }

        public NotificationValue[] newArray( final int size ) {
            return new NotificationValue[size];
        }
    };

}
