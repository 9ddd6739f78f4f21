/*
 * Builds the outgoing Exchange ActiveSync contact changes for one folder as WBXML. writeUpsync
 * first asks ContactSyncOps for the account's changed raw contacts and sorts them into added,
 * changed and deleted maps keyed by sync records. If all three maps are empty it stops; otherwise
 * it hands over to the inherited writeUpsync. The add and change callbacks look up the Entity for
 * their key and pass it to upsyncContact. upsyncContact walks the entity's data rows and writes
 * each known kind through ContactSerializer. It then writes the note, the email addresses and the
 * group memberships it collected along the way.
 */
package app.contacts.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import eas.sync.SyncBatch;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlSerializer;
import com.google.common.collect.Lists;

import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;

import app.common.Logger2;

import eas.EasUtils;

import app.torrarel.ContactSyncOps;

import app.meetings.ContactName;

import app.eas.command.ContactSerializer;

import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsUpsync extends AbstractSyncCommands {

    /**
     * Replaced wholesale by countChanges; getAddItems lists these keys and writeAddItem looks up
     * the entity for each one.
     */
    private Map<Record2, Entity> entitiesByKeyA = new HashMap<Record2, Entity>();
    /**
     * Read by getChangeItems and writeChangeItem, so these callbacks reflect the most recent
     * countChanges call.
     */
    private Map<Event, Entity> entitiesByKeyB = new HashMap<Event, Entity>();
    /**
     * Only the keys of this map are used here, through getDeleteItems.
     */
    private Map<Marker, Entity> entitiesByKeyC = new HashMap<Marker, Entity>();

    /**
     * Holds the code EasUtils derives from the account's protocol version; it reaches
     * upsyncContact as protocolVersionCode, which the note and email writers receive.
     */
    private final int batchSize;

    public ContactsUpsync(Account account, FolderValue data, SyncRequestWriter requestWriter) {
        super("Contacts", account, data, requestWriter);
        batchSize = EasUtils.protocolVersionToCode(this.account.protocolVersion);
    }

    // collects the changed entities into the add, change and delete maps and returns their total count
    private int countChanges(Context context, FolderValue folder, EntityIterator entities){
        // The previous maps are replaced, not merged into; the total is zero only when all three
        // are empty, which writeUpsync uses to skip the upsync.
        ContactSyncOps.PendingChanges changes = ContactSyncOps.collectContactChanges(context,
                folder, entities);
        entitiesByKeyA = changes.newOrGalEntities;
        entitiesByKeyB = changes.changedEntities;
        entitiesByKeyC = changes.deletedEntities;
        return entitiesByKeyA.size() + entitiesByKeyB.size() + entitiesByKeyC.size();
    }

    /**
     * Writes one wrapper element (tag 85) holding a tag-86 string per group. Each id is looked up
     * in the Groups provider with ContactSerializer.PROJECTION. A group is written only if its row
     * exists and column 1 equals 1, and column 0 supplies the string. The wrapper opens lazily on
     * the first match, so a contact with no qualifying group writes nothing. For ids 3 and 7 where
     * only 7 qualifies, the result is one wrapper with one child.
     */
    private void writeGroupMemberships(final WbxmlSerializer serializer, ContentResolver resolver,
                                       ArrayList<Integer> groupIds) {
        if (!groupIds.isEmpty()) {
            boolean firstItem = true;
            for (int id : groupIds) {
                Uri groupUri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
                Cursor c = resolver.query(groupUri, ContactSerializer.PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst() && c.getInt(1) == 1) {
                            if (firstItem) {
                                serializer.startTag(85);
                                firstItem = false;
                            }
                            serializer.writeStringElement(86, c.getString(0));
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if serialization
                        // throws.
                        c.close();
                    }
                } else {
                    // A null cursor skips only this id; the remaining ids are still tried.
                    Logger2.error("EAS", "%s - null database cursor", Logger2.callerName());
                }
            }
            // firstItem is false only after startTag ran, so endTag pairs exactly with it.
            if (!firstItem) {
                serializer.endTag();
            }
        }
    }

    /**
     * Writes one contact's fields from its data rows. Most rows are written at once, in row order.
     * Email rows and group ids are gathered and written after the loop. The note waits until every
     * name and organization row has fed contactName. The phone and IM counters give each writer
     * the number of earlier rows of that kind.
     */
    private void upsyncContact(final WbxmlSerializer serializer,
                               Entity entity,
                               ContentResolver resolver,
                               int protocolVersionCode) {
        // Recorded so that after the loop the method can tell whether any row produced output.
        final long startPosition = serializer.markPosition().position;
        ContactName contactName = new ContactName();
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        ArrayList<ContentValues> emails = new ArrayList<ContentValues>();
        int numImPhones = 0;
        int numOfficePhones = 0;
        int numHomePhones = 0;
        boolean hasNote = false;

        for (Entity.NamedContentValues ncv : entity.getSubValues()) {
            // Null rows, and rows without values or a MIME type, are skipped rather than failing
            // the whole contact.
            if (ncv == null) {
                continue;
            }
            ContentValues cv = ncv.values;
            // Get the type of data
            if (cv == null) {
                continue;
            }
            String mimeType = cv.getAsString(ContactsContract.Data.MIMETYPE);
            if (mimeType == null) {
                Logger2.warn("EAS", "Contacts upsync, missing mimeType");
                continue;
            }

            // Add the data to the contact
            switch (mimeType) {
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    // Deferred so addresses come after all other fields, with indexes in row
                    // order.
                    emails.add(cv);
                    break;
                case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE: {
                    Integer type = cv.getAsInteger(ContactsContract.CommonDataKinds.Event.TYPE);
                    // Only birthday events are written; other event types are dropped without a
                    // log.
                    if (type != null && type.equals(ContactsContract.CommonDataKinds.Event
                            .TYPE_BIRTHDAY)) {
                        ContactSerializer.writeBirthday(serializer, cv);
                    }
                    break;
                }
                case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                    ContactSerializer.writeFullName(serializer, cv);
                    contactName.readNames(cv);
                    break;
                case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                    ContactSerializer.writeBody(serializer, cv, protocolVersionCode);
                    break;
                case "vnd.android.cursor.item/eas_business":
                    ContactSerializer.writePhoneticName(serializer, cv);
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                    ContactSerializer.writePostalAddress(serializer, cv);
                    break;
                case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                    ContactSerializer.writeTitle(serializer, cv);
                    break;
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                    Integer type = cv.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE);
                    if (type == null) {
                        Logger2.warn("EAS", "Missing type for phone item. Skip this value.");
                        // This continue moves to the next data row, so the counters below are not
                        // touched for a typeless phone.
                        continue;
                    }
                    // The counts are read before being incremented: with two home phones, the
                    // first call sees numHomePhones 0 and the second sees 1.
                    ContactSerializer.writeTypedValue(serializer, cv, numOfficePhones, numHomePhones);
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                        numHomePhones++;
                    }
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                        numOfficePhones++;
                    }
                }
                break;
                case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    ContactSerializer.writeStructuredName(serializer, cv);
                    contactName.readDisplayName(cv);
                    break;
                case "vnd.android.cursor.item/eas_personal":
                    ContactSerializer.writeOrganization(serializer, cv);
                    // Reassigned on each such row, so when several exist the last one decides
                    // whether the note fallback below runs.
                    hasNote = cv.containsKey("data4");
                    break;
                case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                    // The contact id comes from the raw contact's own values, not from the data
                    // row.
                    ContactSerializer.writePhoto(serializer, cv, resolver,
                            entity.getEntityValues().getAsLong(ContactsContract.RawContacts.CONTACT_ID));
                    break;
                case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                    // Same pattern as phones: the first IM row gets index 0, the second 1, and so
                    // on.
                    ContactSerializer.writePhoneNumber(serializer, cv, numImPhones);
                    numImPhones++;
                    break;
                case ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE:
                    ContactSerializer.writeImAddress(serializer, cv);
                    break;
                case ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE:
                    // Only collected here; writeGroupMemberships resolves them after every other
                    // field.
                    groupIds.add(cv.getAsInteger(ContactsContract.CommonDataKinds.GroupMembership
                            .GROUP_ROW_ID));
                    break;
                case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                    ContactSerializer.writeNickname(serializer, cv);
                    break;
                case "vnd.android.cursor.item/eas_children":
                    ContactSerializer.writeCategories(serializer, cv);
                    break;
                default:
                    Logger2.warn("EAS", "Contacts upsync, unknown data: %s", mimeType);
                    break;
            }
        }
        // Since this is an "upsync" method, make sure this contact has
        // some data other than group memberships to upsync
        if (serializer.markPosition().position == startPosition && emails.isEmpty()) {
            Logger2.warn("EAS", "Empty contact data, ignore.");
            // Returning here also skips the note fallback.
            return;
        }

        // without data4 in the personal row, write the value built from the name and organization rows
        if (!hasNote) {
            ContactSerializer.writeNote(serializer, contactName.getDisplayName());
        }

        // Indexes run 0, 1, 2 over the deferred email rows in the order they appeared.
        int emailIndex = 0;
        for (ContentValues cv : emails) {
            ContactSerializer.writeEmailAddress(serializer, cv, emailIndex, protocolVersionCode);
            emailIndex++;
        }
        // Write group memberships
        writeGroupMemberships(serializer, resolver, groupIds);
    }

    @Override
    public boolean writeUpsync(WbxmlSerializer s, Context context, SyncBatch syncBatch) {
        // Get changed items from the Contact database
        EntityIterator eitor = ContactSyncOps.getDirtyRawContactEntities(context, account,
                "com.garrobex.eas");

        // The iterator is closed in finally whether counting succeeds or throws; the maps
        // countChanges assigned stay usable afterwards.
        try {
            if (countChanges(context, folder, eitor) == 0) {
                Logger2.info("EAS", "Contacts: nothing has changed, no need to sync up");
                // The inherited writeUpsync is not called in this case.
                return false;
            }
        } finally {
            eitor.close();
        }

        // Reached only after the maps are filled, which the item getters and write callbacks read.
        return super.writeUpsync(s, context, syncBatch);
    }

    @Override
    protected void writeAddItem(WbxmlSerializer s, Record2 syncData, Context context,
                                SyncBatch b) {
        upsyncContact(s, entitiesByKeyA.get(syncData), context.getContentResolver(),
                batchSize);
    }

    @Override
    protected void writeChangeItem(WbxmlSerializer s, Event syncData, Context context,
                                   SyncBatch b) {
        upsyncContact(s, entitiesByKeyB.get(syncData), context.getContentResolver(), batchSize);
    }

    @Override
    protected ArrayList<Record2> getAddItems(Context context) {
        // Lists.newArrayList copies the keys into a new list, so later changes to the map do not
        // alter the returned list.
        return Lists.newArrayList(entitiesByKeyA.keySet().iterator());
    }

    @Override
    protected ArrayList<Event> getChangeItems(Context context) {
        return Lists.newArrayList(entitiesByKeyB.keySet().iterator());
    }

    @Override
    protected ArrayList<Marker> getDeleteItems(Context context) {
        return Lists.newArrayList(entitiesByKeyC.keySet().iterator());
    }
}
