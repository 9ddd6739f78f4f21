/*
 * Translates between the app's numeric folder and item type ids and Exchange folder types, folder
 * classes and content provider authorities, and reads and writes each folder's sync key. Two
 * static sparse maps, filled in the static block, link well-known FolderType ordinals to ids and
 * those ids back to FolderType. getItemTypeId tries the ordinal map first and falls back to
 * matching the folder class string, while getFolderForId and newFolderRef use the reverse map.
 * Switch tables group paired ids, such as 42 and 51 for contacts, and pick one canonical id per
 * pair. getSyncValue and setSyncValue use the "sync5" column of the folder row matched by account
 * id and remote id.
 */
package ews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.garrobex.email.provider.contract.Account;

import java.util.Locale;

import exchange.ews.EmailAddress;
import exchange.ews.PropertyDefinition2;
import exchange.ews.PropertySet;
import exchange.ews.BasePropertySet;
import exchange.ews.FolderType;
import exchange.ews.FolderId2;
import exchange.ews.Folder;
import app.account.setup.FolderSyncStore;
import folder.util.FolderUtils;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

/** Public API mapping between internal folder types and exchange folder classes. */
public final class FolderMapping {
    /**
     * Keyed by FolderType ordinal, so lookups must pass distinguished.ordinal(); a missing key
     * makes get return the caller's default.
     */
    private static final SparseIntArray ordinalToId = new SparseIntArray();
    /**
     * Holds the same pairs as ordinalToId in reverse and is assigned only in the static block
     * below.
     */
    private static final SparseArray<FolderType> idToFolder;

    /** Return the folder ids that correspond to the requested one for lookup purposes. */
    public static int[] getEquivalentFolderIds(int folderId) {
        // Each id in a group returns the whole group. For example, 4 returns all six mail ids, and
        // 51 returns {42, 51}.
        switch (folderId) {
            case 0:
            case 1: /* Well-known folder types */
            case 2:
            case 4:
            case 6:
            case 21:
                return new int[] { 0, 1, 2, 4, 21, 6 };

            case 42:
            case 51: /* Canonical folder type for contacts. */
                return new int[] { 42, 51 };

            case 41:
            case 52: /* Canonical folder type for calendars. */
                return new int[]{ 41, 52 };

            case 46:
            case 49: /* Canonical folder type for notes. */
                return new int[] { 46, 49 };

            case 43:
            case 50: /* Canonical folder type for tasks. */
                return new int[] { 43, 50 };

            // Ids with no case, such as 3 and 5, get an empty array, so the caller has nothing to
            // look up.
            default:
                return new int[0];
        }
    }

    /** Return the appropriate content provider package name based on item type. */
    public static String getProviderPackage(int folderId) {
        // Both ids of each pair resolve to the same authority, and every other id, mail included,
        // goes to the message provider.
        switch (folderId) {
            case 41:
            case 52:
                return "com.android.calendar";
            case 42:
            case 51:
                return "com.android.contacts";
            case 43:
            case 50:
                return "com.garrobex.task.provider";
            case 46:
            case 49:
                return "com.garrobex.note.provider";
            default:
                return MessageContract.authority;
        }
    }

    /** Returns an array of the supported item/folder type ids. */
    public static int[] getSupportedIds() {
        return FolderSyncStore.DEFAULT_SYNC_TYPES;
    }

    /** Return the property set to request for items; only the id when syncing. */
    public static PropertySet getItemShape(boolean syncShape) {
        PropertySet shape;
        // A sync shape asks only for item ids, while a full shape asks for every property plus the
        // extra definitions from PropertyDefinition2.
        if (syncShape) {
            shape = new PropertySet(BasePropertySet.ID);
        } else {
            shape = new PropertySet(BasePropertySet.ALL_PROPERTIES, PropertyDefinition2.additionalProperties());
        }
        return shape;
    }

    /** Retrieve the sync key for the requested folder. */
    public static String getSyncValue(Context context, long accountId, String folderId) {
        // The argument order must match the placeholders: account id first, then the remote folder
        // id. setSyncValue uses the same selection.
        final String[] selArgs = new String[]{ Long.toString(accountId), folderId };
        try (Cursor cCursor = context.getContentResolver().query(
                FolderContract.FolderColumns.folderNotifyUri,
                new String[]{ "sync5" }, "account_id = ? AND remote_id =? ",
                selArgs, null)) {
            // A null cursor or no matching row yields null, and only the first matching row is
            // read.
            if ((cCursor != null) && (cCursor.moveToFirst())) {
                return cCursor.getString(cCursor.getColumnIndex("sync5"));
            }
        }
        return null;
    }

    /** Return the internal item type to associate with the specified folder. */
    public static int getItemTypeId(Folder folder) {
        // Well-known folders map directly, others by their folder class.
        final FolderType distinguished = folder.getDistinguishedFolderId();
        // For example, an Inbox folder hits the map and yields 1. Distinguished types not stored
        // in the static block return -1 and fall through to the folder class.
        final int itemType = ordinalToId.get(distinguished.ordinal(), -1);
        return (itemType != -1) ? itemType : getTypeIdFromClass(folder);
    }

    /**
     * A null or empty class yields 45. Otherwise the class is matched exactly after lower-casing
     * and trimming, so " IPF.Note " becomes "ipf.note" and returns 21.
     */
    static int getTypeIdFromClass(Folder folder) {
        final String folderClass = folder.getFolderClass();
        if (folder.hasChildren());
        if (TextUtils.isEmpty(folderClass)) {
            return 45;
        }

        // Locale.ROOT keeps lower-casing the same on every device, so locale rules such as the
        // Turkish dotless i cannot change the match.
        final String lowerClass = folderClass.toLowerCase(Locale.ROOT).trim();
        switch (lowerClass) {
            case "ipf.stickynote":
                return 49;
            case "ipf.task":
                return 50;
            case "ipf.contact":
                // The contact class is split further: folders that isSuggestedContact accepts get
                // 77, and all others get 51.
                if (isSuggestedContact(folder)) {
                    return 77;
                } else {
                    return 51;
                }
            case "ipf.appointment":
                return 52;
            case "ipf.configuration":
                return 83;
            // Subclasses are separate exact cases, so an unlisted subclass such as
            // "ipf.contact.other" falls to the default 45, not to 51.
            case "ipf.contact.galcontacts":
                return 71;
            case "ipf.contact.peoplecentricconversationbuddies":
                return 74;
            case "ipf.contact.company":
                return 70;
            case "ipf.contact.organizationalcontacts":
                return 73;
            case "ipf.note":
                return 21;
            case "ipf.journal":
                return 80;
            case "ipf.appointment.birthday":
                return 60;
            case "ipf.files":
                return 84;
            case "ipf.note.outlookhomepage":
                return 82;
            case "ipf.note.socialconnector.feeditems":
                return 81;
            default:
                // Unknown folder classes are treated as "other".
                return 45;
        }
    }

    /** Returns folders configured for syncing for the requested account. */
    public static int[] getAccountFolderIds(Account account) {
        return FolderSyncStore.getSyncTypes(account);
    }

    public static FolderType getFolderForId(int folderId) {
        // Ids absent from idToFolder, such as 21 or 51, give FolderType.NONE instead of null.
        final FolderType type = idToFolder.get(folderId);
        return (type != null) ? type : FolderType.NONE;
    }

    public static FolderId2 newFolderRef(int itemType, String parentId) {
        // The parent id is wrapped as an EmailAddress, and an unmapped itemType sends
        // FolderType.NONE.
        return new FolderId2(getFolderForId(itemType), new EmailAddress(parentId));
    }

    public static int getCanonicalId(int folderId) {
        // Each pair collapses to one member: 41 and 52 both give 52. Any other id gives 21 when
        // FolderUtils.isEmailType accepts it, or 45 otherwise.
        switch (folderId) {
            case 41:
            case 52: /* Return the canonical folder type. */
                return 52; /* Cal. */
            case 42:
            case 51:
                return 51; /* Con. */
            case 43:
            case 50:
                return 50; /* Tasks */
            case 46:
            case 49:
                return 49; /* Notes */
            default:
                return FolderUtils.isEmailType(folderId)?
                        21 :
                        45;
        }
    }

    /** Return whether the specified contact folder is a "suggested contacts" search folder. */
    public static boolean isSuggestedContact(Folder folder) {
        // Either condition is enough, so a folder with children counts even without the name. The
        // name check is case-sensitive.
        return folder.hasChildren() || folder.getDisplayName().contains("Suggested Contacts");
    }

    /** Store the token as the newly synced value for the requested folder. */
    public static boolean setSyncValue(Context context, long acctId, String folderId,
                                       String token) {
        final String[] selArgs = new String[]{ Long.toString(acctId), folderId };
        // Only the sync5 column is written, so other columns of the matched folder row keep their
        // values.
        ContentValues cv = new ContentValues(1);
        cv.put("sync5", token);
        // Zero updated rows and any exception thrown by the update both return false.
        try {
            return context.getContentResolver().update(
                    FolderContract.FolderColumns.folderNotifyUri, cv,
                    "account_id = ? AND remote_id =? ", selArgs) > 0;
        } catch (Exception ignored) {
            /* A failed update is reported as false. */
        }
        return false;
    }

    /** Return the item class to use when syncing the specified type. */
    public static String getItemClass(int folderId) {
        // Mostly the reverse of getTypeIdFromClass. Ids without a case here, such as 45, 77 and
        // 80, return an empty string.
        switch (folderId) {
            case 21: return "ipf.note";
            case 50: return "ipf.task";
            case 49: return "ipf.stickynote";
            case 60: return "ipf.appointment.birthday";
            case 51: return "ipf.contact";
            case 52: return "ipf.appointment";
            case 71: return "ipf.contact.galcontacts";
            case 73: return "ipf.contact.organizationalcontacts";
            case 74: return "ipf.contact.peoplecentricconversationbuddies";
            case 70: return "ipf.contact.company";
            case 81: return "ipf.note.socialconnector.feeditems";
            case 82: return "ipf.note.outlookhomepage";
            case 83: return "ipf.configuration";
            case 84: return "ipf.files";
            default: return "";
        }
    }

    static {
        // Store the well-known folder to item type id mapping and its reverse.
        ordinalToId.put(FolderType.INBOX.ordinal(), 1);
        ordinalToId.put(FolderType.DRAFTS.ordinal(), 2);
        ordinalToId.put(FolderType.DELETED_ITEMS.ordinal(), 5);
        ordinalToId.put(FolderType.SENT_ITEMS.ordinal(), 4);
        ordinalToId.put(FolderType.OUTBOX.ordinal(), 3);
        ordinalToId.put(FolderType.JUNK_EMAIL.ordinal(), 6);
        ordinalToId.put(FolderType.TASKS.ordinal(), 43);
        ordinalToId.put(FolderType.NOTES.ordinal(), 46);
        ordinalToId.put(FolderType.CALENDAR.ordinal(), 41);
        ordinalToId.put(FolderType.CONTACTS.ordinal(), 42);
        ordinalToId.put(FolderType.JOURNAL.ordinal(), 80);
        ordinalToId.put(FolderType.IM_CONTACT_LIST.ordinal(), 72);
        ordinalToId.put(FolderType.QUICK_CONTACTS.ordinal(), 76);
        ordinalToId.put(FolderType.RECIPIENT_CACHE.ordinal(),
                75);

        // Built after ordinalToId with the same fourteen pairs reversed, so for these well-known
        // folders getFolderForId(getItemTypeId(folder)) returns the folder's distinguished type.
        idToFolder = new SparseArray<>();
        idToFolder.put(1, FolderType.INBOX);
        idToFolder.put(2, FolderType.DRAFTS);
        idToFolder.put(5, FolderType.DELETED_ITEMS);
        idToFolder.put(4, FolderType.SENT_ITEMS);
        idToFolder.put(3, FolderType.OUTBOX);
        idToFolder.put(6, FolderType.JUNK_EMAIL);
        idToFolder.put(43, FolderType.TASKS);
        idToFolder.put(46, FolderType.NOTES);
        idToFolder.put(41, FolderType.CALENDAR);
        idToFolder.put(42, FolderType.CONTACTS);
        idToFolder.put(80, FolderType.JOURNAL);
        idToFolder.put(72, FolderType.IM_CONTACT_LIST);
        idToFolder.put(76, FolderType.QUICK_CONTACTS);
        idToFolder.put(75, FolderType.RECIPIENT_CACHE);
    }
}
