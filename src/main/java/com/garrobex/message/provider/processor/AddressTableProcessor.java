/*
 * Narrows address-table updates: when no selection or arguments are given, an address in the
 * values becomes the row filter, and the shared update preparation then runs on the remaining
 * values.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

public class AddressTableProcessor extends MessageProcessor {

	public AddressTableProcessor(MessageProvider2 provider, final ProviderEntry tableInfo, Uri uri, int match, String selection,
			String[] selectionArgs) {
		super(provider, tableInfo, uri, match, selection, selectionArgs);
	}

	@Override
	public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
		// Without a selection, select by the address given in the values and remove it from them
		if(selection == null && selectionArgs == null && values.containsKey("address")) {
			selection = "address=?";
			selectionArgs = new String[] { values.getAsString("address") };
			// Removed so the address only finds the row and is not written back over itself.
			values.remove("address");
		}
		return super.prepareUpdate(db, values);
	}
	
}
