/*
 * Sends pending local moves of messages, notes, tasks and contacts to EWS, one kind after another
 * in that order. For each kind, a syncer created with a kind code groups pending moves by source
 * folder id. A FolderMoveOperation is built for each folder, and moveItem is called for each item
 * in the group. moveItem selects each item whose move fails in its group. After the loop, the
 * selected items get kind-specific handling: reverting messages with a toast, reapplying mailbox
 * keys for notes and tasks, and rewriting folder data for contacts. If a group isn't of the
 * expected class, the cast throws. That ends the loop for that kind only, after the groups already
 * handled.
 */
package app.ews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.LongSparseArray;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;

import app.common.Logger2;
import contacts.ews2.ContactsMoveFinder;
import ews.SyncHelper;
import exchange.ews.EmptyItemResponse;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;
import app.folder.MoveItemGrouper;
import folder.util.FolderUtils;
import folder.util.MoveRevertHelper;
import app.job.ChatTaskGroup;
import app.job.ContactTaskGroup;
import app.job.FileTaskGroup;
import app.job.ProfileTaskGroup;
import app.job.TaskGroup;
import app.job.TaskResult;
import notes.sync2.NoteMover;
import app.notification4.AccountNotifier;
import app.galsarel.provider.MessageContract;
import ews.sync2.FolderMoveOperation;
import app.taskmove.TaskMoveSync;

public class Move extends ServiceCommand {

    public Move(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    /**
     * Unlike the other kinds, the contacts syncer is given the service before it builds groups.
     * The folder operation also receives the service instead of null, and there is no early return
     * for an empty group list.
     */
    private void moveContactsFolders() {

        MoveItemGrouper syncer =  SyncHelper.createSyncer(context, account.id, 42);
        ((ContactsMoveFinder)syncer).setService(service);
        LongSparseArray groups = syncer.buildGroups();

        try {
            // Each key is a source folder id, used to load the folder items are leaving.
            for(int i = 0; i < groups.size(); i++) {
                ProfileTaskGroup group       = (ProfileTaskGroup) groups.valueAt(i);
                long             designator  = groups.keyAt(i);
                FolderValue      from        = FolderValue.findById(context, designator, true);

                FolderMoveOperation operation = SyncHelper.createFolderSync(context, service, account, from, ContactsContract.AUTHORITY, group);
                // The position j identifies the item to both the operation and the group, so
                // selection and getItemId refer to the same entry.
                for(int j = 0; j < group.owners.size(); j++) {
                    ItemId id = group.owners.get(j);
                    moveItem(id, j, group, from, operation);
                }
                // Contacts whose move failed get their raw contact label and folder data row
                // rewritten.
                if(!group.getSelected().isEmpty()) {
                    updateContactFolders(group.getSelected());
                }
            }
        } catch (ClassCastException e) {
            Logger2.warn("EWS", "ContactsMoveFinder returned MoveOps not of type TaskMoveOp");
        }
    }

    private void moveMessages() {

        MoveItemGrouper syncer =  SyncHelper.createSyncer(context, account.id, 21);
        LongSparseArray groups = syncer.buildGroups();

        // Nothing is pending for messages, so no folder operation is built.
        if (groups.size() == 0) {
            return;
        }

        try {
            for(int i = 0; i < groups.size(); i++) {
                ContactTaskGroup group       = (ContactTaskGroup) groups.valueAt(i);
                long             designator  = groups.keyAt(i);
                FolderValue      from        = FolderValue.findById(context, designator, true);

                // Messages, notes and tasks pass null for the service here; only contacts pass it.
                FolderMoveOperation operation = SyncHelper.createFolderSync(context, null, account, from, MessageContract.AUTHORITY, group);
                for(int j = 0; j < group.owners.size(); j++) {
                    ItemId id = group.owners.get(j);
                    moveItem(id, j, group, from, operation);
                }
                // Failed message moves are reverted locally, and a toast reports how many were
                // reverted.
                if(group.getSelected().size() > 0) {
                    MoveRevertHelper.revertMoves(context, group.getSelected());
                    AccountNotifier.showToastForState(context, group.getSelected().size());
                }
            }
        } catch (ClassCastException e) {
            Logger2.warn("EWS", "MessageMoveFinder returned MoveOps not of type MessageMoveOp");
        }
    }

    private void moveNotes() {
        MoveItemGrouper syncer =  SyncHelper.createSyncer(context, account.id, 46);
        LongSparseArray groups = syncer.buildGroups();

        if (groups.size() == 0) {
            return;
        }

        try {
            for(int i = 0; i < groups.size(); i++) {
                ChatTaskGroup group       = (ChatTaskGroup) groups.valueAt(i);
                long             designator  = groups.keyAt(i);
                FolderValue      from        = FolderValue.findById(context, designator, true);

                FolderMoveOperation operation = SyncHelper.createFolderSync(context, null, account, from, "com.garrobex.note.provider", group);
                for(int j = 0; j < group.owners.size(); j++) {
                    ItemId id = group.owners.get(j);
                    moveItem(id, j, group, from, operation);
                }
                if(group.getSelected().size() > 0) {
                    // Failed note moves have their mailbox keys reapplied through the content
                    // resolver.
                    NoteMover.applyMailboxKeys(context.getContentResolver(), group.getSelected());
                }
            }
        } catch (ClassCastException e) {
            Logger2.warn("EWS", "NotesMoveFinder returned MoveOps not of type NoteMoveOp");
        }
    }

    private void moveTasks() {

        MoveItemGrouper syncer =  SyncHelper.createSyncer(context, account.id, 43);
        LongSparseArray groups = syncer.buildGroups();


        if (groups.size() == 0) {
            return;
        }

        try {
            for(int i = 0; i < groups.size(); i++) {
                FileTaskGroup group       = (FileTaskGroup) groups.valueAt(i);
                long             designator  = groups.keyAt(i);
                FolderValue      from        = FolderValue.findById(context, designator, true);

                FolderMoveOperation operation = SyncHelper.createFolderSync(context, null, account, from, "com.garrobex.task.provider", group);
                for(int j = 0; j < group.owners.size(); j++) {
                    ItemId id = group.owners.get(j);
                    moveItem(id, j, group, from, operation);
                }
                if(group.getSelected().size() > 0) {
                    // Failed task moves are reapplied through TaskMoveSync.
                    TaskMoveSync.applyMailboxMoves(context.getContentResolver(), group.getSelected());
                }
            }
        } catch (ClassCastException e) {
            Logger2.warn("EWS", "TasksMoveFinder returned MoveOps not of type TaskMoveOp");
        }
    }

    /**
     * Fetches the server response for one item using the group's handle, then commits it through
     * the folder operation. An unsuccessful commit selects the item's index in the group, and so
     * does a ServiceException. Other exceptions are not caught here.
     */
    private void moveItem(ItemId id, int index, TaskGroup group, FolderValue from, FolderMoveOperation operation) {

        try {
            EmptyItemResponse response = service.getItemResponse(id, group.handle);
            // The operation is pointed at this index before commit, so the commit applies to this
            // item.
            operation.setItemId(index);
            if(!operation.commit(response).isSuccess()) {
                Logger2.warn("EWS", "Failed to moved message:%d from folder:%s moving back.", group.getItemId(index), FolderUtils.getFolderTypeName(from.type));
                group.select(index);
            }
        } catch (ServiceException e) {
            Logger2.errorFormatted("EWS", e, "Unable to move item, moving back to source folder code:%s error:%s", e.getErrorCode(), e.getMessage());
            group.select(index);
        }

    }

    /**
     * For each failed contact move, the raw contact with that id gets the move's label in SYNC4.
     * Its contacts-folder data row gets data1 set to the folder id when the folder found by
     * getCreated has type 51, and to an empty string otherwise.
     */
    private void updateContactFolders(ArrayList<ContactsMoveFinder.ContactMove> moved) {

        ContentResolver resolver = context.getContentResolver();
        for(ContactsMoveFinder.ContactMove move: moved) {
            ContentValues values = new ContentValues(1);
            values.put(ContactsContract.RawContacts.SYNC4, move.getLabel());

            resolver.update(ContactsContract.RawContacts.CONTENT_URI, values, ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(move.getId())});

            values = new ContentValues(1);

            FolderValue folder = FolderValue.findById(context, move.getCreated(), true);

            if(folder.type == 51) {
                values.put("data1", String.valueOf(folder.id));
            } else {
                values.put("data1", "");
            }
            resolver.update(ContactsContract.Data.CONTENT_URI, values, "raw_contact_id=? AND mimetype=?", new String[]{String.valueOf(move.getId()), "vnd.android.cursor.item/vnd.bb.contacts-folder"});
        }
    }

	/**
	 * Always returns a plain result; per-item failures are handled inside each kind's helper.
	 */
	@Override
	public TaskResult perform() {

        moveMessages();
        moveNotes();
        moveTasks();
        moveContactsFolders();

        return new TaskResult();

    }

	@Override
	public String getName() {
		return "Move";
	}

}
