package app.ews;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;

import java.io.IOException;
import java.util.HashSet;

import exchange.ews.ItemId;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.torrarel.ContactSyncOps;
import app.torrarel.ContactsSync;
import app.job.TaskResult;
import contacts.ews.ContactEntityBuilder;
import crypto.BatchOperation;
import crypto.OperationBatch;
import ews.ContactLookup;
import exchange.ews.Contact;
import exchange.ews.ContactSearchScope;
import exchange.ews.DistributionList;
import exchange.ews.DistributionMember;
import exchange.ews.EmailAddress;
import exchange.ews.ErrorCode;
import exchange.ews.ResolutionEntry;
import exchange.ews.ResolveNamesResponse;
import exchange.ews.ServiceException;

/**
 * This command's purpose is to resolve a Distribution lists membership and synchronize that information with our local
 * contact store.
 */
public class ResolvePdlTask extends ValueCommand<String> {

    /**
     * Shared by both commits in perform. Indices used as back references are positions in this
     * batch, so it is cleared between the two commits.
     */
    private OperationBatch batch = new OperationBatch();

    // value is the source id of the saved PDL group
    public ResolvePdlTask(final Context context, final Account account, final Bundle arguments, final String value) {
        super(context, account, arguments, value);
    }

    /**
     * During our sync process we cleanup any contacts that are no longer part of the Distribution list.
     * 
     * @param rawContactIdsToRemove the candidate raw contact ids, reduced to those without a group membership
     */
    private void deleteStaleMemberships(final HashSet<Integer> rawContactIdsToRemove) {
        // An empty candidate set skips the query and queues no deletes.
        if (rawContactIdsToRemove.size() > 0) {
            try (Cursor membershipCursor = context.getContentResolver().query(ContactsSync.getDataContentUri(),
                    new String[] { Data.RAW_CONTACT_ID },
                    Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + ContactLookup.buildInClause(rawContactIdsToRemove),
                    new String[] { GroupMembership.CONTENT_ITEM_TYPE }, null, null)) {
                // We have an active membership do not cleanup these contacts
                while (membershipCursor != null && membershipCursor.moveToNext()) {
                    // This removes entries from the caller's set, so afterwards it holds only the
                    // ids that are deleted.
                    rawContactIdsToRemove.remove(membershipCursor.getInt(0));
                }
            }
            if (rawContactIdsToRemove.size() > 0) {
                for (Integer rawId : rawContactIdsToRemove) {
                    batch.add(new BatchOperation(ContentProviderOperation.newDelete(ContactsSync.getRawContactUriById(rawId))));
                }
            }
        }
    }

    /**
     * When no unique GAL contact is found for a member we will create a local contact to represent them
     * 
     * @param email
     *            the email address
     * @param name
     *            the name of the unresolved contact
     * @param groupId
     *            the group the contact is added to
     */
    private void createLocalContact(final String email, final String name, final int groupId) {
        Logger2.info("EWS", "Unable to find a unique GAL contact for PDL member/ Email was added explictly to PDL... creating a local contact");
        // Captured before the add, so this is the index the raw-contact insert will take. For
        // example, with 5 operations queued, the insert is at index 5. Later operations
        // back-reference index 5 to get the new raw contact id.
        int rawContactId = batch.count;
        batch.add(new BatchOperation(ContactEntityBuilder.newInsertRawContact(account.getEmailAddress(), email)));
        ContactSyncOps.addDisplayName(name, batch, rawContactId);
        // A very slim profile for this contact we only need the email and display name
        ContactEntityBuilder.addEmailFinder(email, batch, rawContactId);
        addMembershipToNewContact(groupId, rawContactId, email);
        batch.addDeleteUriNoCheck(ContactsContract.AUTHORITY_URI);
    }

    /**
     * Once we find a unique contact in the GAL we will use the members information to add as a contact to our address book
     * 
     * @param resolution the unique GAL resolution
     * @param email the member's email address
     * @param groupId the group the contact is added to
     */
    private void addGalContact(final ResolutionEntry resolution, final EmailAddress email, final int groupId) {
        Logger2.info("EWS", "Directory contact found.");
        Contact contact = resolution.getContact();
        // Same back-reference rule as in createLocalContact: count is read before the insert is
        // added.
        int rawContactId = batch.count;
        batch.add(new BatchOperation(ContactEntityBuilder.newInsertRawContact(account.getEmailAddress(), email.getAddress())));
        // We pass a null entity here to indicate that we
        // are inserting a new contact
        ContactEntityBuilder.buildContactFromEmail(contact, email, null, rawContactId, batch, this.service);
        addMembershipToNewContact(groupId, rawContactId,email.getAddress());
        batch.addDeleteUriNoCheck(ContactsContract.AUTHORITY_URI);
    }

    /**
     * Build a set of memberships that will connect the original raw contact id with the group
     * 
     * @param groupId the group of the membership
     * @param rawContactId the member's raw contact id, or its back reference for a new contact
     * @param email the member's email address
     * @param name the member's display name
     * @param newContact whether the raw contact is inserted in the same batch
     * @return the membership values
     */
    private ContentValues buildMembershipValues(final int groupId, final int rawContactId, final String email, final String name, final boolean newContact) {
        // GROUP_ROW_ID is the data1 column. This is why upsertMembership and updateMembership
        // select on data1 for the group.
        ContentValues membership = new ContentValues();
        membership.put(GroupMembership.GROUP_ROW_ID, groupId);
        membership.put(CommonDataKinds.GroupMembership.MIMETYPE, "vnd.blackberry.cursor.item/groupMember");
        membership.put("data2", name);
        membership.put("data3", email);
        // For a new contact the caller supplies the id as a back reference. Putting the batch
        // index here would store the index as a raw contact id.
        if (!newContact) {
            membership.put(CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
        }
        return membership;
    }

    /**
     * Rows with a non-null data15 survive this delete. Only rows of this group with data15 NULL
     * are removed.
     */
    private BatchOperation buildDeleteMembership(final int groupId) {
        // We only want to delete the membership if its active... not EOL memberships
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsSync.getDataContentUri())
                .withSelection("data1=? AND " + Data.MIMETYPE + " =? AND data15 IS NULL",
                        new String[] { Integer.toString(groupId), GroupMembership.CONTENT_ITEM_TYPE });
        return new BatchOperation(builder);
    }

    /**
     * Updates the first existing custom groupMember row for this contact and group, or inserts
     * one. A new contact always gets an insert, because no row can exist for it yet.
     */
    private void upsertMembership(final int groupId, final int rawContactId, final String email, final boolean newContact) {
        ContentProviderOperation.Builder builder = null;
        String name = null;
        if (!newContact) {
            try (Cursor contactCursor = context.getContentResolver().query(Data.CONTENT_URI,
                    new String[] { Data._ID, "data2" }, Data.MIMETYPE + "=? AND data1=? AND "
                            + CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=?",
                    new String[] { "vnd.blackberry.cursor.item/groupMember", Integer.toString(groupId), Integer.toString(rawContactId) }, null)) {
                if (contactCursor != null && contactCursor.moveToFirst()) {
                    // The name written back is the one already stored in the row. An inserted row
                    // gets no name.
                    name = contactCursor.getString(contactCursor.getColumnIndex("data2"));
                    int contactDataId = contactCursor.getInt(contactCursor.getColumnIndex(Data._ID));
                    builder = ContentProviderOperation.newUpdate(ContactsSync.getDataUriById(contactDataId));
                }
            }
        }
        // We don't have a membership so insert one
        if (builder == null) {
            builder = ContentProviderOperation.newInsert(ContactsSync.getDataContentUri());
        }
        ContentValues firstMembership = buildMembershipValues(groupId, rawContactId, email, name, newContact);
        if (newContact) {
            // rawContactId here is a batch index. The provider replaces it with the id produced by
            // the operation at that index.
            builder.withValueBackReference(CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
        }
        builder.withValues(firstMembership);
        batch.add(new BatchOperation(builder));
    }

    /**
     * Once we find a locally synced contact that is not yet associated to this group we will need to store membership
     * for this group.
     * 
     * @param groupId the group of the membership
     * @param localContactId the local raw contact id
     * @param email the member's email address
     */
    private void addLocalMembership(final int groupId, final int localContactId, final String email) {
        // Queues two rows: the standard group membership row, then the custom groupMember row
        // written by upsertMembership.
        Logger2.info("EWS", "Local contact found adding group membership");
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsSync.getDataContentUri());
        ContentValues groupValues = new ContentValues();
        groupValues.put(GroupMembership.GROUP_ROW_ID, groupId);
        groupValues.put(CommonDataKinds.GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        groupValues.put(CommonDataKinds.GroupMembership.RAW_CONTACT_ID, localContactId);
        builder.withValues(groupValues);

        batch.add(new BatchOperation(builder));
        upsertMembership(groupId, localContactId, email,false);
    }

    /**
     * Same pair of rows as addLocalMembership, but both link to the contact through the back
     * reference.
     */
    private void addMembershipToNewContact(final int groupId, final int rawContactId, final String email) {
        Logger2.info("EWS", "adding group membership to new contact");
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsSync.getDataContentUri());
        ContentValues groupValues = new ContentValues();
        groupValues.put(GroupMembership.GROUP_ROW_ID, groupId);
        groupValues.put(CommonDataKinds.GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        builder.withValues(groupValues);
        builder.withValueBackReference(CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);

        batch.add(new BatchOperation(builder));
        upsertMembership(groupId, rawContactId, email, true);
    }

    /**
     * existing lists contacts that already have a flagged membership in this group. Any member
     * found locally is removed from old, so it is not deleted as stale.
     */
    private void syncMembers(final DistributionList list, final int groupId, final HashSet<Integer> old) {
        // Grab our old PDL membership list for comparison
        HashSet<Integer> existing = ContactLookup.getGroupMemberIdsFlagged(this.context, groupId);
        // Sync all of our local and global matches.
        for (DistributionMember item : list.getMembers()) {
            String name, e;
            final EmailAddress emailAddress = item.getEmailAddress();
            name = emailAddress.getName();
            e = emailAddress.getAddress();
            // Lookup within the local account to see if we have this contact sync'd if so we want to perform a partial update for the PDL membership details
            int rawContactId = ContactLookup.findContactByEmail(this.context, account.emailAddress, e);
            // Values of 0 or below mean no local contact matched this address.
            if (rawContactId > 0) {
                if (existing.contains(rawContactId)) {
                    updateMembership(groupId, rawContactId, e);
                } else {
                    addLocalMembership(groupId, rawContactId, e);
                }
                // The contact is still a member so it is not stale
                old.remove(rawContactId);
            } else {
                Logger2.info("EWS", "Unable to find local contact for PDL member. Checking GAL");
                try {
                    ResolveNamesResponse response = service.searchItemsDefault(e, true,
                            ContactSearchScope.ACTIVE_DIRECTORY);
                    int count = response != null ? response.getResolutions().size() : 0;
                    // Every member without a local contact gets a new raw contact. It gets the
                    // full GAL profile when exactly one match exists. Otherwise, including when
                    // the lookup fails, it gets a minimal local one.
                    if (count == 1) {
                        this.addGalContact(response.getResolutions().get(0), emailAddress, groupId);
                    } else {
                        Logger2.info("EWS", "resolveNames responded with %d results. Creating a Local read only contact", count);
                        createLocalContact(e, name, groupId);
                    }
                } catch (ServiceException ex) {
                    createLocalContact(e, name, groupId);
                }
            }
        }
    }

    /**
     * If we find a local contact that already has a membership we refresh it.
     * 
     * @param groupId the group of the membership
     * @param rawContactId the local raw contact id
     * @param email the member's email address
     */
    private void updateMembership(final int groupId, final int rawContactId, final String email) {
        Logger2.info("EWS", "Local contact found with existing membership... updating.");
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsSync.getDataContentUri())
                .withSelection(Data.MIMETYPE + "=? AND data1=? AND raw_contact_id=?",
                        new String[] { GroupMembership.CONTENT_ITEM_TYPE, Integer.toString(groupId), Integer.toString(rawContactId) });
        ContentValues values = new ContentValues();
        // Any non-null data15 puts the row outside the "data15 IS NULL" selection of
        // buildDeleteMembership.
        values.put("data15", "");
        builder.withValues(values);
        batch.add(new BatchOperation(builder));
        upsertMembership(groupId, rawContactId, email, false);
    }

    @Override
    public TaskResult perform() {
        // Without a group source id there is nothing to resolve, and the task reports success.
        if (TextUtils.isEmpty(this.value)) {
            Logger2.info("EWS", "No Distribution list to resolve");
            return new TaskResult();
        }
        final DistributionList list = service.fetchFolder(new ItemId(this.value));
        final int groupOnDevice = ContactsSync.getGroupIdBySourceId(this.context, this.value);
        // Hidden PDL contacts of the account. These are candidates for deletion unless syncMembers
        // or a remaining membership keeps them.
        final HashSet<Integer> oldMembers = ContactLookup.getHiddenPdlContactIds(this.context, account);
        // Queued first, so it runs before any membership is added or updated in the same batch. It
        // also occupies index 0, which back-reference indices account for.
        batch.add(buildDeleteMembership(groupOnDevice));
        syncMembers(list, groupOnDevice, oldMembers);
        // Must be committed before the stale check. deleteStaleMemberships queries the
        // provider, so the memberships written here have to be visible to it. If this fails,
        // no cleanup is attempted.
        if (MessageStore.commitOperations(context, ContactsContract.AUTHORITY, batch) == null) {
            Logger2.warn("EWS", "Unable to save resolved PDL");
            return new TaskResult(ErrorCode.ERROR_DB_ERROR);
        }
        // Cleared so the second commit does not replay the first batch's operations.
        batch.clear();
        deleteStaleMemberships(oldMembers);
        // Skipped when every hidden contact still has a membership.
        if (batch.count > 0) {
            if (MessageStore.commitOperations(context, ContactsContract.AUTHORITY, batch) == null) {
                Logger2.warn("EWS", "Unable to cleanup orphaned hidden remote contacts");
                return new TaskResult(ErrorCode.ERROR_DB_ERROR);
            }
        }
        return new TaskResult();
    }

    @Override
    public String getName() {
        return "Resolve PDL";
    }

}
