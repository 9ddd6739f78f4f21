/*
 * Handles commands on text messages that arrive as intents. A command either deletes or marks one
 * message or conversation, or deletes or marks read every item older than a given date.
 * onHandleIntentImpl checks permissions and the action, then builds the BbmDataSource that does
 * the work: TextMessageOperations when Build.BRAND is "blackberry", ConversationOperations
 * otherwise. It then routes to handleItemIntent or handlePriorIntent. Prior-item commands collect
 * item URIs through a content query, turn them into a batch through the data source, and apply it
 * with BatchExecutor. Afterwards a clear-notification intent naming the default SMS package is
 * sent to another package's service.
 */
package com.garrobex.pim.providers;

import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import app.galsarel.provider.MessageContract;
import app.common.AppLogger;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.pimbase.service.PimIntentServiceBase;

import crypto.BatchExecutor;
import crypto.BatchOperation;

import infrastructure.receivers.BbmDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class TextMessagesService extends PimIntentServiceBase {

    private final static String LOG_TAG = "TextMessages";

    private final static UriMatcher uriMatcher;
    static {
        // Both patterns return code 1, so handleItemIntent accepts a numeric conversation id under
        // mms-sms or a numeric message id under sms. Any other URI gives NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("mms-sms", "conversations/#", 1);
        uriMatcher.addURI("sms", "/#", 1);
    }

    /**
     * Replaced for every intent in onHandleIntentImpl. The handler and execute methods read it and
     * assume it has already been set.
     */
    protected BbmDataSource actionHandler;

    public TextMessagesService() {
        super(TextMessagesService.class);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        //Do not attempt to process any calls if the BBCI is lacking the required permissions
        if (!checkRuntimePermissions(intent)) {
            AppLogger.warn(LOG_TAG, "missing BBCI essential permissions, skipping");
            return;
        }

        AppLogger.info(LOG_TAG, "onHandleIntent, %s", intent);

        String action = intent.getAction();
        if (action == null) {
            AppLogger.warn(LOG_TAG, "No action specified");
            return;
        }

        // Must come before the switch, because handleItemIntent, handlePriorIntent and
        // executePriorAction all call through actionHandler.
        actionHandler = createActionHandler();

        try {
            switch (action) {
                case "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE":
                case "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ":
                case "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD":
                    handleItemIntent(intent);
                    break;
                case "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR":
                case "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ":
                    handlePriorIntent(intent);
                    break;
                default:
                    AppLogger.warn(LOG_TAG, "unknown action %s", action);
            }
        } catch (Exception e) {
            // An exception from any handler is logged here and not rethrown.
            AppLogger.logException(LOG_TAG, e, "Failed to process command %s", action);
        }
    }

    private boolean isBlackBerryDevice() {
        // An exact, case-sensitive match on the brand string. The log label reports the result as
        // write access.
        boolean blackberry = "blackberry".equals(Build.BRAND);
        AppLogger.info(LOG_TAG, "writeAccess = %s", blackberry);
        return blackberry;
    }

    protected BbmDataSource createActionHandler() {
        return isBlackBerryDevice() ? new TextMessageOperations(this) : new ConversationOperations(this);
    }

    protected void handlePriorIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // -1 is the default returned when the extra is absent, so a missing date and an explicit
        // -1 are both rejected.
        long headerDate = intent.getLongExtra("header_date", -1);
        if (headerDate == -1) {
            AppLogger.error(LOG_TAG, "handlePriorIntent - Invalid header date");
            return;
        }

        String action = intent.getAction();
        ContentQuery query;
        Collection<String> references;
        ContentQuery mcpContentQuery = intent.getParcelableExtra("prior_mcp_content_query");

        // Without the MCP query, the prior_content_query extra is used and its rows are filtered
        // by mime_type. With the MCP query, the intent's MIME type picks the table instead.
        if(mcpContentQuery == null)
        {
            query = intent.getParcelableExtra("prior_content_query");
            if (query == null) {
                AppLogger.error(LOG_TAG, "handlePriorIntent - Invalid query");
                return;
            }
            references = collectPriorItems(query, headerDate);
        }
        else {
            String type = intent.getType();
            if (type == null) {
                AppLogger.error(LOG_TAG, "handlePriorIntent - Missing mime type");
                return;
            } else if (actionHandler.deleteMatching(action, mcpContentQuery, headerDate)) {
                sendClearNotification();
                return;
            }

            references = buildEntityUris(action, type, mcpContentQuery, headerDate);
        }

        // An empty result returns before any batch is built and before any clear notification is
        // sent.
        if (references.isEmpty()) {
            AppLogger.warn(LOG_TAG, "handlePriorIntent - No entities to process");
            return;
        }

        executePriorAction(action, references);
        sendClearNotification();

    }

    protected void handleItemIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        // Rejects a missing data URI and any URI the matcher does not map to 1.
        if (uri == null || uriMatcher.match(uri) != 1) {
            AppLogger.warn(LOG_TAG, "Invalid URI: %s", uri);
            return;
        }

        String action = intent.getAction();
        // An empty or unlisted action changes nothing here, yet the clear notification below is
        // still sent.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE":
                    // Delete goes through onUriChanged. Read and unread go through notifyChange
                    // with true and false respectively.
                    actionHandler.onUriChanged(uri);
                    break;
                case "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ":
                    actionHandler.notifyChange(uri, true);
                    break;
                case "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD":
                    actionHandler.notifyChange(uri, false);
                    break;
            }
        }

        sendClearNotification();
    }

    private Collection<String> collectPriorItems(ContentQuery query, long date) {
        // A HashSet, so a URI seen on several rows is kept once, and the cursor's order is lost.
        Collection<String> uris = new HashSet<>();

        StringBuilder selection = new StringBuilder(query.getSelection());
        // The date is concatenated into the SQL. For example, selection "read=0" and date 1700
        // give "read=0 AND timestamp < 1700". The query's own selection args are passed through
        // unchanged.
        selection.append(" AND timestamp < " + date);

        Cursor cursor = getContentResolver().query(
                query.getUri(),
                query.getProjection(),
                selection.toString(),
                query.getSelectionArgs(),
                query.getSortOrder()
        );

        if (cursor != null) {
            try {
                int mime_type_index = cursor.getColumnIndex("mime_type");
                int uri_index = cursor.getColumnIndex("uri");
                while (cursor.moveToNext()) {
                    String mime_type = cursor.getString(mime_type_index);
                    // Keeps only single messages and conversations; rows with any other MIME type
                    // are skipped.
                    if(mime_type.equals("vnd.android-dir/mms-sms") ||
                            mime_type.equals("vnd.android-dir/mms-sms-conversation")) {
                        uris.add(cursor.getString(uri_index));
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.error(LOG_TAG, "packPriorItemsData - Null prior items cursor!");
        }

        return uris;
    }

    private Collection<String> buildEntityUris(String action, String type, ContentQuery query, long date) {
        // Any type other than the conversation MIME type, including an unexpected one, reads from
        // the message table.
        Uri uri = type.equals("vnd.android-dir/mms-sms-conversation") ?
                MessageContract.ConversationTable.CONTENT_URI :
                MessageContract.MessageTable.CONTENT_URI;

        Collection<String> entityUris = new ArrayList<>();

        String selection = buildPriorSelection(action, uri, query.getSelection(), date);

        String[] projection = {"entity_uri"};
        // No sort order is given, so rows come back in whatever order the provider chooses.
        Cursor cursor = getContentResolver().query(uri, projection, selection, query.getSelectionArgs(), null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String entityUri = cursor.getString(0);
                    // The contains check on an ArrayList drops duplicates while keeping first-seen
                    // order. Its cost grows with the square of the row count.
                    if (!entityUris.contains(entityUri)) {
                        entityUris.add(entityUri);
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.error(LOG_TAG, "buildEntityUris - Null cursor!");
        }

        return entityUris;
    }

    protected void executePriorAction(String action, Collection<String> uris) {
        ArrayList<BatchOperation> batch;
        // DELETE_PRIOR builds its batch with queryEntities. Any other action, such as
        // MARK_PRIOR_READ, uses queryEntitiesForAccount.
        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
            batch = actionHandler.queryEntities(uris);
        } else {
            batch = actionHandler.queryEntitiesForAccount(uris);
        }

        // An empty batch skips the provider call. A failure while applying is logged and not
        // rethrown, so handlePriorIntent still goes on to send the clear notification.
        if (!batch.isEmpty()) {
            try {
                BatchExecutor.applyBatch(getContentResolver(), actionHandler.getAuthority(), batch);
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, "executePriorAction, error: %s", e);
            }
        }
    }

    private void sendClearNotification() {
        String packageName = Telephony.Sms.getDefaultSmsPackage(this);
        // With no default SMS app there is no package to name, so nothing is sent.
        if (TextUtils.isEmpty(packageName)) {
            AppLogger.warn(LOG_TAG, "No default SMS package found");
            return;
        }

        Intent intent = new Intent("com.garrobex.intent.action.PIM_ACTION_NOTIFICATION_CLEAR");
        // Addresses an explicitly named service in another package. The default SMS package
        // travels to it as an extra.
        intent.setClassName("com.garrobex.infrastructure", "com.garrobex.bbsis.service.SocialMessageService");
        intent.putExtra("com.garrobex.intent.extra.PIM_EXTRA_NOTIFICATION_PACKAGE", packageName);
        startService(intent);
    }

    /**
     * Static and without side effects, so it can be called without a service instance. Example:
     * selection "a=1", the conversation URI, date 500 and MARK_PRIOR_READ give "a=1 AND
     * mime_type='vnd.android-dir/mms-sms-conversation' AND last_message_timestamp < 500 AND
     * state&128!=0". A URI matching neither table gets at most the state clause.
     */
    static String buildPriorSelection(String action, Uri uri, String selection, long date) {
        StringBuilder selectionBuilder = new StringBuilder(selection);

        // Conversations are filtered by their last message, messages by their own timestamp.
        if(uri.equals(MessageContract.ConversationTable.CONTENT_URI)) {
            selectionBuilder.append(" AND mime_type='vnd.android-dir/mms-sms-conversation'");
            selectionBuilder.append(" AND last_message_timestamp < " + date);
        } else if(uri.equals(MessageContract.MessageTable.CONTENT_URI)) {
            selectionBuilder.append(" AND mime_type='vnd.android-dir/mms-sms'");
            selectionBuilder.append(" AND timestamp < " + date);
        }

        // Only match items whose state has bit 128 set
        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
            selectionBuilder.append(" AND state&128!=0");
        }

        return selectionBuilder.toString();
    }

}
