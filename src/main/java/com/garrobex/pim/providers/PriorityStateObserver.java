/*
 * Keeps priority_state values in the entity, conversation, message and sender tables in step with
 * changes reported to this observer. A notification carrying the reset URI sets priority_state to
 * 0 on every row of those four tables. Any other URI is read as a single priority row, and its
 * state is copied to the matching entity record and, for four mime types, to the matching item
 * row.
 */
package com.garrobex.pim.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.OperationCanceledException;

import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.priority.provider.PriorityContract;
import com.garrobex.priority.provider.PriorityStateWatcher;

import app.galsarel.provider.MessageContract;

public class PriorityStateObserver extends ContentObserver {

  private final Context context;
  private final PriorityStateWatcher priorityHelper;

  public PriorityStateObserver(Handler handler, Context ctx) {
    super(handler);
    this.context = ctx;
    priorityHelper = new PriorityStateWatcher(ctx);
  }

  /**
   * Clears priority_state to 0 on every row of the entity, conversation, message and account
   * tables, since each update passes no selection.
   */
  private void updateAllPriorities() {
    ContentResolver cr = context.getContentResolver();
    updatePriority(cr, com.garrobex.datagraph.provider.DatagraphContract.entityUri);
    updatePriority(cr, buildConversationUri());
    updatePriority(cr, MessageContract.MessageTable.CONTENT_URI);
    updatePriority(cr, MessageContract.AccountTable.CONTENT_URI);
  }

  private void updatePriority(ContentResolver cr, Uri uri) {
    ContentValues cv = new ContentValues();
    cv.put("priority_state", 0);
    context.getContentResolver().update(uri, cv, null, null);
  }

  /**
   * Conversation updates go through this URI. Its updateConversation=true query parameter is kept
   * when an id is appended for a single conversation.
   */
  private Uri buildConversationUri() {
    return MessageContract.ConversationTable.CONTENT_URI.buildUpon().appendQueryParameter("updateConversation", Boolean.TRUE.toString()).build();
  }

  /**
   * Reads account_id, duid and priority_state from the first row at the notified URI and pushes
   * them out. Nothing is updated if the URI has no matching mime type, the result is null or
   * empty, or the query is cancelled.
   */
  private void updateFromUri(Uri resolvedUri) {
    String mimeType = PriorityContract.getMatchingMimeType(resolvedUri);
    if (mimeType != null) {
      long accountId = 0;
      long duid = 0;
      long priorityState = 0;

      try (Cursor c = context.getContentResolver().query(resolvedUri, PriorityContract.COLUMNS, null, null, null)) {
        // nothing to update without a row
        if (c == null || !c.moveToFirst()) {
          return;
        }
        accountId = c.getLong(c.getColumnIndex("account_id"));
        duid = c.getLong(c.getColumnIndex("duid"));
        priorityState = c.getLong(c.getColumnIndex("priority_state"));
      } catch (OperationCanceledException e) {
        /* ignore */
        return;
      }

      // The entity record is updated first and the item row second, both with the same three
      // values read above.
      updateMessagePriority(mimeType, accountId, duid, priorityState);
      updateItemPriority(mimeType, accountId, duid, priorityState);
    }
  }

  private void updateMessagePriority(String mimeType, long accountId, long duid, long priorityState) {
    // put the priority state onto the entity content provider record
    String[] args = {
        mimeType,
        Long.toString(accountId),
        Long.toString(duid)
    };

    ContentValues values = new ContentValues();
    values.put("priority_state", priorityState);

    context.getContentResolver().update(DatagraphContract.entityUri, values,
        "mime_type=? AND account_id=? AND duid=?", args);
  }

  private void updateItemPriority(String mimeType, long accountId, long duid, long priorityState) {
    Uri uri;

    // Only these four mime types have an item row. Email and meeting messages share the message
    // table, and any other type updates just the entity record.
    if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
      uri = ContentUris.withAppendedId(buildConversationUri(), duid);
    } else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
      uri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, duid);
    } else if ("vnd.android.cursor.item/vnd.bb.meeting-message".equals(mimeType)) {
      uri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, duid);
    } else if ("vnd.android.cursor.item/vnd.bb.email-sender".equals(mimeType)) {
      // Sender rows are addressed by duid and then account id; for example, duid 12 and account 3
      // give the account table URI followed by /12/3.
      uri = ContentUris.withAppendedId(ContentUris.withAppendedId(MessageContract.AccountTable.CONTENT_URI, duid), accountId);
    } else {
      //dont update for any other mime type
      return;
    }

    ContentValues values = new ContentValues(1);
    values.put("priority_state", priorityState);
    context.getContentResolver().update(uri, values, null, null);
  }

  protected Uri getBaseUri() {
    return PriorityContract.BASE_URI;
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    super.onChange(selfChange, uri);
    // Reset notifications use a dedicated URI, and every other URI is treated as pointing at a
    // single priority row.
    if (PriorityContract.ResetContract.RESET_URI.equals(uri)) {
      updateAllPriorities();
    } else {
      updateFromUri(uri);
    }
  }
}
