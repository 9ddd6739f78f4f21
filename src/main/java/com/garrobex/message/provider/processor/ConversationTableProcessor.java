/*
 * Handles the conversation table. It maps columns with the conversation column map, validates the
 * account before insert, turns entity-uri lookups on this authority into id lookups, and marks
 * deletes as soft after clearing the provider's conversation id cache. Updates whose uri carries
 * updateConversation=true run a direct prepare, write and post-update sequence instead of the base
 * update.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.common.Logger2;

import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

import app.galsarel.provider.MessageContract;
import messaging.store.UriParams;

public class ConversationTableProcessor extends MessageProcessor {
	
	public ConversationTableProcessor(MessageProvider2 provider, final ProviderEntry tableInfo, Uri uri, int match,
			String selection, String[] selectionArgs) {
		super(provider, tableInfo, uri, match, selection, selectionArgs);
		columnMap = MessageProvider2.getConversationColumnMap();
	}

	/**
	 * Runs prepareUpdate, the row write and onUpdated in that order, passing the prepared cache
	 * values through, and returns the number of updated rows.
	 */
	private int updateConversationRow(SQLiteDatabase db, ContentValues values) {
		
		ContentValues cachedValues = prepareUpdate(db, values);
		String table = getTableName();
		Logger2.verbose("MessageProvider", values, "ConversationTableProcessor: Updating %s", table);

		int count = DbQueryUtils.updateValues(db, table, values, getSelection(), getSelectionArgs());
		Logger2.info("MessageProvider", "pimUpdate: updated %d rows in table %s", count, table);

		onUpdated(db, values, cachedValues);
		return count;
	}
	
	@Override
	public int update(SQLiteDatabase db, ContentValues values) {
		if (UriParams.getBooleanQueryParameter(uri, "updateConversation", false)) {
			return updateConversationRow(db, values);
		} else {
			return super.update(db, values);
		}
	}

	@Override
	public String[] getDefaultProjection() {
		return MessageContract.ConversationTable.defaultProjection;
	}

	@Override
	public DeleteType getDeleteType(SQLiteDatabase db) {
		provider.resetConversationIdCache();
		return DeleteType.SOFT;
	}

	@Override
	public ContentValues prepareInsert(SQLiteDatabase db, ContentValues values) {
		AccountCache.validateAccountId(provider.getContext(), db, values.getAsLong("account_id"));
		return super.prepareInsert(db, values);
	}
	
	@Override
	public void setProjection(SQLiteDatabase db, String[] projection) {
		super.setProjection(db, projection);
		// Convert entity uri conversations back to ids
		if (selection != null && selection.replace(" ", "").equalsIgnoreCase("entity_uri=?")) {
			// Check to see if the entity uri matches the uri
			Uri entityUri = Uri.parse(selectionArgs[0]);
			if(MessageContract.AUTHORITY.equals(entityUri.getAuthority())) {
				selection = "_id=?";
				selectionArgs = new String[] { String.valueOf(ContentUris.parseId(entityUri)) };
			}
		}
	}

}
