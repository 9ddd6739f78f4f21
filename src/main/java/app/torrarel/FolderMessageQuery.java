/*
 * Reads one folder's messages for sync from the message provider, keyed by the folder's id. Dirty
 * messages outside deleted states 1 and 4 are split into local-only ones (no remote_id) and
 * server-known ones (with remote_id), each loaded with contacts, attachments and bodies. Messages
 * in deleted states 1 or 4 are returned as remote-id and row-id pairs, and a separate check
 * reports whether any synced message is in state 4. A null cursor yields an empty list or false.
 */
package app.torrarel;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import app.galsarel.provider.MessageContract;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;

public final class FolderMessageQuery {

  public static ArrayList<MessageValue> getDirtyLocalMessages(Context context,
                                                              FolderValue folderValue) {
    ArrayList<MessageValue> messageValues = new ArrayList<MessageValue>();
    try (Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.messageUri, MessageContract.MessageTable.messageProjection,
        "folder_id=? AND dirty=1 AND deleted"
            + " NOT IN (1,4) AND remote_id IS NULL", new String[]{Long.toString(folderValue.id)}, null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          // Each row is turned into a MessageValue at the current cursor position, then its
          // contacts, attachments and bodies are filled in through the context before it is added.
          MessageValue messageValue = new MessageValue(cursor);
          messageValue.refreshContacts(context);
          messageValue.refreshAttachments(context);
          messageValue.refreshBodies(context);
          messageValues.add(messageValue);
        }
      }
    }

    return messageValues;
  }

  /**
   * Same as getDirtyLocalMessages, except that only rows already carrying a remote_id are kept.
   */
  public static ArrayList<MessageValue> getDirtyServerMessages(Context context,
                                                               FolderValue folderValue) {
    ArrayList<MessageValue> messageValues = new ArrayList<MessageValue>();
    try (Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.messageUri, MessageContract.MessageTable.messageProjection,
        "folder_id=? AND dirty=1 AND deleted"
            + " NOT IN (1,4) AND remote_id IS NOT NULL", new String[]{Long.toString(folderValue.id)}, null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          MessageValue messageValue = new MessageValue(cursor);
          messageValue.refreshContacts(context);
          messageValue.refreshAttachments(context);
          messageValue.refreshBodies(context);
          messageValues.add(messageValue);
        }
      }
    }

    return messageValues;
  }


  /**
   * Rows without a remote_id are skipped, so a deleted message that never reached the server is
   * left out. Each pair holds (remote_id, _id) in that order.
   */
  public static ArrayList<Pair<String, Long>> getDeletedMessageIds(Context context,
                                                                   FolderValue folderValue) {
    ArrayList<Pair<String, Long>> messageIds = new ArrayList<>();
    try (Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.messageUri, MessageContract.MessageTable.syncProjection,
        "folder_id=? AND deleted IN (1,4)", new String[]{Long.toString(folderValue.id)}, null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
          if (remoteId == null) {
            continue;
          }
          long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
          messageIds.add(new Pair<>(remoteId, messageId));
        }
      }
    }

    return messageIds;
  }

  /**
   * Each row has its remote_id and deleted value tested again, and the method returns true at the
   * first row with a remote_id and deleted equal to 4. It returns false when no row passes both
   * tests.
   */
  public static boolean hasDeletedSyncedMessages(Context context, FolderValue folderValue) {
    try (Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.messageUri, MessageContract.MessageTable.syncProjection,
        "folder_id=? AND deleted = 4", new String[]{Long.toString(folderValue.id)}, null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
          if (remoteId == null) {
            continue;
          }
          int deletedById = cursor.getInt(cursor.getColumnIndex("deleted"));
          if (deletedById != 4) {
            continue;
          }
          return true;
        }
      }
    }

    return false;
  }

}
