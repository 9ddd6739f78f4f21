package contacts.ews;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import app.galsarel.provider.UriUtils;
import app.job.TaskGroup;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import contacts.ews2.ContactsMoveFinder;

import crypto.BatchOperation;

import ews.sync2.FolderMoveOperation;

import exchange.ews.EwsClient;
import exchange.ews.ItemId;

/**
 * Stores the EWS item id and the folder of a contact in the contacts provider.
 */
public class FolderContactSync extends FolderMoveOperation {
  
  /**
   * @param context The application's context.
   * @param client The EwsClient to get information from.
   * @param account The account information.
   * @param value The folder's value data.
   */
  public FolderContactSync(Context context, EwsClient client, Account account, FolderValue value,
      String name, TaskGroup<ContactsMoveFinder.ContactMove> callback) {
    super(context, client, account, value, name, callback);
  }
  
  @Override
  protected void onItemMovedWithResult(long id, ItemId result) {
    // Both updates are only queued in changeBuffer; nothing is written to the provider here. The
    // first stores the item id and change key returned by the move.
    ContentValues values = new ContentValues(2);
    values.put(RawContacts.SOURCE_ID, result.getId());
    values.put(RawContacts.SYNC4, result.getChangeKey());
    changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
        UriUtils.buildSyncUri(RawContacts.CONTENT_URI, id, true))
        .withValues(values).build()));
    values = new ContentValues(1);
    // The folder id is recorded only for folders of type 51. Any other type stores an empty
    // string, not null, in the folder data row.
    if (folder.type == 51) {
      values.put(Data.DATA1, String.valueOf(folder.id));
    } else {
      values.put(Data.DATA1, "");
    }
    changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
        .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
            new String[] {String.valueOf(id), "vnd.android.cursor.item/vnd.bb.contacts-folder"})
        .withValues(values).build()));
    
  }
  
  @Override
  protected void onItemMoved(long id) {
    // Empty
  }
}
