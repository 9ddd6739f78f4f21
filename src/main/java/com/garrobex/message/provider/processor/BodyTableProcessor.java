/*
 * Keeps message bodies in files, with the row pointing at them. Before insert or update, an inline
 * data blob is written to a body file and replaced by its uri. On insert, a plain-text body file
 * may also be sanitized and linkified in place. After insert or update, a preview is built from
 * the body and written to the owning Message row and the provider's cache, with an optimized flag
 * when that rewrite happened. Queries add the columns needed to find the file and wrap the cursor
 * so the data column is read back from it.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.common.ContactLookup;
import app.common.Logger2;

import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageFileUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;
import com.garrobex.message.service.MessageBodyValue;

import app.galsarel.provider.MessageContract;
import sanitizer.HtmlSanitizer;
import version.HubVersion;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class BodyTableProcessor extends OpenableTableProcessor {

	public BodyTableProcessor(MessageProvider2 provider, final ProviderEntry tableInfo, Uri uri, int match, String selection,
			String[] selectionArgs) {
		super(provider, tableInfo, uri, match, selection, selectionArgs);
	}
	
	/**
	 * Projection used to read the state of a message
	 */
	private static final String[] stateProjection = {
	            "state"
	    };
	
	/**
	 * Minimum hub version for body optimization. optimizeBody parses it once on first use, and all
	 * instances then share it.
	 */
	private static HubVersion hubVersion;
	

	/**
	 * Reads the body from the file named by message_body_uri, up to the 524288 read limit, or from
	 * the inline data when no uri is given. It derives a preview from HTML or plain text; any
	 * other type leaves the preview empty. message_id and body_preview are always put, so the
	 * Message update that follows always has something to write.
	 */
	private ContentValues buildBodyPreviewValues(ContentValues values) {
		ContentValues previewValues = new ContentValues();
		String preview = "";
		String body = null;
		MessageBodyValue value = new MessageBodyValue();
		value.applyValues(values);
		if (value.messageBodyUri != null) {
			body = MessageFileUtils.readStreamAsString(provider.getContext(), Uri.parse(value.messageBodyUri),
					524288L);
		} else {
			body = value.getDataAsString();
		}

		if (value.isHtmlType()) {
			preview = ContactLookup.previewFromHtml(body);
		} else if (value.isPlainType()) {
			preview = ContactLookup.previewFromText(body);
		}

		previewValues.put("message_id", value.messageId);
		previewValues.put("body_preview", preview);

		return previewValues;
	}
	
	/**
	 * Returns the incoming state with bit 2 set, or 2 when no state is given; for example, state 5
	 * becomes 7 and state 6 stays 6.
	 */
	private static Integer optimizedState(ContentValues values) {

		Integer state = values.getAsInteger("state");
		
		if(state == null) {
			state = 2;
		} else {
			state |= 2;
		}
		return state;
	}
	
	/**
	 * Runs after insert. Bit 2 in the body state means optimizeBody rewrote the file, so the
	 * owning Message row's current state is read and the html optimized flag is ORed in, keeping
	 * its other bits. Nothing is put when the id is missing or no Message row matches.
	 */
	private void setOptimizedFlag(SQLiteDatabase db, ContentValues values, ContentValues previewValues) {
		Integer state = values.getAsInteger("state");
		if (state != null && (state & 2) != 0) {
			String msgId = values.getAsString("message_id");
			if (TextUtils.isEmpty(msgId)) {
				Logger2.warn("MessageProvider", "Message id not avalable, cannot update state");
			} else {
				Long messageState = queryMessageState(db, msgId);
				if (messageState != null) {
					Logger2.debugFormat("MessageProvider", "Add html optimized flag to message:%s", msgId);
					messageState |= 0x20000000000000L;
					previewValues.put("state", messageState);
				}
			}
		}
	}
	
	/**
	 * Returns the state of the Message row whose _id equals msgId, or null when no row matches;
	 * try-with-resources closes the cursor.
	 */
	private Long queryMessageState(SQLiteDatabase db, String msgId) {
		String selection = "_id=?";
		String[] selectionArgs = new String[] {
		       msgId
		};
		Long messageState = null;
		
		try (Cursor cursor = db.query("Message", stateProjection, selection, selectionArgs,
		        null, null, "")) {
			if (null != cursor && cursor.moveToFirst()) {
				final int stateIndex = cursor.getColumnIndex("state");
				messageState = cursor.getLong(stateIndex);
			}
		}
		return messageState;
	}

	/**
	 * Sanitizes the body for this message, then linkifies it and writes the result to the already
	 * truncated file. The state gains bit 2 only on the linkified path, so after a failed linkify
	 * the body is not marked optimized and stays eligible on a later insert.
	 */
	private void writeOptimizedBody(ContentValues values, String body, BufferedOutputStream bufferedOutputStream, long messageId)
			throws IOException {
		
		int bodySize = body.length();
		String sanitizedBody = HtmlSanitizer.sanitize(body, messageId);
		Logger2.debugFormat("MessageProvider", "Optimize - Body size, unsanitized:%d sanitized:%d",
			bodySize, sanitizedBody.length());

		bodySize = sanitizedBody.length();
		String linkifyBody = ContactLookup.linkify(sanitizedBody, HtmlSanitizer.linkifyFilter);

		if (linkifyBody == null) {
			Logger2.warn("MessageProvider", "Optimize - Linkify body has failed");
			// The stream was opened in write mode and has emptied the file; put the original body back.
			bufferedOutputStream.write(body.getBytes());
		} else {
			Logger2.debugFormat("MessageProvider", "Optimize - Body size, unlinkified:%d linkified:%d",
				bodySize, linkifyBody.length());
			bufferedOutputStream.write(linkifyBody.getBytes());
			bufferedOutputStream.flush();
			values.put("state", optimizedState(values));						
		}
	}
	
	/**
	 * Rewrites a plain-text body file in place, before insert, with its sanitized and linkified
	 * form. It returns early when bit 2 is already set, when the hub package is missing, its
	 * version can't be parsed or is older than hubVersion, or when the body is empty or reaches
	 * the read limit. Any error while reading or writing is logged and not rethrown.
	 */
	private void optimizeBody(ContentValues values) {
		// Check if we've already optimized this
		Integer state = values.getAsInteger("state");
		if(state != null && (state & 2) != 0) {
			Logger2.debug("MessageProvider", "Optimize - body already optimized");
			return;
		}
		
		Context context = provider.getContext();
		// Check if the hub version is ok
		PackageManager pm = context.getPackageManager();
		
		try {
			// The development suffix is stripped before parsing, so a dev build compares like its
			// release version.
			HubVersion version = HubVersion.parse(pm.getPackageInfo("com.garrobex.hub", 0).versionName.replaceAll("\\.DEV", ""));
			
			if (hubVersion == null) {
				hubVersion = HubVersion.parse("");
			}
			
			if (!version.isAtLeast(hubVersion)) {
		
				Logger2.debug("MessageProvider",
				        "Optimize - hub version does not use the new sanitize lib, skipping optimization");
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.error("MessageProvider", e, "Optimize - skipping optimization");
			return;
		} catch (IllegalArgumentException e) {
			Logger2.error("MessageProvider", e, "Optimize - skipping optimization");
			return;
		}
		
		// We are only interested in plain body type
		MessageBodyValue bodyValue = new MessageBodyValue();
		bodyValue.applyValues(values);
		if (bodyValue.isPlainType() && !TextUtils.isEmpty(bodyValue.messageBodyUri)) {
			try {
				Logger2.debug("MessageProvider", "Optimize - body:%s", bodyValue.messageBodyUri);
				
				final Uri bodyUri = Uri.parse(bodyValue.messageBodyUri);
				
				String body = MessageFileUtils.readStreamAsString(context,
				        bodyUri, 524288L);
	
				Long messageId = values.getAsLong("message_id");
				// A body that fills the read limit may be cut short; rewriting it would lose the rest.
				if(TextUtils.isEmpty(body) || body.length() >= 524288L) {
					return;
				}
				
				// Mode w truncates the file, which is why writeOptimizedBody writes something back
				// on both of its paths.
				try (OutputStream outputStream = context.getContentResolver().openOutputStream(bodyUri, "w")) {
					if (null != outputStream) {
						try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
							writeOptimizedBody(values, body, bufferedOutputStream, messageId);
						}
					}
				}
				
			} catch (Exception e) {
				Logger2.error("MessageProvider", e, "Optimize html body error.");
			}
		} else {
			Logger2.debug("MessageProvider",
			        "Optimize - body not eligible for sanitize/linkify, html:%b uri:%s", bodyValue.isPlainType(),
			        bodyValue.messageBodyUri);
		}
	}
	
	/**
	 * Moves an inline data blob into a body file so the row stores only its uri. It runs only when
	 * both data and account_id are present. The uri given in the values is reused; otherwise one
	 * is built from bodyUriFormat with the account id and the current time. data is swapped for
	 * message_body_uri only after the write succeeds, so an IO failure leaves the blob in the
	 * values.
	 */
	private void stageLegacyBody(ContentValues values) {
		byte[] data = values.getAsByteArray("data");
		if (data != null && values.containsKey("account_id")) {
			Logger2.info("MessageProvider", "Streaming legacy body");
			// Create a file and move the data there
			Long accountId = values.getAsLong("account_id");
			String contentPath = values.getAsString("message_body_uri");
			if (TextUtils.isEmpty(contentPath)) {
				contentPath = String.format(MessageContract.BodyTable.bodyUriFormat, accountId, System.currentTimeMillis());
			}
			
			final Uri bodyUri = Uri.parse(contentPath);
			try (OutputStream outputStream = provider.getContext().getContentResolver().openOutputStream(bodyUri, "w");
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
				bufferedOutputStream.write(data);
				bufferedOutputStream.flush();
				values.put("message_body_uri", bodyUri.toString());
				values.remove("data");
			} catch (FileNotFoundException e) {
				Logger2.error("MessageProvider", e, "Could not stage body data");
			}
			catch(IOException e1) {
				Logger2.error("MessageProvider", e1, "Could not stage body data");
			}
		}
	}
	
	/**
	 * Copies body_preview and any state from previewValues onto the Message row selected by
	 * message id. It then merges the same values into the provider's cached Message, when one is
	 * cached, so the cache matches the database. A SQLException is logged and not rethrown.
	 */
	private void updateMessageFromBody(SQLiteDatabase db, ContentValues previewValues) {
		// Update the message to alert that a body has changed.
		final ContentValues cv = new ContentValues();
		if (previewValues.containsKey("body_preview"))
			cv.put("body_preview", previewValues.getAsString("body_preview"));
		if (previewValues.containsKey("state"))
			cv.put("state", previewValues.getAsLong("state"));

		final String messageId = previewValues.containsKey("message_id") ? previewValues.getAsString("message_id") : "";
		final String selection = DbQueryUtils.buildSelectionClause(messageId, null);
		if (cv.size() > 0) {
			try {
				db.update("Message", cv, selection, null);
				Logger2.verbose("MessageProvider", cv, "postProcessMessageBodyInsert: updating message %s", messageId);
				ContentValues cachedMessage = provider.getCachedValues("Message", Long.valueOf(messageId));
				if (cachedMessage != null) {
					cachedMessage.putAll(cv);
				}
			} catch (SQLException e) {
				Logger2.error("MessageProvider", e, "postProcessBodyInsert: SQLException - ");
			}
		}
	}
	
	@Override
	public String[] getDefaultProjection() {
		return MessageContract.BodyTable.defaultProjection;
	}

	/**
	 * Base handling runs first. The staged body file is then passed to moveStagedFile with the new
	 * row's uri, and finally the preview and optimized flag are pushed to the owning Message.
	 */
	@Override
	public void onInserted(SQLiteDatabase db, Uri uri, ContentValues values, ContentValues cacheValues) {
		Logger2.debug("MessageProvider", "postProcessBodyInsert: %s", uri);
		super.onInserted(db, uri, values, cacheValues);
		MessageFileUtils.moveStagedFile(provider.getContext(),
				values.getAsLong("account_id"),
				values.getAsString("message_body_uri"), uri); 

		final ContentValues previewValues = buildBodyPreviewValues(values);
		setOptimizedFlag(db, values, previewValues);
		updateMessageFromBody(db, previewValues);
	}

	/**
	 * The staged file is moved only when the update carries both account_id and message_body_uri.
	 * The Message preview is refreshed from these values, and base handling runs last.
	 */
	@Override
	public void onUpdated(SQLiteDatabase db, ContentValues values, ContentValues cacheValues) {
		Long accountId = values.getAsLong("account_id");
		final String contentPath = values.getAsString("message_body_uri");
		if(accountId != null && !TextUtils.isEmpty(contentPath)) {
			MessageFileUtils.moveStagedFile(provider.getContext(),
			    values.getAsLong("account_id"),
					values.getAsString("message_body_uri"), uri);
		}
		
		final ContentValues previewValues = buildBodyPreviewValues(values);
		
		updateMessageFromBody(db, previewValues);
		
		super.onUpdated(db, values, cacheValues);
	}
	

	@Override
	public ContentValues prepareInsert(SQLiteDatabase db, ContentValues values) {
	    // Staging comes first so that a legacy blob already has a body file uri when optimizeBody
	    // looks for one.
	    stageLegacyBody(values);
	    optimizeBody(values);
	    return null;
	}
	
	/**
	 * After the base projection handling, this makes sure a request for data also fetches
	 * message_body_uri and account_id (messageIdColumn tracks account_id), which BodyCursorWrapper
	 * needs to load data from the file. For example, {data} becomes {data, message_body_uri,
	 * account_id}, while {data, account_id} gains only message_body_uri.
	 */
	@Override
	public void setProjection(SQLiteDatabase db, String[] projection) {
		super.setProjection(db, projection);
		boolean dataColumn = false;
		boolean bodyUriColumn = false;
		boolean messageIdColumn = false;
		for (int i = 0; i < this.projection.length; i++) {
			if ("data".equals(this.projection[i])) {
				dataColumn = true;
			} else if ("message_body_uri".equals(this.projection[i])) {
				bodyUriColumn = true;
			} else if ("account_id".equals(this.projection[i])) {
				messageIdColumn = true;
			}
		}

		if (dataColumn && (!bodyUriColumn || !messageIdColumn)) {
			int needed = 0;
			if (!bodyUriColumn) {
				needed++;
			}
			if (!messageIdColumn) {
				needed++;
			}

			final String[] newProjection = new String[this.projection.length + needed];
			System.arraycopy(this.projection, 0, newProjection, 0, this.projection.length);
			int i = this.projection.length;
			if (!bodyUriColumn) {
				newProjection[i++] = "message_body_uri";
			}
			if (!messageIdColumn) {
				newProjection[i] = "account_id";
			}
			this.projection = newProjection;
		}
	}

	@Override
	public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
		super.prepareUpdate(db, values);
		stageLegacyBody(values);
		return null;
	}
	
	@Override
	public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		// The base query may already have wrapped the cursor for display name and size; this
		// wrapper goes around that one.
		final Cursor cursor = super.query(db, uri, projection, selection, selectionArgs, orderBy);
		if(null != cursor) {
			return new BodyCursorWrapper(cursor);
		} else {
			return null;
		}
	}
	
	/**
	 * Serves the data column from the body file instead of the table, since staged bodies keep
	 * only their uri in the row.
	 */
	public class BodyCursorWrapper extends CursorWrapper {
		
		public BodyCursorWrapper(Cursor cursor) {
			super(cursor);
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			// The blob is the file text, read up to the 524288 read limit and encoded with the
			// platform default charset. It is null when the row has no body uri or nothing could
			// be read.
			if (columnIndex == getColumnIndex("data")) {
				byte[] data = null;
				final String contentPath = getString(getColumnIndex("message_body_uri"));
				if(null != contentPath) {
					final Uri bodyUri = Uri.parse(contentPath);
					String lengthOfFile = MessageFileUtils.readStreamAsString(provider.getContext(), bodyUri, 524288L);
					if(null != lengthOfFile) {
						data = lengthOfFile.getBytes();
					}
				}
				
				return data;
			} else {
				return super.getBlob(columnIndex);
			}
		}
		
		@Override
		public int getType(int columnIndex) {
			int type = super.getType(columnIndex);
			// A staged body stores NULL in data, so reporting BLOB tells callers to fetch it
			// through getBlob.
			if (columnIndex == getColumnIndex("data") && type == Cursor.FIELD_TYPE_NULL) {
				return Cursor.FIELD_TYPE_BLOB;
			} else {
				return type;
			}
		}

		
	}	
}
