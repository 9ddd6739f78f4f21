package com.garrobex.message.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.List;

import app.device2.BuildFlags;

import app.galsarel.provider.AttributeContract;

/** 
 * Handles information related to a specific value of an account attribute.
 */
public class AccountAttributeValue implements Parcelable {
	public long rowId = -1;
	public long accountKey;
	public String name;
	public String pimType;
	/**
	 * Holds a Cursor.FIELD_TYPE_* code set by readCursor and the Parcel constructor. It decides how valueBytes is
	 * decoded in getValue and encoded in toContentValues. The default 0 is FIELD_TYPE_NULL, which
	 * takes the raw-bytes path.
	 */
	public int valueType;
	public byte[] valueBytes;
	
	public AccountAttributeValue() {
	}
	
	/** 
	 * Reads the values from the content provider.
	 * @param cursor - The cursor structure containing the data for the attribute.
	 */
	public AccountAttributeValue(Cursor cursor) {
		this();
		readCursor(cursor);
	}
	
	/** 
	 * Reads the values from a parcel.
	 * @param values - The attribute values
	 */
	public AccountAttributeValue(Parcel values) {
		ContentValues contentValues = ContentValues.CREATOR.createFromParcel(values);
		Object value = contentValues.get("value");
		if (value instanceof Integer) {
			valueType = Cursor.FIELD_TYPE_INTEGER;
		} else if (value instanceof String) {
			valueType = Cursor.FIELD_TYPE_STRING;
		}
		readValues(contentValues);
	}
	
	/**
	 * Returns a list of attributes for a given hostedAcctKey and specific namespace.
	 * @param ctx used for content resolver
	 * @param hostedAcctKey used for where clause
	 * @param namespace used to limit the returned namespace
	 * @return List of AttributeValue
	 */
	public static List<AccountAttributeValue> findAllByAccountKey(Context ctx, long hostedAcctKey, String namespace) {
		List<AccountAttributeValue> accPairs = new ArrayList<AccountAttributeValue>();
		
		Cursor cursor = ctx.getContentResolver().query(AttributeContract.attributeUri,
				AttributeContract.projection,
				"account_key=? AND pim_type=?",
				new String[] {Long.toString(hostedAcctKey), namespace},
				null
		);
		// A null cursor yields an empty list and is logged. A cursor with no rows yields an empty
		// list silently.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					accPairs.add(new AccountAttributeValue(cursor));
				}
			} finally {
				cursor.close();
			}
		} else {
		    Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
		}
		
		return accPairs;
	}
	
	/** 
	 * Returns an AttributeValue for a given hostedAcctKey and name.
	 * @param ctx used for content resolver
	 * @param hostedAcctKey used for where clause
	 * @param name of the attribute to return
	 * @return AttributeValue or null when not found
	 */
	public static AccountAttributeValue findByAccountKeyAndName(Context ctx, long hostedAcctKey, String name) {
		AccountAttributeValue value = null;
		
		// Only the "ContentSyncRelationship" pim type is searched. Only value and account_key are
		// projected, so rowId stays -1 and name and pimType come back null. A result found here
		// therefore cannot be passed to update().
		Cursor cursor = ctx.getContentResolver().query(AttributeContract.attributeUri,
				new String[] {"value", "account_key"},
				"account_key=? AND name=? AND pim_type=?",
				new String[] {String.valueOf(hostedAcctKey), name, "ContentSyncRelationship"},
				null);
		if (cursor != null) {
			try {
				// Only the first matching row is used.
				if (cursor.moveToNext()) {
					value = new AccountAttributeValue(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return value;
	}
	
	/** 
	 * Returns the attribute values with a given name across all accounts.
	 * @param ctx used for content resolver
	 * @param name of the attributes to return
	 * @return List of AttributeValue, empty when none are found
	 */
	public static ArrayList<AccountAttributeValue> findAllByName(Context ctx, String name) {
	    ArrayList<AccountAttributeValue> attrs = new ArrayList<AccountAttributeValue>();
		
		Cursor cursor = ctx.getContentResolver().query(AttributeContract.attributeUri,
				new String[] {"value", "account_key"},
				"name=? AND pim_type=?",
				new String[] {name, "ContentSyncRelationship"},
				null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					attrs.add(new AccountAttributeValue(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return attrs;
	}
	
	/**
	 * Decodes valueBytes by valueType: STRING gives a String, INTEGER gives an Integer, and any
	 * other type returns the raw bytes.
	 */
	public Object getValue() {
	    Object value = null;
	    
	    switch (valueType) {
	    case Cursor.FIELD_TYPE_STRING:
	        value = new String(valueBytes);
	        break;
	    case Cursor.FIELD_TYPE_INTEGER:
	        // Parses the decimal text form, e.g. bytes "42" give 42. Non-numeric bytes throw
	        // NumberFormatException.
	        value = new Integer(Integer.parseInt(new String(valueBytes)));
	        break;
        default:
            value = valueBytes;
            break;
	    }
	    
	    return value;
	}
	
	/**
     * This method executes an insert on the ContentProvider of this object
     * @param ctx a reference to the context required for accessing the ContentResolver framework
     * @throws UnsupportedOperationException 
     */
    public Uri insert(Context ctx) {
        // Only rows not yet stored may be inserted. A positive rowId means the row already exists.
        if (rowId > 0) {
            throw new UnsupportedOperationException();
        }
        Uri uri = ctx.getContentResolver().insert(AttributeContract.attributeUri, toContentValues(true));
        // Takes the trailing id of the returned uri, e.g. ".../17" gives 17, so later update()
        // calls can address the row.
        rowId = ContentUris.parseId(uri);
        return uri;
    }
	
	/** 
	 * Sets the attribute value to the specified value.
	 * @param value - The value as an object.  They will be cast as the valid data types. Anything else is saved as binary.
	 */
	public void setValue(Object value) {
	    // valueType is left unchanged, so how these bytes are written back still depends on the
	    // type last read from a cursor.
	    if (value instanceof Boolean) {
	    	Boolean bval = (Boolean) value;
	    	valueBytes = new byte[1];
	        // true is stored as the single byte '1' and false as '0', the same encoding readValues
	        // uses.
	        valueBytes[0] = (bval.booleanValue() ? (byte)'1' : (byte)'0');
	    } else if (value instanceof String) {
	        valueBytes = ((String)value).getBytes();
	    } else if (value instanceof Integer) {
	        valueBytes = ((Integer)value).toString().getBytes();
	    } else {
	        // Any other type must be a byte[] or null, otherwise the cast throws
	        // ClassCastException.
	        valueBytes = (byte[]) value;
	    }       
	}
	
	/**
	 * Update the properties that match in the given values
	 * @param values - The values.
	 */
	public void readValues(ContentValues values) {
		// Absent keys leave rowId, accountKey and valueBytes untouched. name and pimType below are
		// always overwritten and become null when their key is missing.
		if (values.containsKey("_id")) {
			rowId = values.getAsLong("_id");
		}
		if (values.containsKey("account_key")) {
			accountKey = values.getAsLong("account_key");		
		}
		if (values.containsKey("value")) {
			if (values.get("value") instanceof String || values.get("value") instanceof Integer) {
				valueBytes = values.getAsString("value").getBytes();
			} else if (values.get("value") instanceof Boolean) {
				Boolean bval = values.getAsBoolean("value");
				valueBytes = new byte[1];
				valueBytes[0] = (bval.booleanValue() ? (byte)'1' : (byte)'0');
			} else {
				valueBytes = values.getAsByteArray("value");
			}       
		}
		
		name = values.getAsString("name");
		pimType = values.getAsString("pim_type");
	}
	
	/**
	 * Reads the value of this object from the supplied <code>Cursor</code>.
	 * @param cursor The cursor that contains data to read.
	 */
	public void readCursor(Cursor cursor){
		// Copies only the columns present in the cursor, so a narrow projection leaves the other
		// fields at their defaults.
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_key");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "pim_type");
		int idx = cursor.getColumnIndex("value");
		if (idx != -1) {
			valueType = cursor.getType(idx);
			if (valueType == Cursor.FIELD_TYPE_INTEGER) {
				// Integers are stored as Integer here. readValues then turns them into their
				// decimal text bytes, e.g. 42 becomes "42".
				values.put("value", cursor.getInt(idx));
			} else if (valueType == Cursor.FIELD_TYPE_STRING) {
				// Strings are turned into bytes here, so readValues takes its byte[] branch rather
				// than the String one.
				values.put("value", cursor.getString(idx).getBytes());	
			} else {
				values.put("value", cursor.getBlob(idx));
			}
		}
		
		readValues(values);
	}

	/**
	 * Writes the properties of this object to a <code>ContentValues</code> 
	 * object so that they can be updated in the content provider. 
	 * @return ContentValues The values ready to be inserted into the content provider
	 */
	public ContentValues toContentValues(boolean insert) {
		ContentValues contentValues = new ContentValues();
		if (!insert) {
			contentValues.put("_id", rowId);
		}
		contentValues.put("account_key", accountKey);
		contentValues.put("name", name);
		contentValues.put("pim_type", pimType);	
		// The value goes back in the column's original type. For example, INTEGER bytes "42" are
		// written as the Integer 42, and STRING bytes as text.
		if (valueType == Cursor.FIELD_TYPE_INTEGER) {
			contentValues.put("value", new Integer(Integer.parseInt(new String(valueBytes))));
		} else if (valueType == Cursor.FIELD_TYPE_STRING) {
			contentValues.put("value", new String(valueBytes));
		} else {
			contentValues.put("value", valueBytes);
		}

		return contentValues;
	}

	/**
	 * This method executes an update on the ContentProvider of this object
	 * @param ctx a reference to the context required for accessing the ContentResolver framework
	 * @throws UnsupportedOperationException 
	 */
	public int update(Context ctx){
		// Updating requires a stored row, i.e. a positive rowId from a cursor, a parcel or
		// insert().
		if(rowId <= 0){
			throw new UnsupportedOperationException();
		}
		Logger2.debug(BuildFlags.TAG, "update: %d", rowId);
		Uri updateUri = ContentUris.withAppendedId(AttributeContract.attributeUri, rowId);
		return ctx.getContentResolver().update(updateUri, toContentValues(true), null, null);
	}
	
    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Includes _id. The Parcel constructor reads this back with ContentValues.CREATOR, so both
    	// sides must stay in step.
    	toContentValues(false).writeToParcel(out, flags);
    }
	
	/**
	 * The class creator.
	 */
    public static final Parcelable.Creator<AccountAttributeValue> CREATOR = new Parcelable.Creator<AccountAttributeValue>() {
		public AccountAttributeValue createFromParcel(Parcel in) {
		    return new AccountAttributeValue(in);
		}
	
		public AccountAttributeValue[] newArray(int size) {
		    return new AccountAttributeValue[size];
		}
    };
}
