/*
 * Drives the download table. It narrows selections for a next-downloads queue from uri query
 * parameters and sends change notifications on the message uri with the attachment id. For one
 * match code it reports deletes as cache deletes, which remove the attachment file.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

import app.galsarel.provider.MessageContract;
import messaging.store.AttachmentFiles;

public class DownloadTableProcessor extends MessageProcessor {	
	public DownloadTableProcessor(MessageProvider2 provider, final ProviderEntry tableInfo,
			Uri uri, int match, String selection, String[] selectionArgs) {
		super(provider, tableInfo, uri, match, selection, selectionArgs);
	}
	
	@Override
	public String[] getDefaultProjection() {
		return MessageContract.DownloadTable.defaultProjection;
	}
	
	@Override
	public String getSelection() {
		String selection = super.getSelection();
		
		final String nextDownloads = uri.getQueryParameter("next_downloads");
		final String excludeFailed = uri.getQueryParameter("exclude_failed");

		final String mustBeMobileOk = uri.getQueryParameter("must_be_mobile_ok");
		
		// The filters apply only when next_downloads is "true" in any letter case; exclude_failed
		// and must_be_mobile_ok are ignored otherwise. With no base selection and
		// exclude_failed=true, the result is "uri isnull AND flags &~ 6176 = 0 AND state != 1".
		if (nextDownloads != null && Boolean.valueOf(nextDownloads)) {
			// Only downloads without a uri and with none of the flags in 6176 set
			if(selection != null) {
				selection += " AND uri isnull AND flags &~ 6176 = 0";
			}
			else {
				selection = "uri isnull AND flags &~ 6176 = 0";
			}
			
			if (null != excludeFailed && Boolean.valueOf(excludeFailed)) {
				selection = selection + " AND state != 1";
			}
			
			if (null != mustBeMobileOk && Boolean.valueOf(mustBeMobileOk)) {
				// (flags & 2080) = 2080 keeps only rows with every bit of 2080 set.
				selection = selection + " AND flags & 2080 = 2080";
			}
		}
		return selection;
	}
	
	@Override
	public int deleteCache() {
		// Deletes the attachment named by the uri's last path segment and reports the result as a
		// count of one or zero.
		return AttachmentFiles.deleteAttachment(provider.getContext(), uri.getLastPathSegment()) ? 1 : 0;
	}
	
	@Override
	public void onInserted(SQLiteDatabase db, Uri uri, ContentValues values, ContentValues cacheValues) {
		final Uri messageUri = getNotificationUri();
		if (messageUri != null) {
			final String attachmentId = uri.getLastPathSegment();
			provider.notifyChange(messageUri, "insert", attachmentId, false);
		}
		
	}
	
	@Override
	public void prepareValues(SQLiteDatabase db, ContentValues values) {
		final Uri messageUri = getNotificationUri();
		if (messageUri != null) {
			String attachmentId = uri != null ? uri.getLastPathSegment() : "";
			provider.notifyChange(messageUri, "update", attachmentId, false);
		}
	}
	
	@Override
	public DeleteType getDeleteType(SQLiteDatabase db) {
		if (match == 49154) {
			return DeleteType.CACHE;
		}
		return super.getDeleteType(db);
	}
	
}
