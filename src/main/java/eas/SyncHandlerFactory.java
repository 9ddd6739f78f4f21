/*
 * Maps unified folder type codes to the objects that sync, upsync, resync and post-process a
 * folder; the codes are the values that EasUtils.getMappedType produces. The switches treat codes
 * in pairs, for example 43 and 50, which come from Exchange types 7 and 15. For calendar and
 * contacts folders, each factory method first checks the runtime permission. Without it, down-sync
 * falls back to a plain CollectionCommand, while upsync and result processing get null.
 * processFolderUpdate and cleanUpFolder build a handler with createFolderHandler and call its
 * result-processing methods in a fixed order.
 */
package eas;

import android.accounts.Account;
import android.content.Context;

import app.calendar.sync.CalendarUpsync;
import app.common.Logger2;
import app.contacts.eas.ContactsFolderResync;
import app.contacts.eas.ContactsSyncCommand;
import app.contacts.sync.ContactsUpsync;
import app.eas.tasks.sync.TasksFolderResync;
import app.eas.tasks.sync.TasksSyncCommand;
import app.torrarel.CalendarUtilities;
import app.torrarel.ContactsSync;
import app.notes.sync.NotesUpsync;
import app.sync.email.EmailStatusSyncAdapter;
import app.sync.email.EmailSyncAdapter;
import app.eas.tasks.TasksSyncHandler;

import calendarsync.CalendarSyncCommand;
import calendarsync.CalendarWiper;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlParser;

import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import eas.folder.sync.FolderSyncStatus;
import eas.parser.CollectionCommand;
import eas.parser.CrudResult;
import eas.parser.FolderResyncBase;
import eas.sync.CalendarSyncHandler;
import eas.sync.ContactsSyncHandler;
import eas.sync.EmailSyncHandler;
import eas.sync.NotesSyncAdapter;
import eas.sync.SyncBatch;
import eas.sync.SyncHandler;
import eas.sync.TasksSyncAdapter;
import eas.sync2.FolderResyncHandler;
import eas.sync2.MessageSyncHandler;

import email.config.AccountConfig;

import folder.sync.FolderSyncResultHandler;

import notes.NoteAccountWiper;
import notes.NoteSyncCommand;

import sync.result.SyncResult2;

public class SyncHandlerFactory {
    
    /**
     * Returns null when a calendar or contacts permission is missing, and the two callers then do
     * nothing. Every code not listed, mail types included, gets an EmailSyncHandler.
     */
    private static SyncHandler createFolderHandler(Context context, int folderType) {
        SyncHandler result = null;
        switch (folderType) {
            case 43:
            case 50:
                result = new TasksSyncAdapter();
                break;

            case 41:
            case 52:
                if (CalendarUtilities.hasCalendarPermissions(context)) {
                    result = new CalendarSyncHandler();
                } else {
                    Logger2.warn("EAS", "Missing calendar permission, skip reconcile");
                }
                break;

            case 42:
            case 51:
                if (ContactsSync.hasContactsPermissions(context)) {
                    result = new ContactsSyncHandler();
                } else {
                    Logger2.warn("EAS", "Missing contacts permission, skip reconcile");
                }
                break;

            case 46:
            case 49:
                result = new NotesSyncAdapter();
                break;

            default:
                result = new EmailSyncHandler();
        }

        return result;
    }

    /**
     * Finds the device calendar for this account and folder, or creates one. If neither works, or
     * the permission is missing, a generic CollectionCommand is returned instead of a
     * calendar-specific one.
     */
    CollectionCommand createCalendarHandler(final WbxmlParser parser, final Context context, final FolderSyncStatus status, final SyncBatch batch,
            final String accountEmailAddress, final long accountId, final Account account, final AccountConfig accountConfig) {
        CollectionCommand calendarHandler = null;

        if (CalendarUtilities.hasCalendarPermissions(context)) {
            long calendarId = CalendarUtilities.getCalendarIdForAccountName(context.getContentResolver(), accountEmailAddress, status.folder);
            // Lookup gives a negative id when no calendar exists. For example, a lookup of -1 and
            // a create that returns 7 give a CalendarSyncCommand bound to calendar 7.
            if (calendarId < 0) {
                calendarId = CalendarUtilities.createCalendar(context, accountEmailAddress, status.folder, false);
            }
            // If creation also failed and gave a negative id, calendarHandler stays null and the
            // fallback below is used.
            if (calendarId >= 0) {
                calendarHandler = new CalendarSyncCommand(parser, context, status, batch, accountEmailAddress, accountId, account, calendarId, accountConfig);
            }
        } else {
            Logger2.warn("EAS", "Missing calendar permission, using default handler");
        }

        return calendarHandler != null ? calendarHandler
                : new CollectionCommand(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);
    }

    /**
     * Unlike the calendar case, no per-account container is looked up; only the permission decides
     * the command type.
     */
    CollectionCommand createContactsHandler(final WbxmlParser parser, final Context context, final FolderSyncStatus status, final SyncBatch batch,
            final String accountEmailAddress, final long accountId, final Account account, final AccountConfig accountConfig) {
        if (ContactsSync.hasContactsPermissions(context)) {
            return new ContactsSyncCommand(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);
        }
        Logger2.warn("EAS", "Missing contacts permission, using default handler");
        return new CollectionCommand(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);
    }

    public CrudResult createProcessor(final SyncResult2 syncResult) {
        return new CrudResult(syncResult);
    }

    /**
     * Uses the same code pairs as the other switches, so a new folder type must be added to each
     * of them to stay consistent.
     */
    public FolderResyncBase createTypeHandler(final int type) {
        FolderResyncBase handler;
        switch (type) {
            case 43:
            case 50:
                handler = new TasksFolderResync();
                break;
            // Both 41 and 52 are listed here, as in the other switches in this class.
            case 41:
            case 52:
                handler = new CalendarWiper();
                break;
            case 42:
            case 51:
                handler = new ContactsFolderResync();
                break;
            case 46:
            case 49:
                handler = new NoteAccountWiper();
                break;
            default:
                // Mail folders and any unknown code fall through to the generic resync handler.
                handler = new FolderResyncHandler();
        }

        return handler;
    }

    public FolderSyncResultHandler createAccountStore(final Context context, final com.garrobex.email.provider.contract.Account account,
            final boolean allowFolderCreation) {
        // The account store is always built with the fixed "com.garrobex.eas" string; only
        // context, account and the creation flag change.
        return new FolderSyncResultHandler(context, account, "com.garrobex.eas", allowFolderCreation);
    }

    public CollectionCommand createFolderSync(final WbxmlParser parser, final Context context, final FolderSyncStatus status, final SyncBatch batch,
            final String accountEmailAddress, final long accountId, final Account account, final AccountConfig accountConfig) {

        // Codes 1, 2, 4, 5 and 21 come from Exchange types 2, 3, 5, 4, and 1 or 12 through
        // EasUtils. Code 3 (Exchange type 6) is not listed, so it reaches the default
        // CollectionCommand.
        switch (status.folder.type) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 21:
                return new MessageSyncHandler(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);

            case 43:
            case 50:
                return new TasksSyncCommand(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);

            case 41:
            case 52:
                return createCalendarHandler(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);

            case 42:
            case 51:
                return createContactsHandler(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);

            case 46:
            case 49:
                return new NoteSyncCommand(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);

            // Unmapped types, including the -1 that getMappedType returns for unknown codes, use
            // the generic command.
            default:
                return new CollectionCommand(parser, context, status, batch, accountEmailAddress, accountId, account, accountConfig);
        }
    }

    public AbstractSyncCommands createUpsyncHandler(final Context context, final FolderValue folder, final SyncRequestWriter writer,
            final com.garrobex.email.provider.contract.Account account) {

        // Only code 2 gets a full EmailSyncAdapter; every other mail-like or unknown code upsyncs
        // only through EmailStatusSyncAdapter.
        switch (folder.type) {
            case 2:
                return new EmailSyncAdapter(account, folder, writer);

            case 41:
            case 52:
                if (CalendarUtilities.hasCalendarPermissions(context)) {
                    return new CalendarUpsync(account, folder, writer);
                } else {
                    Logger2.warn("EAS", "Missing calendar permission, not syncing up changes");
                    // Returning null means the caller must check for a missing upsync handler
                    // before writing changes.
                    return null;
                }

            case 43:
            case 50:
                return new TasksSyncHandler(account, folder, writer);

            case 46:
            case 49:
                return new NotesUpsync(account, folder, writer);

            case 42:
            case 51:
                if (ContactsSync.hasContactsPermissions(context)) {
                    return new ContactsUpsync(account, folder, writer);
                } else {
                    Logger2.warn("EAS", "Missing contacts permission, not syncing up changes");
                    return null;
                }

            default:
                return new EmailStatusSyncAdapter(account, folder, writer);
        }
    }

    /**
     * Gives true only when a handler exists and reportFailures returns a count above zero. That
     * count also controls whether the add and update results are run again.
     */
    public boolean processFolderUpdate(final Context context, final SyncBatch batch, final String accountEmailAddress, final Long allowFolderCreation, final int type,
            final int syncState) {

        SyncHandler syncHandler = createFolderHandler(context, type);
        if (syncHandler != null) {
            boolean success = syncHandler.reportFailures(batch, allowFolderCreation, syncState) > 0;

            // Reprocess adds and updates when the handler reported any entries
            if (success) {
                // Adds are processed before updates, and only adds receive the folder type.
                syncHandler.processAddResults(batch, accountEmailAddress, allowFolderCreation, type);
                syncHandler.processUpdateResults(batch, accountEmailAddress, allowFolderCreation);
            }
            return success;
        }

        // A null handler, from a missing permission, counts as no update.
        return false;
    }

    /**
     * Add results are always processed; updates and then deletes follow only when updateStatus is
     * 0. A null handler makes the whole call a no-op.
     */
    public void cleanUpFolder(final Context context, final SyncBatch batch, final String accountEmailAddress, final Long allowFolderCreation, final int type,
            final int updateStatus) {
        SyncHandler syncHandler = createFolderHandler(context, type);
        if (syncHandler != null) {
            syncHandler.processAddResults(batch, accountEmailAddress, allowFolderCreation, type);
            if (updateStatus == 0) {
                syncHandler.processUpdateResults(batch, accountEmailAddress, allowFolderCreation);
                syncHandler.processDeleteResults(batch, accountEmailAddress, allowFolderCreation);
            }
        }
    }

}
