package app.groups;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The OrphanProfileCleaner removes persisted ids from UnifiedIdCache that no longer
 * have a counterpart.
 * <p/>
 * 1. Profile ids in UnifiedIdCache for which no profile exists are deleted
 * 2. Source contact ids in UnifiedIdCache that no longer exist in the contacts
 * database of their profile are deleted
 */
public class OrphanProfileCleaner {
    private final long currentProfileId;
    private final Context context;
    private final long ownerId;
    private UnifiedIdCache store;

    public OrphanProfileCleaner(final long ownerId, final Context context, final UnifiedIdCache store) {
        this.ownerId = ownerId;
        this.context = context;
        // Captured once; runCleanup compares it with ownerId.
        this.currentProfileId = ProfileManager.getCurrentProfile(context).serialNumber;
        this.store = store;
    }

    /**
     * Removes orphan profile ids from UnifiedIdCache
     * Example :
     * Cache profiles: ( 1,2,3,4,5)
     * Current Profiles: ( 1,2,3)
     * Orphan Profiles: (4, 5)
     */
    private void removeOrphanProfiles() {
        // A. Get all user profile ids from cache
        Set<Long> cachedProfileIds = store.getProfileIds();
        // An empty cache needs no profile lookup.
        if (cachedProfileIds == null || cachedProfileIds.size() == 0) {
            return;
        }

        // B. Get all valid current profile ids
        Set<Long> currentProfileIds = new HashSet<>();
        for (ProfileValue profile : ProfileManager.getProfiles(context)) {
            currentProfileIds.add(profile.serialNumber);
        }

        // C. Delete orphan profile ids from cache
        Set<Long> profilesToDelete = new HashSet<>();
        profilesToDelete.addAll(cachedProfileIds);
        profilesToDelete.removeAll(currentProfileIds);

        if (Logger2.isLoggable("UnifiedContactCleanup", Log.DEBUG)) {
            Logger2.debug("UnifiedContactCleanup", "Cleanup orphan profile ids: " + profilesToDelete);
        }
        int result = store.removeProfiles(profilesToDelete);
        if (Logger2.isLoggable("UnifiedContactCleanup", Log.DEBUG)) {
            Logger2.debug("UnifiedContactCleanup", "Deleted " + result + " orphan profile ids");
        }
    }

    /**
     * Removes orphan source contact ids from UnifiedIdCache for every cached profile
     */
    private void cleanOrphanContacts() {
        // Re-read after removeOrphanProfiles, so only profiles that survived are walked.
        Set<Long> currentProfileIds = store.getProfileIds();

        for (Long profileId: currentProfileIds) {
            cleanOrphanSources(profileId);
        }
    }

    /**
     * A. Get all contactIds of the profile from UnifiedIdCache
     * B. Get all existing contact ids from profile
     * C. Delete non-existent contact ids from cache
     */
    private void cleanOrphanSources(Long profileId) {
        if (profileId == null) {
            return;
        }
        // A. Get Ids from Cache
        Set<Long> cachedContactIds = store.getSourceIds(profileId);
        if (cachedContactIds == null) {
            return;
        }

        // B. Get existing Ids from Contacts Database
        Set<Long> contactIds = new HashSet<>();
        contactIds.addAll(cachedContactIds);
        ArrayList<Long> actualIds = findExistingContactIds(profileId, contactIds);
        if (actualIds == null) {
            return;
        }
        // An empty result means none of the cached ids were found, so all of them are removed.
        if (actualIds != null && actualIds.size() > 0) {
            contactIds.removeAll(actualIds); // orphan ids
        }

        // C. Delete orphan ids from cache
        if (Logger2.isLoggable("UnifiedContactCleanup", Log.DEBUG)) {
            Logger2.debug("UnifiedContactCleanup", "Delete orphan source ids: " + contactIds);
        }
        int result = store.removeSourceIds(contactIds, profileId);
        if (Logger2.isLoggable("UnifiedContactCleanup", Log.DEBUG)) {
            Logger2.debug("UnifiedContactCleanup", "Deleted " + result + " orphan source ids");
        }
    }

    /**
     * Returns the given ids that exist in the contacts database of the profile,
     * or null when no profile id or no contact ids are given, or a query returns no cursor.
     */
    private ArrayList<Long> findExistingContactIds(Long profileId, Set<Long> contactIds) {
        if (profileId == null || contactIds == null || contactIds.size() == 0) {
            return null;
        }

        ArrayList<Long> existingContactIds = new ArrayList<>();
        String[] projection = {ContactsContract.Contacts._ID};
        Long[] idsArray = contactIds.toArray(new Long[contactIds.size()]);
        // Query in chunks of at most 999 parameterized filter arguments.
        int partitions = idsArray.length / 999 + 1;
        for (int index=0; index<partitions; index++) {
            int start = index * 999;
            int end = Math.min(idsArray.length, start + 999);
            Long[] partition = Arrays.copyOfRange(idsArray, start, end);

            Cursor cursor = null;
            try {
                // One "?" per id, with the ids bound as strings rather than concatenated into SQL.
                String filter = "_id IN (" + TextUtils.join(",", Collections.nCopies(partition.length, "?")) + ")";
                String[] filterValues = new String[partition.length];
                int counter = 0;
                for (Long contactId: partition) {
                    filterValues[counter++] = String.valueOf(contactId);
                }
                cursor = ProfileManager.queryProfileById(context, profileId, ContactsContract.Contacts.CONTENT_URI, projection, filter, filterValues, null);
                if (cursor == null) {
                    // A null cursor means existence cannot be determined. The
                    // finally block still runs on return.
                    return null;
                }

                while (cursor.moveToNext()) {
                    existingContactIds.add(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return existingContactIds;
    }

    /**
     * Removes orphan profile ids and source ids from UnifiedIdCache
     */
    public void runCleanup() {
        if (Logger2.isLoggable("UnifiedContactCleanup", Log.DEBUG)) {
            Logger2.debug("UnifiedContactCleanup", "Start cleanup pid: " + currentProfileId);
        }

        // Should be called from owner profile only
        if (ownerId != currentProfileId || context == null) {
            return;
        }
        // Cleanup UnifiedIdCache
        removeOrphanProfiles();
        cleanOrphanContacts();
    }
}
