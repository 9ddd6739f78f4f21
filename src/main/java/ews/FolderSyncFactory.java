/*
 * Chooses, from an integer folder type, the EWS request settings and the handler objects used to
 * sync that folder. Types come in pairs that are handled alike; the code labels 41/52 calendar,
 * 42/51 contacts, 43/50 tasks and 46/49 notes. Type 2 gets draft handlers, and every other type
 * falls to the mail handlers in the default branches. The property-set methods decide which item
 * fields a request fetches. The create methods pick the down-sync parser, the up-sync parser and
 * the deleter for a type. For each pair, createSyncTask and createFolderTask pass the same
 * content-provider authority, so the download and upload sides of a type write to one provider.
 */
package ews;

import android.content.Context;
import android.os.Bundle;

import calendar.CalendarSyncAdapter;
import app.calendar2.MeetingResponseBuilder;
import app.calendar.CalendarChangeApplier;
import app.calendar.CalendarFolderSyncParser;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import app.common.Logger2;
import contacts.ews2.EwsContactSyncAdapter;
import contacts.ews.ContactsSyncResponseParser;
import contacts.ews.ContactsUpdateResponseParser;
import email.ews.sync.DirtyItemSync;
import email.ews.sync.DraftOperations;
import email.ews.sync.DraftUpdateSync;
import email.ews.sync.MessageSync;
import exchange.ews.BasePropertySet;
import exchange.ews.BaseRequestElement;
import exchange.ews.BodyType;
import exchange.ConversationSchema;
import exchange.ews.EwsClient;
import exchange.ews.ItemProperties;
import exchange.ews.ItemSchema;
import exchange.ews.ItemTraversal;
import exchange.ews.PropertySet;
import app.folder.FolderListBuilder;
import app.folder.ObjectDeleter;
import java.util.ArrayList;
import java.util.List;
import exchange.sync.DeleteMessagesSync;
import exchange.sync.DraftsSync;
import exchange.sync.MailChangesSync;
import exchange.sync.MoveToDeletedSync;
import app.notes.sync.NoteSyncAdapter;
import notes.sync.NoteSyncResponseParser;
import notes.sync.NoteUpdateResponseParser;
import app.galsarel.provider.MessageContract;
import ews.sync2.EwsUpSyncParser;
import ews.sync2.BatchOperation;
import ews.task.EwsTaskSync;
import ews.task.TaskDeleter;
import sync.tasks.EwsTasksResponseParser;
import sync.tasks.EwsTasksUpdateResponseParser;

/**
* This class is responsible for creating the correct EWS folder sync for the specified
* folder type
*/
public final class FolderSyncFactory {

    /**
     * Only the calendar pair restricts traversal to normal items. Every other type also asks for
     * associated items.
     */
    public static ItemTraversal getTraversalType(final int folderType) {
        switch (folderType) {
            case 41: // calendar, fall through
            case 52:
                return ItemTraversal.NORMAL_ITEMS;

            default:
                return ItemTraversal.NORMAL_AND_ASSOCIATED_ITEMS;
        }
    }

    /**
     * Shortcut for the sync variant of getPropertySet.
     */
    public static PropertySet getSyncPropertySet(final int folderType) {
        return getPropertySet(folderType, true);
    }

    /**
    * Get the set of properties fetched for items during sync
    *
    * @param folderType the type of folder
    */
    private static PropertySet buildSyncPropertySet(final int folderType) {
        // A new list is built on every call, so sets returned by separate calls never share a list
        // through this method.
        List<BaseRequestElement> extraProperties = new ArrayList<>();

        switch (folderType) {
        // Types 22, 43 and 50 fetch item IDs only, with no extra fields and no body.
        case 22:
        case 43: // tasks
        case 50:
            return new PropertySet(BasePropertySet.ID);

        // Notes keep the ID base set but add their sync id property.
        case 46: // notes
        case 49:
            extraProperties.add(NoteSync.NOTE_SYNC_UID);
            return new PropertySet(BasePropertySet.ID, extraProperties);

        // In sync mode the calendar pair adds three conversation properties to the ID base set.
        case 41: // calendar
        case 52:
            extraProperties.add(ConversationSchema.conversationId);
            extraProperties.add(ConversationSchema.conversationTopic);
            extraProperties.add(ConversationSchema.conversationFlag);
            return new PropertySet(BasePropertySet.ID, extraProperties);

        // Contacts add their sync id property to the ID base set.
        case 42: // contacts
        case 51:
            extraProperties.add(ContactSync.CONTACT_SYNC_UID);
            return new PropertySet(BasePropertySet.ID, extraProperties);

        // Mail and any unlisted type fetch all properties plus seven extra fields, with the best
        // available body type.
        default:

            // These seven extras are the same as in the default branch of buildNonSyncPropertySet,
            // so sync and full fetches return the same mail fields.
            extraProperties.add(ItemProperties.dateTimeCreated);
            extraProperties.add(ItemProperties.itemClass);
            extraProperties.add(ItemSchema.itemWhenProperty);
            extraProperties.add(ItemProperties.hasAttachments);
            extraProperties.add(ItemProperties.attachments);
            extraProperties.add(ItemProperties.preview);
            extraProperties.add(ItemSchema.isFromMe);
            return new PropertySet(BasePropertySet.ALL_PROPERTIES, extraProperties, BodyType.BEST);
        }
    }

    /**
     * Builds the set for fetching whole items rather than listing changes. Every branch uses
     * ALL_PROPERTIES and differs only in its extras and body type.
     */
    private static PropertySet buildNonSyncPropertySet(final int folderType) {
        List<BaseRequestElement> extraProperties = new ArrayList<>();

        switch (folderType) {
        case 41: // calendar
        case 52:
            // Calendar bodies are requested as plain text, and setMaxBodySize(200000) caps their
            // size.
            PropertySet propertySet = new PropertySet(BasePropertySet.ALL_PROPERTIES, BodyType.TEXT);
            propertySet.setMaxBodySize(200000);
            return propertySet;

        case 42: // contacts
        case 51:
            extraProperties.add(ContactSync.CONTACT_SYNC_UID);
            // Contacts keep the sync id property here too, but with all properties and a text
            // body.
            return new PropertySet(BasePropertySet.ALL_PROPERTIES, extraProperties, BodyType.TEXT);

        // Tasks get all properties, with no extras and no body type given.
        case 43: // tasks
        case 50:
            return new PropertySet(BasePropertySet.ALL_PROPERTIES);

        case 46: // notes
        case 49:
            extraProperties.add(NoteSync.NOTE_SYNC_UID);
            return new PropertySet(BasePropertySet.ALL_PROPERTIES,
                                   extraProperties,
                                   BodyType.BEST);

        default:
            extraProperties.add(ItemProperties.dateTimeCreated);
            extraProperties.add(ItemProperties.itemClass);
            extraProperties.add(ItemSchema.itemWhenProperty);
            extraProperties.add(ItemProperties.hasAttachments);
            extraProperties.add(ItemProperties.attachments);
            extraProperties.add(ItemProperties.preview);
            extraProperties.add(ItemSchema.isFromMe);
            return new PropertySet(BasePropertySet.ALL_PROPERTIES, extraProperties, BodyType.BEST);
        }
    }

    /**
    * Get the set of properties fetched for items based on the item type
    *
    * @param folderType The type of the folder
    */
    public static PropertySet getPropertySet(final int folderType, final boolean isSync) {
        // For example, (42, true) gives the ID set plus CONTACT_SYNC_UID. (42, false) gives all
        // properties plus CONTACT_SYNC_UID and a text body.
        return isSync ? buildSyncPropertySet(folderType) : buildNonSyncPropertySet(folderType);
    }

    public static PropertySet getDefaultPropertySet(final int folderType) {
        // Type 100 gets an ID-only set built with the extra true flag. Every other type gets the
        // DEFAULT base set with the best body type.
        if (folderType == 100) {
            return new PropertySet(BasePropertySet.ID, true);
        } else {
            return new PropertySet(BasePropertySet.DEFAULT, BodyType.BEST);
        }
    }


    /**
     * Only the calendar pair delegates to getPropertySet and so depends on isSync. Every other
     * branch builds the same set whatever isSync is.
     */
    public static PropertySet getItemPropertySet(final int folderType, final boolean isSync) {
        switch (folderType) {
        case 41: // calendar
        case 52:
            return getPropertySet(folderType, isSync);

        case 42: // contacts
        case 51:
            // Contacts fetch IDs only here.
            return new PropertySet(BasePropertySet.ID);

        case 43: // tasks
        // Tasks and notes build the same set: all properties, the note sync id and an HTML body.
        case 50: {
            ArrayList<BaseRequestElement> additionalProperties = new ArrayList<>();
            additionalProperties.add(NoteSync.NOTE_SYNC_UID);
            return new PropertySet(BasePropertySet.ALL_PROPERTIES,
                                   additionalProperties,
                                   BodyType.HTML);
        }

        case 46: // notes
        case 49: {
            ArrayList<BaseRequestElement> additionalProperties = new ArrayList<>();
            additionalProperties.add(NoteSync.NOTE_SYNC_UID);
            return new PropertySet(BasePropertySet.ALL_PROPERTIES,
                                   additionalProperties,
                                   BodyType.HTML);
        }

        // Mail and unlisted types get the ID base set plus created time, item class, the item-when
        // property and read state.
        default:
            ArrayList<BaseRequestElement> additionalProperties = new ArrayList<>();
            additionalProperties.add(ItemProperties.dateTimeCreated);
            additionalProperties.add(ItemProperties.itemClass);
            additionalProperties.add(ItemSchema.itemWhenProperty);
            additionalProperties.add(ItemSchema.isRead);

            // Categories are only requested for folder types below 30.
            if (folderType < 30) {
                additionalProperties.add(ItemProperties.categories);
            }

            return new PropertySet(BasePropertySet.ID, additionalProperties);
        }
    }

    /**
    * Creates appropriate initial sync handler for the provided folder
    */
    public static FolderListBuilder createSyncHandler(final Context ctx,
                                                      final Account account,
                                                      final FolderValue folder,
                                                      final EwsClient ewsClient) {
        // Both members of each pair get the same handler class. Type 2 gets DraftsSync, and any
        // other type gets MailChangesSync.
        switch(folder.type) {
            case 41:
                return new CalendarSyncAdapter(ctx, account, folder, ewsClient);
            case 42:
                return new EwsContactSyncAdapter(ctx, account, folder, ewsClient);
            case 2:
                return new DraftsSync(ctx, account, folder, ewsClient);
            case 46:
                return new NoteSyncAdapter(ctx, account, folder, ewsClient);
            case 43:
                return new EwsTaskSync(ctx, account, folder, ewsClient);
            case 52:
                return new CalendarSyncAdapter(ctx, account, folder, ewsClient);
            case 51:
                return new EwsContactSyncAdapter(ctx, account, folder, ewsClient);
            case 49:
                return new NoteSyncAdapter(ctx, account, folder, ewsClient);
            case 50:
                return new EwsTaskSync(ctx, account, folder, ewsClient);

            default:
                return new MailChangesSync(ctx, account, folder, ewsClient);
        }
    }

    /**
    * Fetch the requested sync interval
    *
    * @param folderType the folder type
    * @param allowAggressive if the extended sync interval is allowed
    * @param isAlarmSync
    */
    public static int getSyncInterval(final int folderType,
                                      final boolean allowAggressive,
                                      final boolean isAlarmSync) {
        // 1 for alarm syncs, 20 for calendar, contact, task and note folders,
        // otherwise 100 when the extended interval is allowed and 20 when it is not.

        if (isAlarmSync) {
            // An alarm sync returns before the folder type is examined.
            return 1;
        }

        // The eight listed types are the four pairs. For example, type 2 gives 100 when
        // allowAggressive is true and 20 when it is false.
        switch (folderType) {
        case 41:
        case 42:
        case 43:
        case 46:
        case 49:
        case 50:
        case 51:
        case 52:
            return 20;

        default:
            return allowAggressive ? 100 : 20;
        }
    }

    public static ObjectDeleter createFolderSyncer(final EwsClient ewsClient,
                                                   final int folderType,
                                                   final EwsUpSyncParser upParser,
                                                   final boolean isDeletePermanent) {
        // upParser and isDeletePermanent are passed unchanged to whichever deleter is chosen.
        switch (folderType) {
        case 41:
        case 52:
            return new MeetingResponseBuilder(ewsClient, upParser, isDeletePermanent);

        // The contacts and notes pairs share the generic ObjectDeleter. The calendar pair, tasks,
        // drafts and mail each get their own subclass-level handler.
        case 42: // Fall through
        case 46: // Fall through
        case 49:
        case 51:
            return new ObjectDeleter(ewsClient, upParser, isDeletePermanent);

        case 43:
        case 50:
            return new TaskDeleter(ewsClient, upParser, isDeletePermanent);

        case 2:
            return new MoveToDeletedSync(ewsClient, upParser, isDeletePermanent);

        default:
            return new DeleteMessagesSync(ewsClient, upParser, isDeletePermanent);
        }
    }

    /**
    * Create folder-specific Ews sync task.
    */
    public static BatchOperation createSyncTask(final Context ctx,
                                                 final EwsClient client,
                                                 final Account account,
                                                 final FolderValue folder,
                                                 final Bundle syncExtras) {
        // This logs the lookback fields only; they do not affect which task is chosen.
        Logger2.debug("EWS",
                  "Account:%d syncLookBack:%d calendarSyncLookback:%d",
                  account.id,
                  account.syncLookback,
                  account.calendarSyncLookback);

        // Each case matches the same case in createFolderTask. "com.android.calendar" and
        // "com.android.contacts" are the values of CalendarContract.AUTHORITY and
        // ContactsContract.AUTHORITY. Those are the authorities SyncHelper.isSyncEnabled switches
        // on, and the note and task strings equal its literal cases.
        switch (folder.type) {
        case 2:
            return new DraftUpdateSync(ctx, client, account, folder, MessageContract.AUTHORITY, syncExtras);

        case 41:
        case 52:
            return new CalendarFolderSyncParser(ctx,
                                                client,
                                                account,
                                                folder,
                                                "com.android.calendar",
                                                syncExtras);

        case 42:
        case 51:
            return new ContactsSyncResponseParser(ctx,
                                                  client,
                                                  account,
                                                  folder,
                                                  "com.android.contacts", syncExtras);

        case 43:
        case 50:
            return new EwsTasksResponseParser(ctx, client, account, folder,
                                              "com.garrobex.task.provider",
                                              syncExtras);

        case 46:
        case 49:
            return new NoteSyncResponseParser(ctx, client, account, folder,
                                              "com.garrobex.note.provider",
                                              syncExtras);

        default:
            return new MessageSync(ctx, client, account, folder, MessageContract.AUTHORITY, syncExtras);
        }
    }

    /**
     * Upload counterpart of createSyncTask, with the same type grouping and the same authority per
     * type. Its result is the kind of EwsUpSyncParser that createFolderSyncer takes.
     */
    public static EwsUpSyncParser createFolderTask(final Context ctx,
                                                   final EwsClient client,
                                                   final Account account,
                                                   final FolderValue folder,
                                                   final Bundle syncExtras) {
        switch (folder.type) {
        case 2:
            return new DraftOperations(ctx,
                                       client,
                                       account,
                                       folder,
                                       MessageContract.AUTHORITY,
                                       syncExtras);

        case 41:
        case 52:
            return new CalendarChangeApplier(ctx,
                                             client,
                                             account,
                                             folder,
                                             "com.android.calendar",
                                             syncExtras);

        case 42:
        case 51:
            return new ContactsUpdateResponseParser(ctx,
                                                    client,
                                                    account,
                                                    folder,
                                                    "com.android.contacts",
                                                    syncExtras);

        case 43:
        case 50:
            return new EwsTasksUpdateResponseParser(ctx,
                                                    client,
                                                    account,
                                                    folder,
                                                    "com.garrobex.task.provider",
                                                    syncExtras);

        case 46:
        case 49:
            return new NoteUpdateResponseParser(ctx,
                                                client,
                                                account,
                                                folder,
                                                "com.garrobex.note.provider",
                                                syncExtras);

        default:
            return new DirtyItemSync(ctx, client, account, folder, MessageContract.AUTHORITY, syncExtras);
        }
    }

    public static boolean isSpecialFolderType(final int type) {
        // Returns true only for the calendar pair. This is the same pair that gets NORMAL_ITEMS
        // traversal and a MeetingResponseBuilder deleter.
        return type == 41 || type == 52;
    }
}
