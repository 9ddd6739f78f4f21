package com.garrobex.datagraph.provider;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;

import app.galsarel.provider.EntityColumns;

import com.garrobex.account.registry.RegistryContract;
import com.garrobex.pimbase.provider.PimContentProvider;

import app.common.Logger2;
import app.common.NotificationHelper;

import app.calllog.DatabaseTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import notifications.PimNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import content.batch.ContentSyncManager;

public class DataGraphProvider extends PimContentProvider {

	private static final String TAG = "DataGraphProvider";

	// Codes for the UriMatcher
	private static final int ENTITIES = 10;
	private static final int LINKS = 20;
	private static final int ENTITIES_W_SEP = 30;
	private static final int LINKED_ENTITIES = 40;
	private static final int SYNC_LOG = 500;
	private static final int SYNC_LOG_ID = 501;

	// Map URIs to one of the codes above
	private static final UriMatcher uriMatcher;

	// Table used for symmetric link inserts
	private static final SparseIntArray inverseLinkTypes = new SparseIntArray();

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.garrobex.datagraph.provider", "entity", ENTITIES);
		uriMatcher.addURI("com.garrobex.datagraph.provider", "link", LINKS);
		uriMatcher.addURI("com.garrobex.datagraph.provider", "entity_w_sep",
				ENTITIES_W_SEP);
		uriMatcher.addURI("com.garrobex.datagraph.provider", "linked_entity",
				LINKED_ENTITIES);
		uriMatcher.addURI("com.garrobex.datagraph.provider", "sync", SYNC_LOG);
		uriMatcher.addURI("com.garrobex.datagraph.provider", "sync/#", SYNC_LOG_ID);

		inverseLinkTypes.put(0, 1);
		inverseLinkTypes.put(1, 0);
		inverseLinkTypes.put(2, 3);
		inverseLinkTypes.put(3, 2);
	}

	private enum TimestampMode {
		INSERT, UPDATE
	}

	private static final Uri messageUri = Uri.parse("content://com.garrobex.datagraph."
			+ "provider/entitymessage");

	private static final Uri conversationUri = Uri.parse("content://com.garrobex.datagraph"
			+ ".provider/entityconversation");
	private static final Uri folderUri = Uri.parse("content://com.garrobex.datagraph"
			+ ".provider/entityfolder");

	private EntityDatabaseHelper databaseHelper;

	private AtomicBoolean consistencyCheckDone;

	private ConcurrentHashMap<String, ArrayList<Integer>> queryModesByMimeType;

	private DatabaseTransaction transactionHelper;

	public DataGraphProvider() {
		consistencyCheckDone = new AtomicBoolean(false);
		queryModesByMimeType = new ConcurrentHashMap<String, ArrayList<Integer>>();
		transactionHelper = new DatabaseTransaction(TAG);
	}

	@Override
	protected Bundle pimCall(String method, String arg, Bundle extras) {
		return null;
	}

	/**
	 * Queries linked entities, appending the parent duid and the parent uri of each entity.
	 *
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @param queryMode
	 * @return the query results
	 */
	private Cursor queryEntitiesWithParents(final String[] projection, final String selection,
			final String[] selectionArgs,
			final String sortOrder, final int queryMode) {

		StringBuilder stringbuilder = new StringBuilder("SELECT ");

		StringBuilder selectionSb = null;

		if (selection != null) {
			selectionSb = new StringBuilder(selection);
		}

		for (int i = 0; i < projection.length; i++) {
			stringbuilder.append(projection[i]);
			if (i < projection.length - 1) {
				stringbuilder.append(", ");
			}
		}

		EntityQueryBuilder.qualifyColumns(stringbuilder, DatagraphContract.EntityColumns
				.allColumns, "e.");

		EntityQueryBuilder.replaceOrRemove(stringbuilder, "parent_duid",
				"e2.duid AS parent_duid");

		EntityQueryBuilder.replaceOrRemove(stringbuilder, "parent_entity_uri",
				"e2.uri AS parent_entity_uri");

		stringbuilder.append(" FROM ");
		stringbuilder.append("entities_data e ");

		stringbuilder.append(" LEFT JOIN links_data l ON (");
		stringbuilder.append("e._id = l.from_entity_id AND l.link_type = 2)");

		stringbuilder.append(" LEFT JOIN entities_data e2 ON (");
		stringbuilder.append("e2._id = l.to_entity_id)");

		if (selectionSb != null) {
			EntityQueryBuilder.qualifyColumns(selectionSb, EntityColumns.entityProjection,
					"e.");
			stringbuilder.append("  WHERE ");

			stringbuilder.append(selectionSb);
		}

		if (sortOrder != null && !sortOrder.isEmpty()) {
			stringbuilder.append(" ORDER BY ");
			stringbuilder.append(sortOrder);
		}

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery(stringbuilder.toString(), selectionArgs);

		// Register the cursor for notifications and return it
		if (cursor != null) {
			// Register the cursor for notifications
			Uri notifyUri = uriForQueryMode(queryMode);
			cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
		}

		return cursor;
	}


	@Override
	protected boolean pimOnCreate() {
		return true;
	}


	/**
	 * Called after an insert, update, or delete operation. This method applies any updates
	 * to timestamp override or system state to Entity Records that need to be updated. It
	 * then collects information that can be used to identify which keys and/or Query
	 * Modes need to be notified as a result of the change.
	 *
	 * @param uri        the Uri that was specified for the insert, update or delete operation.
	 *                   If this uri has a contentType query parameter with the value
	 *                   supressNotifySplatInvocation, change notifications for updated
	 *                   entities are suppressed.
	 */
	private void processPendingOperations(Uri uri) {

		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		final HashSet<EntityDatabaseHelper.ChangeRecord> changeRecords = databaseHelper
				.queryChangeRecords(db);

		if (changeRecords != null && changeRecords.isEmpty()) {
			return;
		}
		databaseHelper.clearChangeLog(db);

		Iterator<EntityDatabaseHelper.ChangeRecord> it = changeRecords.iterator();
		final boolean suppressSplatInvocation = isNotifySuppressed(uri);

		while (it.hasNext()) {
			final EntityDatabaseHelper.ChangeRecord changeRecord = it.next();

			handleDeleteOperation(changeRecord);

			handleUpdateOperation(changeRecord, suppressSplatInvocation);

			notifyQueryModesForMimeType(Long.toString(changeRecord.getAccountId()),
					changeRecord.getMimeType(), -1);
		}

	}

	/**
	 * Notifies changes for an array of Query Modes.
	 *
	 * @param queryModes array of Query Modes to notify.
	 */
	private void notifyModeChanges(final ArrayList<Integer> queryModes, final long entityId) {
		Uri uri;
		for (int queryMode : queryModes) {

			uri = uriForQueryMode(queryMode);
			if (entityId > 0) {
				uri = uri.buildUpon().appendPath(String.valueOf(entityId)).build();
			}
			notifyChange(uri, null);
		}
	}

	/**
	 * Returns an array of Query Modes matching a specified where clause.  Each
	 * row matching the where clause will be notified using only the URI matching
	 * the query mode.
	 *
	 * @param whereClause Where clause to use when searching
	 * @param selectionArg arguments for selection
	 * @return array of Integers representing the Query Modes which were notified.
	 */
	private ArrayList<Integer> queryAndNotifyQueryModes(final String whereClause, String[]selectionArg,
			long entityId) {
		final ArrayList<Integer> queryModes = new ArrayList<Integer>();
		Integer queryMode;
		Cursor cursor = getContext().getContentResolver().query(
				RegistryContract.QueryModes.uri,
				RegistryContract.QueryModes.projection,
				whereClause,
				selectionArg, null);

		Uri queryModeUri;
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					try {
						queryMode = cursor.getInt(2);
						queryModes.add(queryMode);
						queryModeUri = uriForQueryMode(queryMode);
						if (entityId > 0) {
							queryModeUri = queryModeUri.buildUpon().appendPath
									(String.valueOf(entityId)).build();
						}
						notifyChange(queryModeUri, null);
					} catch (Exception e) {
						Logger2.error(TAG, "Unable to retrieve Query Mode");
					}
				}
			} finally {
				cursor.close();
			}
		} else {
			Logger2.info(TAG, "no uris to notify");
		}
		return queryModes;
	}

	/**
	 * Notifies listeners of Query Modes associated with a specific mime type.
	 * @param accountId
	 * @param mimeType
	 */
	private void notifyQueryModesForMimeType(final String accountId,
			final String mimeType, long entityId) {

		// This implementation assumes that the Query Modes will not be changed
		// while the provider is running.
		ArrayList<Integer> queryModes = queryModesByMimeType.get(accountId + ":" + mimeType);

		if (queryModes == null) {
			queryModes =
					queryAndNotifyQueryModes("(account_id=? AND mime_type=?) GROUP BY query_mode",
							new String[]{accountId, mimeType}, entityId);

			if (queryModes != null && queryModes.size() > 0) {
				queryModesByMimeType.put(accountId + ":" + mimeType, queryModes);
			}
		} else {
			notifyModeChanges(queryModes, entityId);
		}
	}

	/**
	 * Dispatches a change notification for an update operation. If the entity changed, its
	 * timestamp override and system state may be adjusted, and the notification is skipped when
	 * the caller asked for it to be suppressed. An unchanged entity is always dispatched as
	 * not changed.
	 *
	 * @param changeRecord the change record of the update operation.
	 * @param suppressSplatInvocation true indicates that notifications should be suppressed for
	 *                                changes to this entity
	 */
	private void handleUpdateOperation(final EntityDatabaseHelper.ChangeRecord changeRecord,
			final boolean suppressSplatInvocation) {

		if (changeRecord.getOperation() == EntityDatabaseHelper.Operation.UPDATE_OP.getValue()) {
			if (changeRecord.isEntityChanged()) {
				final long systemState = changeRecord.getSystemState();

				if (systemState == 1L || systemState == 5L) {
					ContentValues values = new ContentValues();
					values.put("timestamp_override", System.currentTimeMillis());
					values.put("system_state", (systemState & ~1L) | 8L);
					updateEntityByUri(values, Uri.parse(changeRecord.getUri()));
                }

                if (!suppressSplatInvocation) {
                    PimNotifications.dispatchMessageChange(getContext(), changeRecord.getMimeType(),
						changeRecord.getAccountId(), changeRecord.getUri(), changeRecord.getState(),
						true, PimNotifications.ChangeOp.UPDATE_OP);
                }

			} else {
				PimNotifications.dispatchMessageChange(getContext(), changeRecord.getMimeType(),
						changeRecord.getAccountId(), changeRecord.getUri(), changeRecord.getState(),
						false, PimNotifications.ChangeOp.UPDATE_OP);
			}
		}

	}

	/**
	 * For a delete operation, asks the System State Service to clean up when the system state
	 * of the deleted entity requires it, then dispatches the change.
	 *
	 * @param changeRecord the change record of the delete operation.
	 */
	private void handleDeleteOperation(final EntityDatabaseHelper.ChangeRecord changeRecord) {
		final long systemState = changeRecord.getSystemState();

		if (changeRecord.getOperation() == EntityDatabaseHelper.Operation.DELETE_OP.getValue()) {
			if (!changeRecord.getUri().isEmpty()) {
				// process the deleted entity
				if ((1L & systemState) != 0 || (systemState & 8) != 0) {
					sendSystemStateIntent(Uri.parse(changeRecord.getUri()));
				}

				// Notify listeners
				PimNotifications.dispatchMessageChange(getContext(), changeRecord.getMimeType(),
						changeRecord.getAccountId(), changeRecord.getUri(), changeRecord.getState(),
						false, PimNotifications.ChangeOp.DELETE_OP);
			}
		}


	}



	/**
	 * Inserts a link entry in the Link Table
	 *
	 * @param db database containing the table
	 * @param nParent the parent side of the link
	 * @param nChild the child side of the link
	 * @param type link type
	 * @return uri of the new link, or null if a parameter is invalid
	 */
	private Uri insertLink(final SQLiteDatabase db,
			ContentValues cv,
			final long nParent,
			final long nChild,
			final int type) {

		Uri uri = null;
		if (nParent >= 1L && nChild >= 1L && type >= 0 && type <= 3) {
			long transactionId = transactionHelper.beginTransaction(db, false);
			try {
				cv.clear();
				cv.put("from_entity_id", nParent);
				cv.put("to_entity_id", nChild);
				cv.put("link_type", type);
				long linkId = db.insert("links_data", null, cv);
				//put an reciprocal of link
				cv.put("from_entity_id", nChild);
				cv.put("to_entity_id", nParent);
				cv.put("link_type", inverseLinkTypes.get(type));
				db.insert("links_data", null, cv);
				uri = Uri.parse(DatagraphContract.linkUri + "/" + linkId);
				db.setTransactionSuccessful();
			} finally {
				transactionHelper.endTransaction(db, transactionId);
			}

		}
		else {
			Logger2.error(TAG, "insertLink: invalid parameter[from:%d,to:%d,type:%d]", nParent, nChild, type);


		}

		return uri;
	}

	/**
	 * Loops through a list of entities and inserts link records to the link table. Each link
	 * record is defined by a link from each entity to the linked entities.  Entities are
	 * iterated from one side, linked entities from the other, creating m * n links.
	 *
	 * @param entities List of ids of Entity records
	 * @param linksUris string defining the linked entities
	 * @param linkTypes string defining the types of links
	 * @param db the database containing all of the tables
	 * @param cv is cleared and reused by this method for each insert.
	 */
	private void insertLinksForEntities(final List<Long> entities,
			final String linksUris,
			final String linkTypes,
			final SQLiteDatabase db,
			ContentValues cv) {
		if (linksUris != null) {
			final String[] linkedUris = linksUris.split("\\^");
			final String[] linkedUriTypes = linkTypes.split(",");

			long entityId = 0;
			long txId;

			txId = transactionHelper.beginTransaction(db, false);

			try {
				for (Long entity : entities) {
					entityId = entity;

					for (int index = 0; index < linkedUris.length; index++) {
						insertLink(db,
								cv,
								entityId,
								getEntityIdByUri(linkedUris[index]),
								Integer.parseInt(linkedUriTypes.length == 1 ? linkedUriTypes[0]
										: linkedUriTypes[index]));
					}
				}
				db.setTransactionSuccessful();
			} finally {
				transactionHelper.endTransaction(db, txId);
			}
		}

	}


	/**
	 * Runs the base class maintenance, then the maintenance of the database helper.
	 */
	@Override
	protected boolean handleStartDbMaintenance(final SQLiteOpenHelper[] helpers) {

		boolean result = super.handleStartDbMaintenance(helpers);

		databaseHelper.correctNonRemovedHiddenItems(databaseHelper.getWritableDatabase());

		return result;
	}

	/**
	 * Creates an instance of ContentSyncManager for this provider.
	 */
	@Override
	protected void initializeContentSyncManager() {
		mContentSyncManager = new ContentSyncManager(getContext(), "com.garrobex.datagraph.provider",
				"HLContentSyncLog", "account_id",
				"anchor_id", databaseHelper, false);
	}

	@Override
	protected void initializeDatabaseHelpers() {
		databaseHelper = new EntityDatabaseHelper(getContext());
	}

	/**
	 * Insert an Entity into the Entity table.
	 *
	 * @param cv contains the elements to be inserted
	 * @return a new Uri for the entity.
	 */
	private Uri insertEntity(final Uri uri, final ContentValues cv) {
		final String linksUris = extractString("linked_entity_uris", cv);
		final String linkTypes = extractString("link_types", cv);
		applyTimestampOverride(cv, TimestampMode.INSERT);
		applyDefaultStates(cv);
		SystemExtrasUpdate systemExtrasUpdate = parseSystemExtras(cv);
		String entityUri = cv.getAsString("uri");
		long state = cv.getAsLong("state");

		if (systemExtrasUpdate != null) {
			String systemExtras = mergeSystemExtras(null, systemExtrasUpdate);
			cv.put("system_extras", systemExtras);
		}

		if (linksUris != null && !linksUris.isEmpty() && (linkTypes == null || linkTypes.isEmpty
				())) {
			throw new IllegalArgumentException("When specifying LINKED_ENTITY_URIS on Entity "
					+ "Insert, LINK_TYPES must also be specified");
		}

		// Get the database
		final SQLiteDatabase db = getWritableDatabase();

		long txId = transactionHelper.beginTransaction(db, false);
		long entityId;

		String mimeType;
		String accountId;
		try {
			entityId = db.insertWithOnConflict("entities_data", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);

			mimeType = cv.getAsString("mime_type");
			accountId = cv.getAsString("account_id");

			//If the entity already exists, link the existing one
			if (entityId == -1) {
				if (!TextUtils.isEmpty(linksUris)
						&&
						!TextUtils.isEmpty(linkTypes)) {
					long existingEntityId = getEntityIdByUri(cv
							.getAsString("uri"));

					if (existingEntityId != -1) {
						List<Long> entities = new ArrayList<Long>();
						entities.add(existingEntityId);

						insertLinksForEntities(entities, linksUris, linkTypes, db,
								cv);
					}
				}

			}

			if (entityId != -1) {
				List<Long> entities = new ArrayList<Long>();
				entities.add(entityId);

				insertLinksForEntities(entities, linksUris, linkTypes, db, cv);
			}

			db.setTransactionSuccessful();
		} finally {
			transactionHelper.endTransaction(db, txId);
		}

		// compile a URI for the new record
		Uri newUri = ContentUris.withAppendedId(DatagraphContract.entityUri, entityId);

		if (entityId != -1) {
			//Notify the query modes listening for this Mime Type
			if (mimeType != null
					&&
					!mimeType.isEmpty()
					&&
					accountId != null
					&&
					!accountId.isEmpty()) {
				notifyQueryModesForMimeType(accountId, mimeType, entityId);
			}

			// Notify listeners of the newly added URI
			notifyChange(newUri, null);

			if(!isNotifySuppressed(uri)
					&&
					accountId != null) {
				PimNotifications.dispatchMessageChange(getContext(), mimeType,
						Long.parseLong(accountId), entityUri, state,
						true, PimNotifications.ChangeOp.INSERT_OP);
			}
		} else {
			Logger2.warn(TAG, "notify logic was not called due to entityId = -1");
		}

		return newUri;
	}

	/**
	 * Inserts a link, and its reciprocal, between the entities identified by their uris.
	 *
	 * @param values    a bundle containing the columns to be inserted
	 * @return a new Uri for the link, or null if it was not inserted.
	 */
	private Uri insertLinkByUris(final ContentValues values) {
		Uri insertUri = null;
		ContentValues cv = new ContentValues();

		final SQLiteDatabase db = getWritableDatabase();

		final SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		final String[] projection = {"a._id", "b._id"};
		sqb.setTables("entities_data a, entities_data b");
		final String selection = "a.uri = ? AND b.uri = ?";

		final Cursor ac = sqb.query(db, projection, selection,
				new String[]{values.get("from_entity_uri").toString(),
						values.get("to_entity_uri").toString()},
				null, null, null);
		if (ac != null) {
			try {
				if (ac.moveToFirst()) {
					int from = ac.getInt(0);
					int to = ac.getInt(1);

					int linkType = values.getAsInteger("link_type");
					insertUri = insertLink(db, cv, from, to, linkType);

				}
			} finally {
				ac.close();
			}
		}

		return insertUri;
	}


	/**
	 * Query entitys and linked entitys
	 *
	 * @param projection columns to include in the result set
	 * @param whereClause the where clause for the query
	 * @param whereArgs where arguments to bind to the where clause
	 * @param sortOrder the desired result set order for the query
	 * @param queryMode used to determine which url is used for notification.
	 * @return query results
	 */
	@SuppressLint("DefaultLocale")
	private Cursor queryEntities(final String[] projection, final String whereClause,
			final String[] whereArgs, final String sortOrder,
			final int queryMode, final List<String> senders, final int limit) {

		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = EntityQueryBuilder.query(db,
				projection, whereClause, whereArgs, sortOrder,
				queryMode, senders, false, limit);

		// Register the cursor for notifications and return it
		if (cursor != null) {
			// Register the cursor for notifications
			Uri notifyUri = uriForQueryMode(queryMode);
			cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
		}

		return cursor;
	}

	/**
	 * Updates one or more entities as specified by the where clause and where arguments in
	 * the given context.
	 *
	 * @param values contains only the fields that are to be updated
	 * @param whereClause the updateWhereClause to use to identify the records to be updated
	 * @param whereArgs where arguments to use
	 * @return always 1
	 */
	private int updateEntities(final Uri uri, final ContentValues values,
			String whereClause, String[] whereArgs) {

		// Get the context
		final SQLiteDatabase db = getWritableDatabase();

		final String linksUris = extractString("linked_entity_uris", values);
		final String linkTypes = extractString("link_types", values);
		final SystemExtrasUpdate systemExtrasUpdate = parseSystemExtras(values);

		final boolean linkOpPresent = linksUris != null && !linksUris.isEmpty();
		final boolean handleSystemExtras = systemExtrasUpdate != null;
		boolean insertRequiredOnUpdate = false;
		if (linkOpPresent && (linkTypes == null || linkTypes.isEmpty())) {
			throw new IllegalArgumentException("When specifying " +
					"LINKED_ENTITY_URIS on Entity Update, " +
					"LINK_TYPES " +
					"must also be specified");
		}

		// Get the list of entities to be updated
		final List<Long> entityIds = new ArrayList<>();
		final List<String> extras = new ArrayList<>();

		collectEntityIds(linkOpPresent, handleSystemExtras, entityIds, extras, db, whereClause, whereArgs);

		applyTimestampOverride(values, TimestampMode.UPDATE);
		long txId = transactionHelper.beginTransaction(db, false);

		try {
			if (linkOpPresent) {
				final ContentValues current = new ContentValues();

				insertLinksForEntities(entityIds, linksUris, linkTypes, db, current);
			}

			if (handleSystemExtras) {
				String currentSystemExtras;

				for (int i = 0, size = entityIds.size(); i < size; i++) {
					currentSystemExtras = extras.get(i);

					values.put("system_extras", mergeSystemExtras
							(currentSystemExtras, systemExtrasUpdate));
					whereArgs = new String[]{Long.toString(entityIds.get(i))};

					int nResult = updateHandlingBitwiseAndCase(db, "entities_data",
							values, "_id=?", whereArgs);

					if (nResult == 0) {
						Logger2.warn(TAG, "pimUpdate handleExtras::UHBWAC 0 rows updated");
					}
				}
			}
			else if (values.size() > 0) {
				final int nResult = updateHandlingBitwiseAndCase(db, "entities_data", values, whereClause, whereArgs);
				if( nResult == 0) {
					Logger2.warn(TAG, "pimUpdate UHBWAC 0 rows updated");
					if (values.getAsLong("account_id") != null &&
							whereArgs != null &&
							whereArgs.length == 1 &&
							whereClause != null &&
							whereClause.contains("uri")) {
						insertRequiredOnUpdate = true;
					}
				}
			}

			db.setTransactionSuccessful();
		} finally {
			transactionHelper.endTransaction(db, txId);
		}

		if (insertRequiredOnUpdate) {
			values.put("uri", whereArgs[0]);
			values.remove("timestamp_override");

			if (insertEntity(uri, values) != null) {
				Logger2.warn(TAG, "handle insert when updating occured with SUCCESS");
			} else {
				Logger2.warn(TAG, "handle insert when updating occured with FAILED");
			}
		}

		// Notify listeners of the update
		processPendingOperations(uri);

		notifyChange(DatagraphContract.entityUri, null);

		databaseHelper.clearChangeLog(databaseHelper.getWritableDatabase());


		return 1;
	}


	/**
	 * Extracts a string value from the content values given the columne name.  The value is
	 * removed from the content values.
	 *
	 * @param columnName column name to extract
	 * @param values content values containing the string to be extracted and removed
	 * @return the string value that was extracted.  Null if the column was not defined in the
	 * content values.
	 */
	private String extractString(final String columnName, final ContentValues values) {
		String results = null;
		if (values.containsKey(columnName)) {
			results = values.getAsString(columnName);
			values.remove(columnName);
		}
		return results;
	}


	/**
	 * Queries entities with links, applying the supplied filters as needed.
	 *
	 * @param projection the columns of the entity, to include in the result set
	 * @param whereClause the where clause used to filter entities
	 * @param whereArgs the where args used to filter entities
	 * @param sortOrder	how entities should be sorted
	 * @param senders list of senders used to filter
	 * @param limit count for maximum permissible results
	 * @return a cursor that represents the entity query
	 */
	private Cursor queryEntitiesWithLinks(final String[] projection, final String whereClause,
			final String[] whereArgs, final String sortOrder, final int queryMode,
			final List<String> senders, final int limit) {

		Cursor cursor;

		final SQLiteDatabase db = getReadableDatabase();

		long txId = transactionHelper.beginTransaction(db, false);

		try {
			cursor = EntityQueryBuilder.query(db, projection, whereClause,
					whereArgs,
					sortOrder,
					queryMode, senders, true, limit);


			// Register the cursor for notifications and return it
			if (cursor != null) {
				// Register the cursor for notifications
				Uri notifyUri = uriForQueryMode(queryMode);
				cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
			}

			db.setTransactionSuccessful();
		} finally {
			transactionHelper.endTransaction(db, txId);
		}
		return cursor;
	}

	/**
	 * Deletes links and reciprocal links
	 *
	 * @param whereClause the where clause to use for the delete
	 * @param whereArgs   the where arguments to use for the delete
	 * @return the number of records deleted
	 */
	private int deleteLinks(final Uri uri, final String whereClause, final String[] whereArgs) {
		int deletedCount = 0;

		String newWhereClause = whereClause;
		long fromEntityId = -1;
		long toEntityId = -1;

		String processedClause = null;

		String[] processedArgs = null;
		String[] reverseArgs = null;

		final String[] splitClause = whereClause.split("\\?");
		int fromEntityIndex = -1;
		int toEntityIndex = -1;
		int linkTypeIndex = -1;

		// Find the fields related to links and get the fragment index
		for (int i = 0; i < splitClause.length; i++) {
			if (splitClause[i].contains("from_entity_uri")) {
				fromEntityIndex = i;
			}
			if (splitClause[i].contains("to_entity_uri")) {
				toEntityIndex = i;
			}
			if (splitClause[i].contains("link_type")) {
				linkTypeIndex = i;
			}
		}

		// If the from entity is specified
		if (fromEntityIndex != -1) {
			// Extract the from id from the uri
			fromEntityId = getEntityIdByUri(whereArgs[fromEntityIndex]);

			//modify clause to fit DB
			newWhereClause = whereClause.replace("from_entity_uri",
					"from_entity_id");
		}

		// If the to entity is specified
		if (toEntityIndex != -1) {
			toEntityId = getEntityIdByUri(whereArgs[toEntityIndex]);

			//modify clause to fit DB
			newWhereClause = newWhereClause.replace("to_entity_uri",
					"to_entity_id");
		}

		processedClause = newWhereClause;
		processedArgs = new String[whereArgs.length];

		reverseArgs = new String[whereArgs.length];

		// modify args to match the new uris
		for (int i = 0; i < whereArgs.length; i++) {
			if (i == fromEntityIndex) {
				processedArgs[i] = Long.toString(fromEntityId);
				reverseArgs[i] = Long.toString(toEntityId);
			} else if (i == toEntityIndex) {
				processedArgs[i] = Long.toString(toEntityId);
				reverseArgs[i] = Long.toString(fromEntityId);
			} else if (i == linkTypeIndex) {
				processedArgs[i] = whereArgs[i];
				reverseArgs[i] = Integer.toString(inverseLinkTypes.get(Integer.parseInt
						(whereArgs[i])));
			} else {
				processedArgs[i] = whereArgs[i];
				reverseArgs[i] = whereArgs[i];
			}
		}

		// Get the database
		final SQLiteDatabase db = getWritableDatabase();

		long txId = transactionHelper.beginTransaction(db, false);
		try {
			// Because links are always stored is both directions, delete both.
			deletedCount += db.delete("links_data", processedClause, processedArgs);
			deletedCount += db.delete("links_data", processedClause, reverseArgs);

			db.setTransactionSuccessful();
		} finally {
			transactionHelper.endTransaction(db, txId);
		}

		// Notify listeners of the deletion
		notifyChange(uri, null);

		return deletedCount;
	}

	/**
	 * Queries the links table, joined with the entities for their uris.
	 *
	 * @param projection the columns of the link fields
	 * @param whereClause the where clause used to filter entities
	 * @param whereArgs the where args used to filter entities
	 * @param sortOrder	how the entities should be sorted
	 * @return the cursor
	 */
	private Cursor queryLinks(final Uri uri, final String[] projection, final String whereClause,
			final String[] whereArgs, final String sortOrder) {
		Cursor c;

		// Entity URIs are from a join statement, not the links table
		final String[] replacedProjection = new String[projection.length];

		for (int i = 0; i < projection.length; i++) {
			if (projection[i].equals("from_entity_uri")) {
				replacedProjection[i] = "e1.uri as " +
						projection[i];
			} else if (projection[i].equals("to_entity_uri")) {
				replacedProjection[i] = "e2.uri as " +
						projection[i];
			} else {
				replacedProjection[i] = "l." + projection[i];
			}
		}

		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("links_data l INNER JOIN entities_data e1 ON (l.from_entity_id = e1._id) " +
				"INNER JOIN entities_data e2 ON (l.to_entity_id = e2._id) ");

		c = sqb.query(db, replacedProjection,
				whereClause.replace("from_entity_uri", "e1.uri")
						.replace("to_entity_uri", "e2.uri"),
				whereArgs, null, null, sortOrder
		);

		// Register the cursor for notifications and return it
		if (c != null) {
			// Register the cursor for notifications
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	/**
	 * Links cannot be updated; always throws.
	 */
	private int rejectLinkUpdate() {
		throw new UnsupportedOperationException("Links cannot be updated");
	}

	@Override
	protected int pimDelete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case LINKS:
			return deleteLinks(uri, selection, selectionArgs);

		case ENTITIES:
			return deleteEntities(uri, selection, selectionArgs);

		case SYNC_LOG_ID:
			return getWritableDatabase().delete("HLContentSyncLog", "_id=?",
					new String[] {uri.getLastPathSegment()});

		default:
			throw new IllegalArgumentException("Invalid URI");
		}
	}

	/**
	 * Delete one or more entities specified by the updateWhereClause and where arguments.
	 *
	 * @param whereClause    the updateWhereClause to use for selecting entities
	 * @param whereArgs      the where argument list for selecting entities
	 * @return               the number of entities deleted
	 */
	private int deleteEntities(final Uri uri, final String whereClause,
			final String[] whereArgs) {

		int deletedEntities = 0;

		// The linked entity columns cannot be used to select entities for deletion.
		if (whereClause.contains("linked_entity_uris") ||
				whereClause.contains("link_types")) {
			throw new IllegalArgumentException(
					"When deleting an entity, the linked entity columns " +
							"should not be specified");
		}

		final SQLiteDatabase db = getWritableDatabase();
		deletedEntities = db.delete("entities_data", whereClause, whereArgs);

		processPendingOperations(uri);

		// Notify listeners of the deletion
		notifyChange(uri, null);

		return deletedEntities;
	}

	@Override
	protected Uri pimInsert(final Uri url, final ContentValues values) {
		Uri uri;
		switch (uriMatcher.match(url)) {
		case LINKS:
			uri = insertLinkByUris(values);
			break;

		case ENTITIES:
			uri = insertEntity(url, values);
			break;

		case SYNC_LOG:
			uri = insertSyncLog(values);
			break;

		default:
			throw new IllegalArgumentException("Invalid URI");
		}
		return uri;
	}

	/**
	 * Executes the requested query, using the columns, where clause, where arguments, and
	 * sort order specified.  If cursor is found, registers for notifications given the
	 * notification Uri specified by the content Uri.
	 *
	 * @param uri Uri of the provider to query
	 * @param projection columns for the result set
	 * @param whereClause where clause for the query
	 * @param whereArgs where arguments to use for the query
	 * @param sortOrder sort order of the query
	 * @return a cursor containing the query results
	 */
    @Override
	protected Cursor pimQuery(final Uri uri, final String[] projection,
			final String whereClause, final String[] whereArgs, final String sortOrder) {
		Cursor cursor;
		final List<String> senders;
		int queryMode = -1;
		int limit = -1;

		// Retrieve query mode and limit if specified in URI, then retrieve list of senders
		queryMode = getQueryMode(uri);
		limit = getIntQueryParameter(uri, "limit");

		senders = uri.getQueryParameters("senderId");

		switch (uriMatcher.match(uri)) {
		case ENTITIES:
			cursor = queryEntities(projection, whereClause, whereArgs, sortOrder, queryMode,
					senders, limit);
			break;

		case LINKS:
			cursor = queryLinks(uri, projection, whereClause, whereArgs, sortOrder);
			break;

		case ENTITIES_W_SEP:
			 cursor = queryEntitiesWithLinks(projection, whereClause, whereArgs, sortOrder,
					 queryMode, senders, limit);
			break;

		case LINKED_ENTITIES:
			cursor = queryEntitiesWithParents(projection, whereClause, whereArgs, sortOrder, queryMode);
			break;

		default:
			throw new IllegalArgumentException("Invalid URI");
		}

		return cursor;
	}


	@Override
	public void pimShutdown() {
		closeAllDatabases();
		databaseHelper = null;
	}

	@Override
	protected int pimUpdate(final Uri uri, final ContentValues values,
			final String whereClause, final String[] whereArgs) {
		switch (uriMatcher.match(uri)) {
		case ENTITIES:
			return updateEntities(uri, values, whereClause, whereArgs);

			// Updating links is not supported
		case LINKS:
			return rejectLinkUpdate();

		case SYNC_LOG:
			if (insertSyncLog(values) != null) {
				return 1;
			}
			return 0;

		default:
			throw new IllegalArgumentException("Invalid URI");
		}
	}

	/**
	 * Gets a Query Mode as designated in the appropriate Query Uri.  If the Query Mode
	 * is undesignated in the Uri, Query Mode will be set to -1.
	 *
	 * @param uri
	 * @return Query Mode designated in the Uri; if unspecified, Query Mode is set to -1.
	 */
	private int getQueryMode(final Uri uri) {
		int queryMode = -1;

		try {
			String queryParam;
			queryParam = uri.getQueryParameter("queryMode");
			if (queryParam == null)
				queryMode = -1;
			else
				queryMode = Integer.parseInt(queryParam);
		} catch (UnsupportedOperationException | NullPointerException | NumberFormatException e) {
			queryMode = -1;
		}

		return queryMode;
	}

	/**
	 * Returns int query parameter
	 *
	 * @param uri     Uri
	 * @param parameter   type of query parameter to retrieve
	 * @return        int query parameter
	 */
	private int getIntQueryParameter(final Uri uri, final String parameter) {
		int result = -1;

		try {
			final String queryParam = uri.getQueryParameter(parameter);
			if (queryParam != null) {
				result = Integer.parseInt(queryParam);
			}
		} catch (NumberFormatException e) {
		}

		return result;
	}

	/**
	 * Returns the Query Mode designation for a particular Query Uri.
	 *
	 * @param queryMode Query Mode to use to obtain associated Uri
	 * @return Query Uri associated with the supplied Query Mode
	 */
	private Uri uriForQueryMode(final int queryMode) {

		Uri notifyUri = DatagraphContract.entityUri;
		switch(queryMode) {
		case 1:
			notifyUri = messageUri;
			break;
		case 2:
			notifyUri = conversationUri;
			break;
		case 3:
			notifyUri = folderUri;
			break;
		default:
			Logger2.debug(TAG, "Invalid Query mode");
			break;
		}

		return notifyUri;
	}



	/**
	 *
	 * @param cv content values used to adjust timestamp
	 * @param mode operation mode
	 */
	private void applyTimestampOverride(final ContentValues cv, final TimestampMode mode) {
		/*
		 * Only applies when a timestamp is given without a timestamp override. On update, a
		 * stored timestamp override newer than the stored timestamp is kept.
		 */
		if (!cv.containsKey("timestamp_override")
				&&
				cv.containsKey("timestamp")) {
			final long timestamp = cv.getAsLong("timestamp");

			if (mode == TimestampMode.INSERT) {
				cv.put("timestamp_override", timestamp);

			} else if (mode == TimestampMode.UPDATE) {
				cv.put("timestamp_override", "CASE WHEN "
						+ "timestamp" + " < "
						+ "timestamp_override"
						+ " THEN "
						+ "timestamp_override"
						+ " ELSE "
						+ Long.toString(timestamp)
						+ " END");
			}
		}
	}


	/**
	 * @param originalSystemExtras the original set of system extras (or null)
	 * @param systemExtrasUpdate   the updates to system extras
	 *
	 * @return the merged system extras as a JSON string, or an empty string if the original
	 * system extras cannot be parsed.
	 */
	private String mergeSystemExtras(final String originalSystemExtras,
			SystemExtrasUpdate systemExtrasUpdate) {
		JSONObject result = null;

		if (originalSystemExtras != null && !originalSystemExtras.isEmpty()) {
			try {
				result = new JSONObject(originalSystemExtras);
			} catch (JSONException e) {
				Logger2.error(TAG, "unable to parse systemExtras into JSONObject: " + originalSystemExtras);

				return "";
			}

		} else {
			result = new JSONObject();
		}

		for (String nextKey : systemExtrasUpdate.deleteKeys) {
			result.remove(nextKey);
		}

		for (String putKey : systemExtrasUpdate.putValues.keySet()) {
			try {
				result.put(putKey, systemExtrasUpdate.putValues.get(putKey));
			} catch (JSONException e) {
				Logger2.warn(TAG, "JSON exception encountered while adding" +
						" key-values to System Extras: Key: " + putKey);
			}
		}

		return result.toString();
	}

	/**
	 * @param values
	 *
	 * @return Extracts and returns the JSON operations for putting or deleting entries in the
	 * Datagraph SystemState Blob of the entity table.
	 */
	private SystemExtrasUpdate parseSystemExtras(final ContentValues values) {
		SystemExtrasUpdate result = null;
		String systemExtrasStr;
		boolean hasSystemExtrasUpdate = false;

		if (values != null && values.containsKey("system_extras")) {
			result = new SystemExtrasUpdate();

			systemExtrasStr = values.getAsString("system_extras");

			if (TextUtils.isEmpty(systemExtrasStr)) {
				Logger2.debug(TAG, "Datagraph SystemExtras JSON is empty");

				return null;
			}

			values.remove("system_extras");

			try {
				JSONObject systemExt = new JSONObject(systemExtrasStr);

				if (systemExt.has("put")) {
					JSONObject putSection = systemExt.getJSONObject("put");
					Iterator<String> it = putSection.keys();
					String nextKey;

					while (it.hasNext()) {
						nextKey = it.next();

						result.putValues.put(nextKey, putSection.getString(nextKey));
						hasSystemExtrasUpdate = true;
					}
				}

				if (systemExt.has("delete")) {
					JSONArray deleteArray = systemExt.getJSONArray("delete");

					for (int i = 0, size = deleteArray.length(); i < size; i++) {
						result.deleteKeys.add(deleteArray.getString(i));
						hasSystemExtrasUpdate = true;
					}
				}
			} catch (Exception e) {
				hasSystemExtrasUpdate = false;
				Logger2.warn(TAG, "Invalid JSON encountered while parsing System Extras");
			}

		}

		return hasSystemExtrasUpdate ? result : null;
	}

	private static class SystemExtrasUpdate {
		Map<String, String> putValues;
		List<String> deleteKeys;

		SystemExtrasUpdate() {
			putValues = new HashMap<String, String>();
			deleteKeys = new ArrayList<String>();
		}
	}

	/**
	 * Runs the consistency checks once before applying the batch.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			final ArrayList<ContentProviderOperation> operations) {

		runConsistencyChecksOnce();

		return super.applyBatch(operations);
	}

	@Override
	public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
		super.dump(fd, writer, args);

		if (mContentSyncManager != null) {
			mContentSyncManager.dump(fd, writer, args);
		}
	}

	/**
	 * Triggers the consistency checks once, unless the provider is locked.
	 *
	 */
	void runConsistencyChecksOnce() {
		// Run consistency checks once.
		if (consistencyCheckDone.compareAndSet(false, true)) {
			if (!isLocked()) {
				Logger2.info(TAG, "TRG CC begin");
				triggerConsistencyChecks();
				Logger2.info(TAG, "TRG CC complete");
			}
		}
	}

	/**
	 * Gets the list of database helpers managed by this provider.
	 *
	 * @return An array holding the database helper of this provider.
	 */
	@Override
	protected SQLiteOpenHelper[] getDatabaseHelpers(boolean writable) {
		return new SQLiteOpenHelper[]{databaseHelper};
	}

	@Override
	protected SQLiteDatabase getReadableDatabase() {
		return databaseHelper.getReadableDatabase();
	}

	@Override
	protected SQLiteDatabase getWritableDatabase() {
		return databaseHelper.getWritableDatabase();
	}

	/**
	 * Closes all the databases managed by this provider.
	 */
	@Override
	protected void closeAllDatabases() {
		Logger2.debug(TAG, "closing database");
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}

	@Override
	public String getType(final Uri url) {
		switch (uriMatcher.match(url)) {
		case ENTITIES:
			return "vnd.android.cursor.dir/entity";
		case LINKS:
			return "vnd.android.cursor.dir/link";
		case ENTITIES_W_SEP:
			return "vnd.android.cursor.dir/entity_w_sep";
		case LINKED_ENTITIES:
			return "vnd.android.cursor.dir/linked_entity";
		default:
			throw new IllegalArgumentException("Unknown URI: " + url);
		}
	}

	@Override
	protected boolean isMergeNotifyChangeForBatchesEnabled() {
		return true;
	}

	@Override
	protected void onConsistencyCheckResult(long accountId, int result) {
		super.onConsistencyCheckResult(accountId, result);

		// 2 requests a full resync of the account
		if (result == 2) {

			if (mContentSyncManager != null) {
				if (mContentSyncManager.triggerFullResync(accountId) == 1) {
					Logger2.info(TAG, "FULL RESYNC REQUEST SUCCESS");

					databaseHelper.deleteByAccount(accountId,
							databaseHelper.getWritableDatabase());
				} else {
					Logger2.error(TAG, "FULL RESYNC REQUEST FAILED");
				}
			}
		} else {
			Logger2.info(TAG, "DG IN SYNC");
		}
	}

	@Override
	protected Bundle onRemoveAllAccountData(long accountId) {
		Bundle result = super.onRemoveAllAccountData(accountId);

		notifyChange(DatagraphContract.entityUri, null);
		notifyChange(folderUri, null);
		notifyChange(messageUri, null);
		notifyChange(conversationUri, null);

		return result;
	}

	/**
	 * Inserts a row into the content sync log table.
	 *
	 * @param values Content values of the row to insert
	 * @return Uri of the item that was inserted, or null if the insert failed
	 */
	private Uri insertSyncLog(final ContentValues values) {
		final SQLiteDatabase db = getWritableDatabase();
		Uri uri = null;

		long id = -1;
		id = db.insert("HLContentSyncLog", null, values);

		if (id > 0) {
			uri = ContentUris.withAppendedId(DatagraphContract.SyncContract.syncUri, id);
		}

		return uri;
	}

	private Intent createCleanSnoozeIntent(final Uri uri) {
		return createSystemStateIntent(uri,
				"com.garrobex.action.CleanSnoozeData");
	}

	private boolean isNotifySuppressed(final Uri uri) {
		return uri != null
				&&
				"supressNotifySplatInvocation"
						.equals(uri.getQueryParameter("contentType"));
	}

	/**
	 * Builds an intent for processing messages that are deleted or have an inserted change to
	 * the entity record.
	 *
	 * @param uri identifies an individual entity; must not be null.
	 * @param action action used to direct this intent.
	 *
	 * @return an intent for the System State Service
	 */
	private Intent createSystemStateIntent(final Uri uri, final String action) {
		Intent cleanSnoozeIntent = null;

		com.google.common.base.Preconditions.checkArgument(uri != null);

		cleanSnoozeIntent = new Intent();
		cleanSnoozeIntent.setComponent(
				new ComponentName("com.garrobex.infrastructure",
						"com.garrobex.pim.providers.SystemStateIntentService"));
		cleanSnoozeIntent.setData(uri);
		cleanSnoozeIntent.setAction(action);

		return cleanSnoozeIntent;
	}

	/**
	 * Sends an intent to the System State Service.
	 * Generally used to send message deletions to clear up Snooze data.
	 *
	 * @param uri Uri of the item that was deleted
	 */
	private void sendSystemStateIntent(final Uri uri) {
		// Removes snoozed events
		final Intent cleanSnoozeIntent = createCleanSnoozeIntent(uri);

		try {
			NotificationHelper.startForegroundServiceSafely(getContext(), cleanSnoozeIntent);
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage());
		}
	}

	private void updateEntityByUri(final ContentValues values, final Uri uri) {
		final String[] selectionArgs = new String[1];
		selectionArgs[0] = uri.toString();

		int nResult = getContext().getContentResolver().update(DatagraphContract.entityUri,
				values, "uri = ? ", selectionArgs);
		if (nResult <= 0) {
			throw new IllegalStateException("Failed to save to DG!");
		}
	}

	private void applyDefaultStates(final ContentValues cv) {
		Long state = cv.getAsLong("state");
		if (state == null) {
			cv.put("state", 0);
		}

		Long systemState = cv.getAsLong("system_state");
		if (systemState == null) {
			cv.put("system_state", 0);
		}
	}

	/**
	 * Looks up the row id of the entity with the given uri.
	 *
	 * @param uri uri of the entity
	 * @return the row id, or -1 if no entity has this uri
	 */
	private long getEntityIdByUri(final String uri) {
		final SQLiteDatabase db = getWritableDatabase();
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("entities_data");
		Cursor c = sqb.query(db, new String[]{"_id"}, "uri = ?", new String[]{uri}, null, null,
				null);
		long entityId;
		if (c.moveToFirst()) {
			entityId = c.getLong(0);
		} else {
			Logger2.error(TAG, "Unable to get row id");
			entityId = -1;
		}
		c.close();
		return entityId;
	}

	/**
	 * Collect all the entity ids that we need to process as part of update method
	 *
	 * @param linkOpPresent  flag indicating if link update is included into the call
	 * @param handleExtras   flag indicating if extra update is included into the call
	 * @param entityIds      pointer to the list of entities to process
	 * @param systemExtras   string representation of the old values for system extras fields
	 * @param db             database pointer
	 * @param whereClause    the update clause received by the update wrapper
	 * @param whereArgs      update clause placeholder arguments
	 */
	private void collectEntityIds(boolean linkOpPresent, boolean handleExtras,
								  List<Long> entityIds, List<String> systemExtras,
								  SQLiteDatabase db,
								  String whereClause, String[] whereArgs) {
		if (linkOpPresent || handleExtras) {
			Cursor c = null;
			final String[] projection;

			if (handleExtras) {
				projection = new String[]{"_id",
						"system_extras"};

			} else {
				projection = new String[]{"_id"};
			}

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
			sqb.setTables("entities_data");

			try {
				c = sqb.query(db, projection,
						whereClause, whereArgs, null, null, null);

				if (c != null) {
					while (c.moveToNext()) {
						entityIds.add(c.getLong(0));

						if (handleExtras) {
							//put into the system extras list
							systemExtras.add(c.getString(1));
						}
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
}
