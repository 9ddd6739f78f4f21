/*
 * Holds one delegate of an account with per-area access levels and two options, and moves it
 * between the delegates provider, Cursors and ContentValues. Levels are stored as enum ordinals
 * and read back through parseLevel; booleans are stored as 1 or 0. An id of -1 means not yet
 * stored: save then inserts and takes the new id from the returned Uri, and otherwise it applies
 * an update to that row.
 */
package app.message;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.common.Logger2;

import java.util.ArrayList;

import app.galsarel.provider.DelegateContract;

public class Delegate {
	
	// Fields
	public long id;
	public String name;
	public String address;
	public long accountKey;

	/**
	 * Each area starts at NONE for a delegate built with the no-argument constructor.
	 */
	public AccessLevel calendarLevel = AccessLevel.NONE;
	public AccessLevel contactsLevel = AccessLevel.NONE;
	public AccessLevel inboxLevel = AccessLevel.NONE;
	public AccessLevel notesLevel = AccessLevel.NONE;
	public AccessLevel tasksLevel = AccessLevel.NONE;

	public boolean viewPrivateItems;
	public boolean receiveMeetingRequests;
	public boolean flag;
	
	public Delegate() {
		id = -1;
	}

	// Defines the delegate access permissions.
	public enum AccessLevel {
		/**
		 * toContentValues stores ordinal(), so reordering or inserting constants changes the
		 * meaning of rows already stored.
		 */
		EDITOR,  			    // 0
		REVIEWER,  			    // 1
		AUTHOR,  			    // 2
		CUSTOM,  			    // 3
		NONE, 	    			// 4 No access.
		NOT_DEFINED;			// 5
	};

	/**
	 * Inverse of ordinal() for 0 to 4; anything else, e.g. 5 or -1, becomes NOT_DEFINED, so a
	 * stored NOT_DEFINED reads back unchanged.
	 */
	public static AccessLevel parseLevel(int level) {
		switch (level) {
			case 0:
				return AccessLevel.EDITOR;
			case 1:
				return AccessLevel.REVIEWER;
			case 2:
				return AccessLevel.AUTHOR;
			case 3:
				return AccessLevel.CUSTOM;
			case 4:
				return AccessLevel.NONE;
		}
		return AccessLevel.NOT_DEFINED;
	}
	
	// Loads a delegates by it's local id
	public static Delegate load(Context context, long delegateId) {
		// Stays null when the cursor is null or has no matching row; the try-with-resources closes
		// the cursor either way.
		Delegate delegate = null;

		// Load the delegate from the account provider
		try (Cursor delegateCursor = context.getContentResolver().query(
				DelegateContract.delegatesUri,
				DelegateContract.projection,
				"_id=?",
				new String[]{Long.toString(delegateId)},
				null)) {
			if (delegateCursor != null && delegateCursor.moveToFirst()) {
				delegate = new Delegate(delegateCursor);
			}
		}
		
		return delegate;
	}
	
	/**
	 * Insert failures propagate to the caller, while update failures are logged and swallowed;
	 * after an insert the id field holds the new row id, so a later save updates.
	 */
	public void save(Context context) {
		// Save delegate details to the provider
		if (id == -1) {
			// Insert the delegate
			id = ContentUris.parseId(context.getContentResolver().insert(
					DelegateContract.delegatesUri, 
					this.toContentValues()));
		} else {
			// Update the delegate
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			// A one-operation batch updating the row at delegatesUri/id with all current values.
			operations.add(
					ContentProviderOperation.newUpdate(ContentUris.withAppendedId(DelegateContract.delegatesUri, id))
						.withValues(this.toContentValues())
						.build());
			// Exceptions from applyBatch are only logged, so the caller cannot tell whether the
			// update happened.
			try {
				context.getContentResolver().applyBatch("com.garrobex.account.provider", operations);
			} catch (Exception ex) {
				Logger2.logException(Logger2.DEFAULT_TAG, ex,
						"Unable to save Delegate user"
				);
			}
		}
	}     
	
	// Builds the provider values for this delegate
	public ContentValues toContentValues() {
		final ContentValues cv = new ContentValues();
		
		// _id is written only once the delegate has been stored; booleans become 1 or 0 and levels
		// their ordinals, e.g. REVIEWER is stored as 1.
		if (id != -1) cv.put("_id", id);
		cv.put("name", name);
		cv.put("address", address);
		
		cv.put("calendar_level", calendarLevel.ordinal());
		cv.put("contacts_level", contactsLevel.ordinal());
		cv.put("inbox_level", inboxLevel.ordinal());
		cv.put("notes_level", notesLevel.ordinal());
		cv.put("tasks_level", tasksLevel.ordinal());
		
		cv.put("view_private_items", viewPrivateItems?1:0);
		cv.put("receive_meeting_requests", receiveMeetingRequests?1:0);
		cv.put("account_key", accountKey);

		return cv;
	}
	
	// Constructors
	public Delegate(Cursor cursor) {
		// Reads columns by name, so the cursor's projection must contain each of them.
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		this.address = cursor.getString(cursor.getColumnIndex("address"));
		this.accountKey = cursor.getLong(cursor.getColumnIndex("account_key"));
		this.calendarLevel = parseLevel(cursor.getInt(cursor.getColumnIndex("calendar_level")));
		this.contactsLevel = parseLevel(cursor.getInt(cursor.getColumnIndex("contacts_level")));
		this.inboxLevel = parseLevel(cursor.getInt(cursor.getColumnIndex("inbox_level")));
		this.notesLevel = parseLevel(cursor.getInt(cursor.getColumnIndex("notes_level")));
		this.tasksLevel = parseLevel(cursor.getInt(cursor.getColumnIndex("tasks_level")));
		// Any positive stored value counts as true, matching the 1 written by toContentValues.
		this.viewPrivateItems = (cursor.getInt(cursor.getColumnIndex("view_private_items")) > 0);
		this.receiveMeetingRequests = (cursor.getInt(cursor.getColumnIndex("receive_meeting_requests")) > 0);

	}
	public Delegate(ContentValues values) {
		// A missing _id leaves -1, so a later save inserts a new row.
		this.id = values.containsKey("_id") ? values.getAsLong("_id") : -1;
		this.name = values.getAsString("name");
		this.address = values.getAsString("address");
		this.accountKey = values.getAsLong("account_key");
		this.calendarLevel = parseLevel(values.getAsInteger("calendar_level"));
		this.contactsLevel = parseLevel(values.getAsInteger("contacts_level"));
		this.inboxLevel = parseLevel(values.getAsInteger("inbox_level"));
		this.notesLevel = parseLevel(values.getAsInteger("notes_level"));
		this.tasksLevel = parseLevel(values.getAsInteger("tasks_level"));
		this.viewPrivateItems = (values.getAsInteger("view_private_items") > 0);
		this.receiveMeetingRequests = (values.getAsInteger("receive_meeting_requests") > 0);
	}
}
