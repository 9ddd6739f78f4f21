/*
 * Applies one page of server folder changes to the local contacts provider by queuing batch
 * operations into the inherited changeBuffer. Contacts become raw contacts, rebuilt from a copy
 * reloaded from the server, and distribution lists become contact groups whose change key is kept
 * in the sync1 column. Adds skip items already stored locally, and updates skip items with no
 * local row or an unchanged change key. Deletes try a raw contact first, then a group. The id of
 * each distribution list fetched is recorded, and commit passes those ids in the result extras
 * after the inherited commit has run.
 */
package contacts.ews;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.common.Logger2;

import app.torrarel.ContactSyncOps;
import app.torrarel.ContactsSync;
import app.torrarel.FolderUtils;

import app.groups.GroupMemberUtils;

import app.job.TaskResult;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.BatchOperation;

import ews.ContactSync;

import ews.sync2.FolderSyncOperation;

import exchange.ews.ChangeItem;
import exchange.ews.Contact;
import exchange.ews.DistributionList;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;
import exchange.ews.SyncFolderItemsResponse;

import java.util.ArrayList;

public class ContactsSyncResponseParser extends FolderSyncOperation {

    /**
     * Set only after a distribution list was fetched from the server without a ServiceException;
     * commit uses it to decide whether to publish the list ids.
     */
    private boolean distributionListsLoaded;
    /**
     * Unique ids of every distribution list handled by this instance, gathered across all add and
     * update calls alike.
     */
    ArrayList<String> remoteListIds = new ArrayList<String>();

    public ContactsSyncResponseParser(Context context, EwsClient connection, Account account, FolderValue folder, String currentSyncKey, Bundle results) {
        super(context, connection, account, folder, currentSyncKey, results);
    }

    /**
     * A null entity means the contact is new, so the raw contact insert is queued ahead of every
     * other operation for it. From processAdd, rawContactId is changeBuffer.count, which is the
     * position that insert takes in the buffer.
     */
    private void applyContactEntity(Contact contact, Entity contactEntity, int rawContactId) {
        if (contactEntity == null) {
            changeBuffer.add(new BatchOperation(ContactSyncOps.newRawContactInsert(contact.getId().getUniqueId(),
                    account.getEmailAddress(), "com.garrobex.ews")));
        }

        // Queued after the optional insert, so the raw contact row sits ahead of the folder data
        // that refers to rawContactId.
        BatchOperation operation = ContactSyncOps.buildFolderData(contactEntity, folder, rawContactId);

        if (operation != null) {
            changeBuffer.add(operation);
        }

        ContactEntityBuilder.buildContact(contact, contactEntity, rawContactId, changeBuffer, connection);
        ContactSyncOps.queueDeleteSubValues(changeBuffer, contactEntity, null, rawContactId, false);
        // Called last, once every operation for this contact has been queued.
        changeBuffer.checkpoint(ContactsContract.AUTHORITY_URI);
    }

    private void addDistributionList(DistributionList list) {
        String title = list.getDisplayName();
        String sourceId = list.getId().getUniqueId();
        String syncValue = list.getId().getChangeKey();

        // Recorded whether or not it is stored, as in updateDistributionList. -1 means no group
        // holds this source id. Only then is a group inserted, so a list already stored is never
        // inserted twice.
        remoteListIds.add(sourceId);
        int rawContactId = ContactsSync.getGroupIdBySourceId(context, sourceId);
        if (rawContactId == -1) {
            ContactSyncOps.addGroupInsert(account.emailAddress, title, sourceId, syncValue, changeBuffer, "com.garrobex.ews");
        }
    }
    /**
     * Reads the group's sync1 column, where the change key is stored, and compares it with
     * syncValue. A null cursor, a missing row or a stored null all give false, so the caller then
     * treats the group as changed.
     */
    private boolean hasSyncValue(int groupId, String syncValue) {
        try (final Cursor cursor = context.getContentResolver().query(ContactsSync.
                getGroupUriById(groupId), new String[] { "sync1" }, null, null,
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                String cursorValue = cursor.getString(0);
                return syncValue.equals(cursorValue);
            }
            return false;
        }
    }

    private void updateDistributionList(DistributionList list) {
        String title = list.getDisplayName();
        String sourceId = list.getId().getUniqueId();
        String syncValue = list.getId().getChangeKey();

        remoteListIds.add(sourceId);

        int groupId = ContactsSync.getGroupIdBySourceId(context, sourceId);
        // Only groups already stored are touched; a list with no local group is recorded above but
        // not inserted. Example: stored sync1 "a" and server change key "b" queue an update of
        // title and sync1, while equal keys queue nothing.
        if (groupId > 0 && !hasSyncValue(groupId, syncValue)) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(
                    ContactsSync.getGroupUriById(groupId));
            ContentValues cv = new ContentValues(1);
            cv.put(ContactsContract.Groups.TITLE, title);
            cv.put(ContactsContract.Groups.SYNC1, syncValue);
            op.withValues(cv);
            changeBuffer.add(new BatchOperation(op.build()));
        }
    }

    @Override
    protected void processAdd(EwsContact item) {
        if (item instanceof Contact) {
            Contact contact = ContactSync.reloadContact((Contact) item, connection);
            try (Cursor cursor = ContactSyncOps.queryRawContactBySourceId(context,
                    contact.getId().getUniqueId(), account.getEmailAddress(), "com.garrobex.ews")) {

                // A null cursor counts as no match. When a raw contact with this source id already
                // exists nothing is queued, so a repeated add creates no duplicate.
                if (cursor == null || !cursor.moveToFirst()) {
                    applyContactEntity(contact, null, changeBuffer.count);
                }
            }
        } else if (item instanceof DistributionList) {
            try {
                // On ServiceException the list is only logged: it is not recorded and
                // distributionListsLoaded keeps its value.
                addDistributionList(connection.fetchFolder(item.getId()));
                distributionListsLoaded = true;
            } catch (ServiceException e) {
                Logger2.warn("EWS", "unable to load Distribution List.");
            }
        }
    }

    @Override
    protected void processReadFlag(ChangeItem change) {
        // Read-flag changes have no effect on contacts; only a warning is logged.
        Logger2.warn("EWS", "ContactsSyncResponseParser.parseChange not implemented");
    }

    @Override
    protected void processDelete(ItemId sourceId) {
        // A server id is looked up as a raw contact first and as a group only when no raw contact
        // matches; an id matching neither is ignored.
        int rawContactId = ContactsSync.getRawContactIdBySourceId(context, sourceId.getUniqueId());
        if (rawContactId > 0) {
            // This call runs at once against the provider, while the delete below is only queued,
            // so it always happens before the raw contact is removed.
            GroupMemberUtils.createHiddenContactForRawContact(context, rawContactId);
            changeBuffer.add(new BatchOperation(
                    ContentProviderOperation.newDelete(ContactsSync.getRawContactUriById(
                            rawContactId))));
        } else {
            int groupId = ContactsSync.getGroupIdBySourceId(context, sourceId.getUniqueId());
            if(groupId > 0) {
                changeBuffer.add(new BatchOperation(
                        ContentProviderOperation.newDelete(ContactsSync.getGroupUriById(groupId))));
            }
        }
    }

    @Override
    protected void processUpdate(EwsContact item) {
        if (item instanceof Contact) {
            Contact contact = (Contact) item;
            int rawContactId = ContactsSync.getRawContactIdBySourceId(context, contact.getId().getUniqueId());

            String sourceId = item.getId().getUniqueId();
            // The server copy is reloaded only when the stored sync value differs from the change
            // key, and TextUtils.equals treats two nulls as equal. Contacts with no local raw
            // contact are skipped, not inserted.
            if (rawContactId > 0 && !TextUtils.equals(contact.getId().getChangeKey(), ContactSync.findSyncValue(context, sourceId))) {
                Contact serverContact = ContactSync.reloadContact(contact, connection);
                Entity contactEntity = ContactSyncOps.findEntityBySourceId(context, sourceId,
                        account.getEmailAddress(), "com.garrobex.ews");
                applyContactEntity(serverContact, contactEntity, rawContactId);
            }
        } else if (item instanceof DistributionList) {
            try {
                updateDistributionList(connection.fetchFolder(item.getId()));
                distributionListsLoaded = true;
            } catch (ServiceException e) {
                Logger2.warn("EWS", "unable to load Distribution List.");
            }
        }
    }

    @Override
    public TaskResult commit(SyncFolderItemsResponse response) {

        // For a folder of type 51 whose parent passes the hasTypeByRemoteId check, an empty
        // TaskResult is returned and super.commit is never called, so nothing queued for this
        // folder goes through it.
        if (folder.type == 51 &&
                FolderUtils.hasTypeByRemoteId(context, account.id,
                folder.parentRemoteId)) {
            Logger2.info("EWS", "ContactsSyncResponseParser: skipping deleted user contacts folder");
            return new TaskResult();
        }
        TaskResult result = super.commit(response);

        // The ids go out only if at least one list fetch succeeded; they include lists that were
        // added, updated or left unchanged.
        if (distributionListsLoaded) {
            result.extras.putBoolean("__resolve_pdls__", true);
            result.extras.putStringArrayList("__pdl_remote_ids__", remoteListIds);
        }
        return result;

    }

}
