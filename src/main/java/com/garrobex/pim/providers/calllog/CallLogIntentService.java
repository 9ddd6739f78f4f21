package com.garrobex.pim.providers.calllog;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.text.TextUtils;

import app.calllog.CallLogUtils;
import app.galsarel.provider.CallLogGroupContract;

import app.common.Logger2;

import com.garrobex.common.content.query.ContentQuery;

import com.garrobex.datagraph.provider.DatagraphContract;

import com.garrobex.pimbase.service.PimIntentServiceBase;

import com.garrobex.runtimepermissions.PermissionManager;

import java.util.ArrayList;

/**
 * Service that deletes call log entries and call log groups and marks calls read or unread.
 */
public class CallLogIntentService extends PimIntentServiceBase {

    // Constructor
    public CallLogIntentService() {
        super(CallLogIntentService.class);
    }

    private void applyBatch(final String authority, final ArrayList<ContentProviderOperation> operations) {
        boolean success = true;

        // Apply batch
        if ((operations != null) && (operations.size() > 0)) {
            try {
                ContentProviderResult[] results = CallLogUtils.applyBatchOperations(CallLogIntentService.this, authority, operations);

                if (results != null) {
                    for (ContentProviderResult result : results) {
                        success &= ((result.count != null) && (result.count > 0)) || (result.uri != null);
                    }
                } else {
                    success = false;
                    Logger2.error("CallLogIntentService", "No content provider results when applying the batch");
                }

            } catch (RemoteException RemoteException) {
                success = false;
                Logger2.error("CallLogIntentService", "Unable to reach provider: " + RemoteException.toString());
            } catch (OperationApplicationException OperationApplicationException) {
                success = false;
                Logger2.error("CallLogIntentService", "Failed to apply batch operation: " + OperationApplicationException.toString());
            }
        }

        if (!success) {
            Logger2.error("CallLogIntentService", "Delete batch operation failed!");
        }
    }

    private Cursor queryGroupEntries(String groupUri) {
        return getContentResolver().query(
                DatagraphContract.linkUri,
                CallLogGroupContract.toEntityColumns,
                "from_entity_uri=?",
                new String[] {groupUri},
                "to_entity_uri"
                );
    }

    /**
     * Delete a call log entry
     * @param calllogEntryUri : Call log entry URI object
     */
    private void deleteCallLogEntry(Uri calllogEntryUri) {

        // Make sure we have permissions to delete
        if (!PermissionManager.isSystemPermissionGranted(this, Manifest.permission.WRITE_CALL_LOG)) {
            Logger2.warn("CallLogIntentService", "Missing WRITE_CALL_LOG permission, stop delete.");
            return;
        }

        String calllogId = calllogEntryUri.getLastPathSegment();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        operations.add(ContentProviderOperation.newDelete(CallLog.Calls.CONTENT_URI)
                .withSelection("_id =?",
                        new String[] { calllogId })
                .build());

        applyBatch(CallLog.AUTHORITY, operations);
    }

    /**
     * Deletes a call log group and all call logs linked to it
     * @param callGroupUri : uri of the call log group uri
     */
    private void deleteGroup(Uri callGroupUri) {

        // Make sure we have permissions to delete
        if (!PermissionManager.isSystemPermissionGranted(this, Manifest.permission.WRITE_CALL_LOG)) {
            Logger2.warn("CallLogIntentService", "Missing WRITE_CALL_LOG permission, stop delete.");
            return;
        }

        String groupUri = callGroupUri.toString();
        // fetch those entry's that make up this group
        try (Cursor childrenCursor = queryGroupEntries(groupUri)) {
            if (childrenCursor != null) {


                ArrayList<ContentProviderOperation> deleteGroupOperations = new ArrayList<>();
                ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<>();

                collectDeleteOperations(
                        childrenCursor,
                        deleteGroupOperations,
                        deleteOperations
                );

                deleteGroupOperations.add(ContentProviderOperation
                        .newDelete(DatagraphContract.entityUri)
                        .withSelection(CallLogGroupContract.mimeUriSelection,
                                new String[]{"vnd.android.cursor.dir/vnd.blackberry.callGroup", groupUri})
                        .build()
                );

                try {
                    // delete all the unique records from datagraph that are listed in the provided cursor
                    applyBatch("com.garrobex.datagraph.provider", deleteGroupOperations);

                    // delete all the call logs using provided cursor
                    applyBatch(CallLog.AUTHORITY, deleteOperations);
                } catch (SecurityException e) {
                    Logger2.warn("CallLogIntentService", "Missing WRITE_CALL_LOG permission in handleDeleteGroupAction");
                }
            }
        }
    }

    /**
     * Handles the delete, mark read and mark unread actions on a call log group.
     *
     * @param actionIntent : Intent object of the action
     * @param action       : String object of the intent action
     * @param GroupUri     : Uri object of the call log entry group
     */
    private void handleItemAction(Intent actionIntent, String action, Uri GroupUri) {

        if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE".equals(action)) {
            deleteGroup(GroupUri);
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ".equals(action)) {
            markCalls(actionIntent, 0);

        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD".equals(action)) {
            markCalls(actionIntent, 1);
        }

    }

    /**
     * Marks the calls of the intent's data read or unread.
     *
     * @param actionIntent : intent object of the action.
     * @param readState : integer object of the read notification level (0 = read, 1 = unread)
     */
    private void markCalls(Intent actionIntent, int readState) {

        // Make sure we have permissions to write to call log
        if (!PermissionManager.isSystemPermissionGranted(this, Manifest.permission.WRITE_CALL_LOG)) {
            Logger2.warn("CallLogIntentService", "Missing WRITE_CALL_LOG permission, stop mark calls unread.");
            return;
        }

        // get call log data items selected
        Cursor cursor = CallLogUtils.queryLinks(
                getBaseContext(),
                actionIntent.getDataString(),
                0
        );

        // Call log items found?
        if (cursor != null) {
            try {
                updateReadState(cursor, readState);
            } catch (SecurityException e) {
                Logger2.warn("CallLogIntentService", "Missing WRITE_CALL_LOG permission in handleMarkCallsUnread");
            } finally {
                cursor.close();
            }
        }
    }


    /**
     * Runs the prior content query from the launch intent and builds an intent for each prior item.
     *
     * @param priorQuery : content query giving the details from initial query.
     * @param headerTimestamp : Datetime value of the prior item.
     * @return ArrayList<Intent> : the ArrayList has prior action Intents with appropriate data
     */
    private ArrayList<Intent> packPriorItems(ContentQuery priorQuery, long headerTimestamp) {

        // Initialize
        ArrayList<Intent> priorItems = new ArrayList<>();

        // Query provided?
        if ((priorQuery != null) && (headerTimestamp != -1)) {

            StringBuilder priorQueryTimestamp = new StringBuilder(priorQuery.getSelection());
            priorQueryTimestamp.append(" AND ")
                               .append("timestamp")
                               .append(" < ")
                               .append(headerTimestamp);

            // read the cursor into a memory list
            Cursor priorItemData = getContentResolver().query(priorQuery.getUri(), priorQuery.getProjection(),
                    priorQueryTimestamp.toString(), priorQuery.getSelectionArgs(), priorQuery.getSortOrder());

            if (priorItemData != null) {
                try {
                    while (priorItemData.moveToNext()) {

                        // Get the data and initialize intents
                        String dataType = priorItemData.getString(priorItemData.getColumnIndex("mime_type"));

                        if (dataType.equals("vnd.android.cursor.dir/vnd.blackberry.callGroup") ||
                                dataType.equals(CallLog.Calls.CONTENT_ITEM_TYPE)) {
                            Intent priorItem = new Intent();
                            priorItem.setDataAndType(
                                    Uri.parse(priorItemData.getString(priorItemData.getColumnIndex("uri"))),
                                    dataType
                            );

                            priorItems.add(priorItem);
                        }
                    }
                } finally {
                    priorItemData.close();
                }

            } else {
                Logger2.error("CallLogIntentService", "packPriorItemsData - Null prior items cursor!");
            }
        } else {
            Logger2.error("CallLogIntentService", "packPriorItemsData - Invalid parameters");
        }

        return priorItems;
    }

    /**
     * Handles different actions that are prior from the initial launch intent
     *
     * @param actionIntent : Intent object of the action
     */
    private void handlePriorAction(Intent actionIntent) {

        ContentQuery priorQuery = actionIntent.getParcelableExtra("prior_content_query");
        long timestamp = actionIntent.getLongExtra("header_date", -1);
        ArrayList<Intent> priorItems = packPriorItems(priorQuery, timestamp);
        Intent priorIntent;
        String type;
        Uri uri;

        String actionIntentAction = actionIntent.getAction();

        for (int index = 0; index < priorItems.size(); index++) {
            priorIntent = priorItems.get(index);
            type = priorIntent.getType();
            uri = priorIntent.getData();

            // do the requested prior action on the provided item
            if (type != null) {
                if (uri.toString().contains("group")) {
                    if (TextUtils.equals(actionIntentAction, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
                        deleteGroup(uri);   // delete the call log group by the uri
                    } else if (TextUtils.equals(actionIntentAction, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
                        markCalls(priorIntent, 0);  // mark the call logs associated with uri as read
                    }
                } else {
                    if (TextUtils.equals(actionIntentAction, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
                        deleteCallLogEntry(uri); // delete the call log entry by the uri
                    }
                }
            } else {
                Logger2.error("CallLogIntentService", "Mimetype is null when parsing prior intent " + actionIntentAction);
            }
        }
    }

    /**
     * Given a Cursor with rows of our call log data, collect an array of ContentProviderOperations
     * to delete it from the providers
     *
     * @param callsCursor the table of data to fold into objects segmented by content provider
     * @param deleteGroupOperations receives the datagraph delete operations
     * @param deleteOperations receives the call log delete operations
     */
    private void collectDeleteOperations(Cursor callsCursor,
                                         ArrayList<ContentProviderOperation> deleteGroupOperations,
                                         ArrayList<ContentProviderOperation> deleteOperations) {

        if ((callsCursor != null) && (deleteGroupOperations != null) && (deleteOperations != null)) {


            if (callsCursor.moveToFirst()) {

                do {
                    Uri targetUri = Uri.parse(callsCursor.getString(callsCursor.getColumnIndex("to_entity_uri")));
                    String id = targetUri.getLastPathSegment();

                    // Calllogs.Calls body
                    deleteOperations.add(
                            ContentProviderOperation.newDelete(CallLog.Calls.CONTENT_URI)
                                    .withSelection("_id =?",
                                            new String[]{id})
                                    .build()
                    );

                    // DatagraphContract body
                    deleteGroupOperations.add(
                            ContentProviderOperation.newDelete(DatagraphContract.entityUri)
                                    .withSelection(CallLogGroupContract.mimeUriSelection,
                                            new String[] {
                                                    CallLog.Calls.CONTENT_ITEM_TYPE,
                                                    targetUri.toString()
                                            }
                                    )
                                    .build()
                    );
                } while (callsCursor.moveToNext());

            }
        }
    }

    /**
     * Update the call log read status with given value
     *
     * @param callsListCursor  The table of data to fold into objects segmented by content provider
     * @param unreadState The value of the read status (0 - read, 1 - unread)
     */
    private void updateReadState(Cursor callsListCursor, int unreadState) {

        if (callsListCursor.moveToFirst()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            int colIndex;

            do {
                colIndex = callsListCursor.getColumnIndex("from_entity_uri");

                if (colIndex >= 0) {
                    String uri = callsListCursor.getString(colIndex);
                    ContentValues values = new ContentValues();
                    values.put(CallLog.Calls.NEW, unreadState);
                    operations.add(
                            ContentProviderOperation.newUpdate(Uri.parse(uri))
                                    .withValues(values)
                                    .withYieldAllowed(true)
                                    .build()
                    );
                }

            } while (callsListCursor.moveToNext());

            if (operations.size() > 0) {
                applyBatch(CallLog.AUTHORITY, operations);
            }
        }
    }

    @Override
    protected void onHandleIntentImpl(Intent actionIntent) {

        // Runtime permission checks
        if (!checkRuntimePermissions(actionIntent)) {
            return;
        }

        String actionIntentAction = actionIntent.getAction();

        // Prior actions work on a content query instead of a single uri.
        if (TextUtils.equals(actionIntentAction, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR") ||
                TextUtils.equals(actionIntentAction, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
            handlePriorAction(actionIntent);
        } else {
            Uri uri = actionIntent.getData();
            // Check URI is valid first
            if (uri != null) {
                // group uris get the group actions
                if (uri.toString().contains("group")) {
                    handleItemAction(actionIntent, actionIntentAction, uri);
                } else if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE".equals(actionIntentAction)) {
                    // A single call log entry delete
                    deleteCallLogEntry(uri);
                }
            }
        }
    }
}
