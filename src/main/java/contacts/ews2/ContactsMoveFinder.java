/*
 * Finds contacts that were moved between folders on the device and need the same move on the
 * server. loadItems scans the account's dirty raw contacts and reads each one's local destination
 * folder from its folder data row. It then asks the server, through the EwsClient passed in with
 * setService, which folder the item is in now. When the two local folder ids differ, it records a
 * ContactMove that carries the item id, change key and folder details. The MoveItemGrouper base
 * class calls createGroup to pair a move with an ItemId in a ProfileTaskGroup.
 */
package contacts.ews2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.common.AppLogger;
import app.torrarel.ContactSyncOps;
import app.folder.MoveItemGrouper;
import app.html.Entity2;
import app.job.ProfileTaskGroup;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;

import folder.util.FolderUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactsMoveFinder extends MoveItemGrouper<ContactsMoveFinder.ContactMove, ProfileTaskGroup>
{
	/**
	 * Passes contact id, remote item id, source folder, destination folder and change key to
	 * Entity2 in that order. It adds no state of its own.
	 */
	public static class ContactMove extends Entity2 {
		public ContactMove(long contactId, String contactItemId, long srcFolderId, long destFolderId, String changeKey) {
			super(contactId, contactItemId, srcFolderId, destFolderId, changeKey);
		}
	}
	
	/**
	 * This is restored once in the constructor from accountId, and every provider and folder
	 * lookup in loadItems uses it.
	 */
	private final Account account;
	/**
	 * This stays null until setService is called, and while it is null loadItems finds nothing.
	 */
	private EwsClient service;

	public ContactsMoveFinder(Context context, long accountId, int folderType) {
		super(context, accountId, folderType);
		account = Account.restoreAccount(context, accountId);
	}

	/**
	 * Returns an empty list when no service is set. For each dirty contact, a missing folder row,
	 * an unknown folder, a "-1_" id, a server error or an unmapped server folder skips the
	 * contact. Only contacts whose server folder differs from their local folder become moves.
	 */
	@Override
	protected ArrayList<ContactMove> loadItems() {
		ArrayList<ContactMove> moves = new ArrayList<ContactMove>();
		// Returning early avoids any provider query when no server connection is set.
		if (service == null) return moves;
		
		AppLogger.debug("EWS", "ContactsMoveFinder.getMoves()");
		
		//	find dirty contacts
		Iterator<Entity> it = ContactSyncOps.getDirtyRawContactEntities(context, account, "com.garrobex.ews");
		while (it.hasNext()) {
			Entity entity = it.next();
			ContentValues values = entity.getEntityValues();
			long destFolderId = -1;
			String contactItemId = values.getAsString(ContactsContract.RawContacts.SOURCE_ID);
			
			String xuid = null;
			String ckey = null;
			
			//	look for the contact's folder row
			AppLogger.debug("EWS", "remote ID: %s", contactItemId);
			Iterator<NamedContentValues> dit2 = entity.getSubValues().iterator();
			while (dit2.hasNext()) {
				NamedContentValues sub = dit2.next();
				ContentValues dvals = sub.values;
				String mtype = dvals.getAsString(ContactsContract.Data.MIMETYPE);
				
				if ("vnd.android.cursor.item/vnd.bb.contacts-folder".equals(mtype)) {
					String data = dvals.getAsString(ContactsContract.Data.DATA1);
					if (TextUtils.isEmpty(data)) { //	no folder id stored: look the folder up by type
						// The folder is looked up by the fixed type the code passes, and the
						// folder's remote id and entity URI are taken for the move.
						FolderValue folder = FolderUtils.getFolderByType(context, account.id, 42);
						destFolderId = folder != null ? folder.id : -1;
						ckey = folder != null ? folder.remoteId : null;
						xuid = folder != null ? String.valueOf(folder.entityUri) : null;
					}
					else {
						// DATA1 must be a decimal local folder id, and other text throws
						// NumberFormatException out of loadItems. The id counts only if a folder
						// with that id is found; otherwise it becomes -1 and the contact is
						// skipped below.
						destFolderId = Long.parseLong(data);
						FolderValue folder = FolderValue.findById(context, destFolderId, true);
						destFolderId = folder != null ? destFolderId : -1;
						ckey = folder != null ? folder.remoteId : null;
						xuid = folder != null ? String.valueOf(folder.entityUri) : null;
					}
					break;
				}
			}
			
			//	if contact not in an ews folder ignore it
			if (destFolderId == -1) continue;
			
			//	skip remote ids starting with "-1_"
			if (contactItemId != null && contactItemId.startsWith("-1_")) continue;
			
			EwsContact item; 
			try {
				// Each dirty contact costs one server round trip. A ServiceException skips just
				// this contact, and the scan goes on with the others.
				item = service.getItem(contactItemId);
			}
			catch (ServiceException e) {
				AppLogger.error("EWS", e, "Error getting contact from itemId");
				continue;
			}
			String ewsFolderId = item.getParentFolderId().getUniqueId();
			// Translates the server's parent folder id into a local folder id, so it can be
			// compared with destFolderId.
			long srcFolderId = app.torrarel.FolderUtils.getIdByRemoteId(context, account.id, ewsFolderId);
			if (srcFolderId == FolderUtils.NO_ID) continue;			
			
			//	check for a move
			if (destFolderId != srcFolderId) {	//	moved contact
				// For example, if the folder row stores 12 and the server folder maps to local id
				// 7, the move runs from folder 7 to folder 12.
				long contactId = entity.getEntityValues().getAsLong(BaseColumns._ID);
				contactItemId = item.getId().getUniqueId();
				AppLogger.debug("EWS", "Moving contact ID %d from srcFolder %d to destFolder %d", contactId, srcFolderId, destFolderId); 
				
				// The item id and change key come from the freshly fetched server item, not from
				// the stored SOURCE_ID, so the move uses the server's current values.
				ContactMove move = new ContactMove(contactId, contactItemId, srcFolderId, destFolderId, item.getId().getChangeKey());
				move.setSummary(item.getParentFolderId().getUniqueId());	//	set remote Folder id
				move.setMimeType(ckey);	//	set folder key
				move.setUrl(xuid);	//	set folder guid
				moves.add(move);
			}
		}
		
		return moves;
	}

	/**
	 * Wraps the found move and the given ItemId in a new ProfileTaskGroup and adds no other logic.
	 */
	@Override
	protected ProfileTaskGroup createGroup(ContactMove move, ItemId move2) {
		return new ProfileTaskGroup(move, move2);
	}

	/**
	 * This must be called before loadItems, because without a service no moves are ever found.
	 */
	public void setService(EwsClient service) {
		this.service = service;
	}
}
