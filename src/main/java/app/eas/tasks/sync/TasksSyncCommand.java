package app.eas.tasks.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.eas.command.SemicolonListCodec;
import app.eas.command.TimeConverter;
import app.galsarel.provider.UriUtils;
import app.tasks.Task;

import com.garrobex.email.utils.Utility;
import com.garrobex.task.provider.TaskContract;
import com.garrobex.wbxml.WbxmlParser;

import crypto.BatchOperation;

import eas.folder.sync.FolderSyncStatus;
import eas.parser.CollectionCommand;
import eas.sync.SyncBatch;

import email.config.AccountConfig;

import errors.SyncException;

import java.util.ArrayList;

/**
 * A CollectionCommand implementation to handle syncing tasks with EAS. The elements read are the
 * ones TasksSyncHandler writes on upsync.
 */
public class TasksSyncCommand extends CollectionCommand {

    protected final ArrayList<Task> addedTasks = new ArrayList<Task>();
    protected final ArrayList<Long> deletedTaskIds = new ArrayList<Long>();
    protected final ArrayList<Task> changedTasks = new ArrayList<Task>();

    public TasksSyncCommand(WbxmlParser parser, Context context, FolderSyncStatus status,
            SyncBatch batch, String folderString, long folderId, Account account, AccountConfig config) {
        super(parser, context, status, batch, folderString, folderId, account, config);
    }

    @Override
    public void logSyncKeyOperation() {
    }

    private long readDate() {
        return Utility.parseDateTimeToMillis(parser.getText());
    }

    private void parseBody(Task task) {
        while (parser.findTag(1098) != 3) {
            switch (parser.currentTag) {
            case 1094:
                task.bodyType = parser.getInt() == 2 ? 2 : 1;
                break;
            case 1099:
                task.body = parser.getText();
                break;
            default:
                parser.skip();
            }
        }
    }

    /**
     * Fills task from the application data; fields whose tags are absent keep their values.
     */
    private void parseTask(Task task) {
        while (parser.findTag(29) != 3) {
            switch (parser.currentTag) {
            case 608:
                task.subject = parser.getText();
                break;
            case 590:
                task.importance = parser.getInt();
                break;
            case 605:
                task.sensitivity = parser.getInt();
                break;
            case 603:
                task.reminderSet = parser.getInt() == 1;
                break;
            case 604:
                task.reminderDate = readDate();
                break;
            case 589:
                // TasksSyncHandler sends the UTC due date through utcToLocal.
                task.utcDueDate = TimeConverter.localToUtc(readDate());
                break;
            case 588:
                task.dueDate = readDate();
                break;
            case 607:
                task.utcStartDate = readDate();
                break;
            case 606:
                task.startDate = readDate();
                break;
            case 586:
                task.complete = parser.getInt() == 1;
                break;
            case 587:
                task.completedDate = readDate();
                break;
            case 581:
                task.body = parser.getText();
                break;
            case 1098:
                parseBody(task);
                break;
            case 584:
                task.tags = SemicolonListCodec.readSemicolonList(parser, 584, 585);
                break;
            default:
                parser.skip();
            }
        }
    }

    private ContentProviderOperation buildTaskOperation(Task task) {
        ContentProviderOperation.Builder builder;
        if (task.hasLocalId()) {
            builder = ContentProviderOperation.newUpdate(
                    UriUtils.buildSyncUri(TaskContract.CONTENT_URI, task.localId, true));
        } else {
            builder = ContentProviderOperation.newInsert(UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true));
        }
        builder.withValues(task.toContentValues());
        return builder.build();
    }

    /**
     * Operations are emitted as adds, then deletes, then changes, all through sync URIs.
     */
    @Override
    protected ArrayList<BatchOperation> buildOperations() {
        ArrayList<BatchOperation> ops = new ArrayList<BatchOperation>();
        for (Task task : addedTasks) {
            ops.add(new BatchOperation(buildTaskOperation(task)));
        }
        for (Long id : deletedTaskIds) {
            Uri uri = UriUtils.buildSyncUri(TaskContract.CONTENT_URI, id, true);
            ops.add(new BatchOperation(ContentProviderOperation.newDelete(uri).build()));
        }
        for (Task task : changedTasks) {
            ops.add(new BatchOperation(buildTaskOperation(task)));
        }
        return ops;
    }

    @Override
    protected void onAdd(String serverId) {
        // A server add for a task already stored for this account is handled as a change.
        if (queryTask(serverId) == null) {
            Task task = new Task();
            task.accountKey = folderId;
            task.mailboxKey = folder.id;
            task.syncValue2 = Long.toString(folder.id);
            task.syncServerId = serverId;
            parseTask(task);
            addedTasks.add(task);
        } else {
            onChange(serverId);
        }
    }

    @Override
    protected void onDelete(String serverId) {
        Task task = queryTask(serverId);
        if (task != null) {
            deletedTaskIds.add(task.localId);
        }
    }

    @Override
    protected void onChange(String serverId) {
        Task task = queryTask(serverId);
        if (task == null) {
            // A change for a task not stored here is taken as an add.
            onAdd(serverId);
            return;
        }
        task.dirty = false;
        parseTask(task);
        changedTasks.add(task);
    }

    /**
     * Returns the stored task for the server id within folderId's account, or null when none
     * matches; throws SyncException when the query gives no cursor.
     */
    protected Task queryTask(String serverId) {
        Cursor c = context.getContentResolver().query(TaskContract.CONTENT_URI, TaskContract.PROJECTION,
                "syncServerId=? and accountKey=?", new String[] {serverId, Long.toString(folderId)}, null);
        if (c == null) {
            throw new SyncException();
        }
        try {
            return c.moveToFirst() ? Task.CREATOR.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    @Override
    protected String getAuthority() {
        return "com.garrobex.task.provider";
    }
}
