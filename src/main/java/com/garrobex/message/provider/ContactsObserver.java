package com.garrobex.message.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import resources.ResultCallback;

/**
 * Observes contact changes and coalesces them. onChange posts this Runnable once, run() re-reads
 * the contacts provider under the shared lock, and onResult forces another pass after a permission
 * change.
 */
public class ContactsObserver extends ContentObserver implements Runnable,
        ResultCallback {

    private static final String LOG_TAG = "MessageProvider";

    private Handler handler = null;
    private Context context = null;
    private MessageProvider2 cache = null;
    private boolean changeScheduled = false;

    final Object lock;

    // Constructor for ContactObserver
    public ContactsObserver(Object lock, Handler handler, Context context,
            MessageProvider2 messageProvider) {
        super(handler);
        this.handler = handler;
        this.lock = lock;
        this.context = context;
        cache = messageProvider;
        this.changeScheduled = false;
    }

    // Process the AddressBook contact details and apply contact to the cached
    // contactInfo, update message if there are any changes
    private void updateContactFromLookup(SQLiteDatabase db, String address,
            String displayName, long contactId, long profileId, int addressType) {

        Logger2.verbose(LOG_TAG, "ContactsObserver: AddressBook contents: %d, %s, %s",
                contactId, displayName, address);

        ArrayList<ContactInfo> cis = ContactInfo.queryByAddress(context, db,
                address, addressType);
        if (cis != null) {

            Logger2.verbose(LOG_TAG, "ContactsObserver: %s has %d ContactInfos",
                    address, cis.size());

            for (ContactInfo ci : cis) {
                // Check to see if there is an existing Friendly Name.
                boolean hasFriendlyName = (ci.getFriendlyName() != null
                        && !ci.getFriendlyName().isEmpty());
                if (!hasFriendlyName) {
                    // Called with true so the new contact and profile link is saved even when the
                    // display label ends up unchanged.
                    ci.setContactLookup(displayName, contactId, profileId);
                    updateContact(db, ci, true);
                    // Update our cache with this information
                    cache.addContactToCache(ci);
                }
            }
        }
    }

    // Look up the address book for the cached email addresses (address type 0)
    // and apply any contacts found.
    private void checkForNewEmailContacts(SQLiteDatabase db) {
        try (Cursor c = ContactInfo.queryUpperAddressesWithoutName(db, 0)) {
            Logger2.verbose(LOG_TAG,
                    "ContactsObserver: Checking for new contacts for email=%d",
                    c.getCount());

            // Reads column 0 in batches of at most 100 addresses, so each IN-style selection stays
            // small.
            DbQueryUtils.CursorChunkReader cr = new DbQueryUtils.CursorChunkReader(
                    c, 0 , 100, 100 * 1024);

            String projection[] = new String[] {
                    Email.CONTACT_ID,
                    Email.DISPLAY_NAME_PRIMARY,
                    Email.ADDRESS
            };

            while (cr.nextBatch()) {
                // Cached addresses here are upper-case, so the provider column is upper-cased to
                // compare case-insensitively.
                String selection = " UPPER(" + Email.ADDRESS + ") "
                        + cr.getPlaceholderList();
                String[] selectionArgs = cr.getBoundValues();
                Logger2.verbose(LOG_TAG,
                        "ContactsObserver: Performing AddressBook lookup for %d email",
                        selectionArgs.length);
                lookupAddressBook(db, Email.CONTENT_URI, projection,
                        selection, selectionArgs, 0);
            }
        }
    }

    // Look up the address book for the cached phone numbers (address type 1)
    // one at a time and apply any contacts found.
    private void checkForNewPhoneContacts(SQLiteDatabase db) {
        try (Cursor c = ContactInfo.queryUpperAddressesWithoutName(db, 1)) {
            Logger2.verbose(LOG_TAG,
                    "ContactsObserver: Checking for new contacts for phone=%d",
                    c.getCount());

            // Column order must stay id, name, address; lookupAddressBook reads indices 0, 1 and
            // 2.
            String projection[] = new String[] {
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.NORMALIZED_NUMBER
            };

            while (c.moveToNext()) {
                String selection = null;
                String[] selectionArgs = null;
                String address = c.getString(0);

                if (address == null || address.isEmpty()) {
                    Logger2.warn(LOG_TAG, "phone number is not available");
                    continue;
                }

                Logger2.verbose(LOG_TAG,
                        "ContactsObserver: Performing AddressBook lookup for phone: %s",
                        address);

                // A PhoneLookup filter URI takes one number in its path, so phone numbers are
                // queried one by one with no selection. Uri.encode escapes characters such as '+'
                // and '#'.
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(address));
                lookupAddressBook(db, uri, projection, selection, selectionArgs, 1);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the email lookup still runs. The email lookup has no
            // such catch, and its failures end the pass.
            Logger2.error(LOG_TAG, e, "Error doing checkForContactAddsForPhoneNumbers");
        }
    }

    // Collect new contact information from contact provider in every profile.
    // For each match to a contactId, call updateContactFromLookup(...) to apply
    // it to the cached ContactInfo entries for that address.
    private void lookupAddressBook(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, int addressType) {
        // Look for any new contact details in all profiles we can see
        for (ProfileValue pv : ProfileManager.getCachedProfiles(context)) {
            // A missing permission in one profile is logged and the remaining profiles are still
            // queried. The cursor may be null.
            try (Cursor cc = ProfileManager.queryProfile(context, pv, uri, projection, selection, selectionArgs, null)) {
                Logger2.verbose(LOG_TAG,
                        "ContactsObserver: AddressBook lookup return %d hits in profile %d",
                        cc != null ? cc.getCount() : 0, pv.serialNumber);
                while (cc != null && cc.moveToNext()) {
                    // The profile serial number is stored as the profile ID of the entry.
                    updateContactFromLookup(db, cc.getString(2),
                            cc.getString(1), cc.getLong(0), pv.serialNumber, addressType);
                }
            } catch (SecurityException ex) {
                Logger2.error(LOG_TAG, ex,
                        "Missing READ_CONTACTS permission for URI %s", uri.toString());
            }
        }
    }

    private void processContactChanges() {
        long startTime = System.currentTimeMillis();
        // The whole pass holds the lock shared with the provider, which the inner-map cleanup
        // below relies on.
        synchronized (lock) {
            SQLiteDatabase db = cache.getWritableDatabase();

            Logger2.info(LOG_TAG,
                    "ContactsObserver: processContactChanges() called, cache size: %d, startTime=%d",
                    cache.getCachedContactCount(), startTime);


            if (!cache.getContactInfoCache().isEmpty()) {
                Logger2.verbose(LOG_TAG,
                        "ContactsObserver: Checking for changes to contacts in cache");

                for (long profileId : cache.getContactInfoCache().keySet()) {

                    ConcurrentHashMap<Long, HashSet<ContactInfo>> contacts = cache
                            .getContactInfoCache().get(profileId);

                    // Copy the key set for the contact entries in the profile, to
                    // avoid concurrent modification
                    Set<Long> reference = contacts.keySet();
                    // checkForContactUpdates removes processed IDs from the set it is given.
                    // Passing the live key set would delete entries from the cache map itself.
                    Set<Long> cachedContacts = new HashSet<>(reference);

                    checkForContactUpdates(db, profileId, cachedContacts);

                    // Clean up the inner structure (this should only be called when we have
                    // the outer lock)
                    Iterator<HashSet<ContactInfo>> contactIt = contacts.values().iterator();
                    // Drops contact IDs whose address sets were emptied by
                    // ContactAddressMatcher.matches during the update pass.
                    while (contactIt.hasNext()) {
                        HashSet<ContactInfo> cis = contactIt.next();
                        if (cis.isEmpty()) {
                            contactIt.remove();
                        }
                    }
                }
            }

            // Look for new contacts
            checkForNewPhoneContacts(db);
            checkForNewEmailContacts(db);
        }

        Logger2.info(LOG_TAG,
                "ContactsObserver: processContactChanges() exiting, cache size: %d, processTime=%d",
                cache.getContactInfoCache().size(), System.currentTimeMillis() - startTime);
    }

    // Save the changed contact information to the database and the cached
    // entries
    // The contactInfo will either have the changed contact name (lookup name)
    // or the discovered contact name
    private void updateContact(SQLiteDatabase db, ContactInfo contactInfo,
            boolean notifyUpdated) {
        String displayLabel = ContactInfo.getDisplayLabel(contactInfo);
        boolean updated = !displayLabel.equals(contactInfo.getDisplayName());
        if (updated) {
            Logger2.debug(LOG_TAG,
                    "ContactsObserver: Updating displayName: '%s'->'%s'",
                    contactInfo.getDisplayName(), displayLabel);
            contactInfo.setDisplayName(displayLabel);
        }

        // Update the message record with the new information
        if (updated) {
            try {
                contactInfo.save(db, context);

                // Query the messages and update the rows.
                try (Cursor cc = contactInfo.queryConversations(db)) {
                    // save() above runs before this transaction begins, so a later SQLException
                    // does not undo it. The message updates are ended in finally without being
                    // marked successful.
                    MessageProvider2.beginTransactionCompat(db);
                    if (cc != null) {
                        Logger2.info(LOG_TAG,
                                "ContactsObserver: Updating %d messages for ContactInfo:%d",
                                cc.getCount(), contactInfo.getRowId());

                        // Processes up to 99 message IDs from column 0 per batch.
                        int chunkSize = 99;
                        DbQueryUtils.CursorChunkReader cr = new DbQueryUtils.CursorChunkReader(
                                cc, 0, chunkSize, 100 * 1024);
                        while (cr.nextBatch()) {
                            // Create a batch to track the work we do
                            long batchId = cache.createBatch(db, 0);

                            // We need to do the update in batches
                            String selection = BaseColumns._ID
                                    + cr.getPlaceholderList();
                            String[] selectionArgs = cr.getBoundValues();

                            cache.touchMessages(db, selection, selectionArgs);

                            // Update the participants before marking the batch ready
                            MessageFtsHelper.updateParticipantsForAll(db, selectionArgs);

                            // Mark the batch as ready, then flush notifications
                            cache.markBatchReady(db, batchId);

                            // If another thread is waiting, this commits the work so far and
                            // starts a new transaction. Batches before the yield stay committed
                            // even if a later batch fails.
                            if (db.yieldIfContendedSafely()) {
                                Logger2.info(LOG_TAG,
                                        "ContactsObserver: Yieldied %d messages in batchId: %d",
                                        selectionArgs.length, batchId);
                            }

                            Logger2.info(LOG_TAG,
                                    "ContactsObserver: Updated %d messages in batchId: %d",
                                    selectionArgs.length, batchId);

                            // Notifications are flushed per batch, only after markBatchReady.
                            cache.flushNotifications();
                        }

                        Logger2.verbose(LOG_TAG,
                                "ContactsObserver: Done updating messages for ContactInfo: %d",
                                contactInfo.getRowId());
                    }

                    if (db.inTransaction()) {
                        db.setTransactionSuccessful();
                    }
                }
            } catch (SQLException e) {
                Logger2.error(LOG_TAG, e, "ContactsObserver: updateContact() - ");
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        } else {
            // The display name is unchanged; save only when asked to.
            if (notifyUpdated) {
                // With notifyUpdated false and an unchanged label, nothing is written.
                contactInfo.save(db, context);
            }
        }
    }

    @Override
    public void onResult(int resultCode, Object data) {
        Logger2.info(LOG_TAG, "Cross-profile communication permission change detected, contacts will be re-processed");
        // resultCode and data are ignored; any result schedules a full pass.
        onChange(false, null);
    }

    void checkForContactUpdates(SQLiteDatabase db, long profileId, Set<Long> contactKeySet) {
        // The contact IDs are joined into the selection rather than passed as
        // selection args.
        String projection[] = new String[] {
                BaseColumns._ID,
                Contacts.DISPLAY_NAME
        };
        // The IDs come from Long keys, so the joined text holds only digits, minus signs and
        // commas.
        String selection = BaseColumns._ID + " IN (" + TextUtils.join(",", contactKeySet) + ")";

        // Process the contacts snapshot to see which, if any, have changed. The query may return
        // fewer entries than the cache currently has, in which case the remaining entries in the
        // cache could not be found in the provider so these will be removed from the cache.
        try (Cursor cc = ProfileManager.queryProfileById(context, profileId, Contacts.CONTENT_URI,
                projection, selection, null, null)) {
            // The provider returns only IDs that still exist. Each returned ID is removed from the
            // set, so whatever is left afterwards is treated as stale.
            while (cc != null && cc.moveToNext()) {
                long contactId = cc.getLong(0);
                String displayName = cc.getString(1);
                ContactAddressMatcher matchChecker = new ContactAddressMatcher(
                        db, profileId, contactId);

                // Drop cached addresses that no longer belong to the contact
                HashSet<ContactInfo> cis = cache.getCachedContacts(profileId, contactId);
                // matches() resets and saves a non-matching entry itself. Here the entry is only
                // taken out of the set returned by getCachedContacts.
                Iterator<ContactInfo> it = cis.iterator();
                while (it.hasNext()) {
                    if (!matchChecker.matches(it.next())) {
                        it.remove();
                    }
                }

                Logger2.verbose(LOG_TAG, "ContactsObserver: Contact %d (%d) %d cached entries", cis.size(),
                        contactId, profileId);

                // Check each cached address of the contact to see if the display name has
                // changed.
                for (ContactInfo ci : cis) {
                    if (!ci.getDisplayName().equals(displayName)) {
                        Logger2.verbose(LOG_TAG, "ContactsObserver: Detected a change for %s: '%s'",
                                ci.getAddress(), displayName);
                        ci.setLookupName(displayName);
                        // Passing false means this entry is saved only if its display label
                        // actually changes.
                        updateContact(db, ci, false);
                    }
                }

                // Explicitly remove the processed contact. If anything remains, will be removed in
                // the final step of cache cleanup.
                contactKeySet.remove(contactId);
            }
        } catch (SecurityException ex) {
            // If the query throws, the IDs not yet processed stay in the set, so they are removed
            // as stale below.
            Logger2.warnException(LOG_TAG, ex, "Missing READ_CONTACTS permission in checkForContactUpdates");
        }

        if (!contactKeySet.isEmpty()) {
            // Remove any contacts which were cached but which were not returned, which no
            // longer exist in the provider for some reason.
            removeStaleContacts(contactKeySet.iterator(), db, profileId);
        }
    }

    /**
     * Removes any stale contacts from the cache.
     *
     * Any remaining contact IDs in the key set are stale - they were looked up in a previous
     * iteration but were not returned by the contacts provider. In this case, each corresponding
     * entry is reset and removed from the cache.
     *
     * See {@link #checkForContactUpdates(SQLiteDatabase, long, Set)}.
     */
    void removeStaleContacts(Iterator<Long> keyIterator, SQLiteDatabase db, long profileId) {
        while (keyIterator.hasNext()) {
            long key = keyIterator.next();
            HashSet<ContactInfo> cis = cache.getCachedContacts(profileId, key);
            for (ContactInfo ci : cis) {
                Logger2.verbose(LOG_TAG,
                        "ContactsObserver: Removing address from cache: %s",
                        ci.getAddress());
                // Reset the ContactInfo to remove the name
                ci.reset();
                // Passing true saves the reset entry even when its display label is unchanged.
                updateContact(db, ci, true);
            }

            // Ingest this change into the cache
            cache.removeContactFromCache(profileId, key);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger2.info(LOG_TAG, "ContactsObserver: onChange() called uri %s",
                (uri != null ? uri.toString() : " none "));

        // Set up a handler to process the contact changes
        if (!changeScheduled) {
            Logger2.verbose(LOG_TAG,
                    "ContactsObserver: scheduling change handler.");
            // The 500 ms delay plus the flag turn a burst of notifications into one pass. The flag
            // is cleared only at the end of run(), so notifications arriving while a pass is
            // queued or running do not post again.
            handler.postDelayed(this, 500);
            changeScheduled = true;
        }
    }

    /**
     * Processes the pending contact changes.
     *
     * <p> You should not call this directly, it is being called by the handler
     */
    @Override
    public void run() {
        try {
            processContactChanges();
        } catch (Exception e) {
            Logger2.error(LOG_TAG, e, "Exception occured in processContactChanges");
        } finally {
            // Cleared in finally so that a failed pass still lets the next onChange schedule
            // another one.
            changeScheduled = false;
        }
    }

    private enum AddressType {
        PHONE,
        EMAIL
    }

    /**
     * Checks cached entries against one contact's current addresses. Each address type is queried
     * at most once per matcher and kept in addressCache.
     */
    private class ContactAddressMatcher {
        private EnumMap<AddressType, Set<String>> addressCache = new EnumMap<>(AddressType.class);
        SQLiteDatabase database = null;
        long profileId = -1;
        long contactId = -1;

        ContactAddressMatcher(SQLiteDatabase db, long pId, long cId) {
            database = db;
            profileId = pId;
            contactId = cId;
        }

        private Set<String> loadAddresses(AddressType type) {
            Set<String> addresses = addressCache.get(type);
            if (addresses == null) {
                addresses = new HashSet<>();
                Uri uri = type == AddressType.PHONE ? Phone.CONTENT_URI : Email.CONTENT_URI;
                // Email.ADDRESS and Phone.NUMBER both name the generic data1 column, so this
                // projection and selection also work for the phone URI.
                try (Cursor cursor = ProfileManager.queryProfileById(context, profileId, uri,
                        new String[] {Email.ADDRESS}, Email.CONTACT_ID + "=?",
                        new String[] {String.valueOf(contactId)}, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        String address = cursor.getString(0);
                        if (type == AddressType.PHONE) {
                            // Phone numbers are normalized once at load; matches() compares them
                            // with PhoneNumberUtils.compare, which tolerates formatting
                            // differences.
                            addresses.add(PhoneNumberUtils.normalizeNumber(address));
                        } else {
                            addresses.add(address);
                        }
                    }
                }

                addressCache.put(type, addresses);
            }

            return addresses;
        }

        // Address type 1 is a phone number, 0 an email address
        private AddressType toAddressType(Integer addressType) {
            // 1 and 0 are the same codes used by checkForNewPhoneContacts and
            // checkForNewEmailContacts. Any other value throws, and a null is unboxed here with a
            // NullPointerException.
            if (addressType == 1) {
                return AddressType.PHONE;
            } else if (addressType == 0) {
                return AddressType.EMAIL;
            } else {
                throw new IllegalArgumentException("Unexpected address type " + addressType);
            }
        }

        boolean matches(ContactInfo ci) {
            // The matcher may only be used for entries of its own profile and contact. A mismatch
            // throws out of checkForContactUpdates and ends the pass.
            if (ci.getProfileId() != profileId || ci.getContactId() != contactId) {
                throw new IllegalArgumentException("Contact ID mismatch [profiles "
                        + profileId + "/" + ci.getProfileId() + "] [contacts "
                        + contactId + "/" + ci.getContactId() + "]");
            }

            AddressType addrType = toAddressType(ci.getAddressType());
            Set<String> addresses = loadAddresses(addrType);
            for (String addr : addresses) {
                if (addrType == AddressType.PHONE) {
                    if (PhoneNumberUtils.compare(addr, PhoneNumberUtils.normalizeNumber(ci.getAddress()))) {
                        return true;
                    }
                } else if (addr.equalsIgnoreCase(ci.getAddress())) {
                    return true;
                }
            }

            // No match found
            Logger2.verbose(LOG_TAG,
                    "ContactsObserver: Address %s no longer valid for contact %d (%d), removing",
                    ci.getAddress(), contactId, profileId);

            // Reset the stale information and update the contact
            ci.reset();
            // Side effect: a non-matching entry is reset and saved here before false is returned.
            updateContact(database, ci, true);

            return false;

        }
    }
}
