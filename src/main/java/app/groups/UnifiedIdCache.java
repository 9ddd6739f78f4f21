package app.groups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.text.TextUtils;

import app.galsarel.provider.UnifiedContactsContract;
import app.common.Logger2;

import com.garrobex.profile.ProfileManager;
import com.garrobex.unified.provider.UnifiedContactProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This cache class will keep all profile-source ids and unified ids mapping from
 * Database. And also will control and update the DataBase mapping table. The in
 * memory cache map is as following: pId -> sId -> uId. sId is profile's contact
 * id. uId is unifiedContact Id.
 * 
 * NOTE: None of the methods in this class has transactional safety.
 */
public class UnifiedIdCache {
	private UnifiedContactDbHelper dbHelper;
	/**
	 * Null until first use. After loading it holds profile id -> source id -> unified id and is
	 * never reloaded.
	 */
	private Map<Long, Map<Long, String>> profileMap = null;
	private Context context;
	private Long profileId;

	public UnifiedIdCache(Context c, Long pId, UnifiedContactDbHelper db) {
		context = c;
		profileId = pId;
		dbHelper = db;
	}

	/**
	 * Get cached source map for the profile. Cache source map if the map does
	 * not exist
	 */
	private Map<Long, String> getSourceMap(Long pId) {
		// Loading happens once. loadFromDatabase always leaves a non-null map, even when the query
		// finds nothing.
		if (profileMap == null) {
			loadFromDatabase();
		}
		Map<Long, String> sourceMap = profileMap.get(pId);
		if (sourceMap == null) {
			sourceMap = new HashMap<Long, String>();
			// Any lookup adds an empty entry for an unknown profile, so getProfileIds can list
			// profiles with no mappings.
			profileMap.put(pId, sourceMap);
		}
		return sourceMap;
	}

	/**
	 * This method is used to initialize in memory cache from database
	 */
	private void loadFromDatabase() {
		// The map is assigned before the query. A null profileId or a failed query still leaves an
		// empty cache, and no reload is tried.
		profileMap = new HashMap<Long, Map<Long, String>>();
		if (profileId == null) {
			return;
		}
		Cursor c = null;
		// The query runs under this process's identity rather than the calling process's. The
		// identity is restored in finally even if the query throws.
		long token = Binder.clearCallingIdentity();
		try {
			c = ProfileManager.queryProfileById(context, profileId,
					UnifiedContactsContract.unifiedUri,
					UnifiedContactProvider.UnifiedProjection.PROJECTION, null, null, null);

			if (c != null) {
				Logger2.info("UnifiedIdCache", "Init unified map of " + c.getCount()
						+ " contacts");
				while (c.moveToNext()) {
					// Columns are read by position (1 profile id, 2 unified id, 3 source id), so
					// they must follow the order of PROJECTION.
					Long pId = c.getLong(1);
					String uId = c.getString(2);
					long sId = c.getLong(3);
					// profileMap is already non-null here, so getSourceMap inside putUnifiedId
					// does not start another load.
					putUnifiedId(pId, sId, uId);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			Binder.restoreCallingIdentity(token);
		}
	}

	/**
	 * Update in memory cache map only
	 */
	public String putUnifiedId(Long pId, Long sId, String uId) {
		// Returns the previous unified id, or null if there was none. updateMapping uses this to
		// choose between insert and update.
		return getSourceMap(pId).put(sId, uId);
	}

	/**
	 * Insert data into DB when needed.
	 * 
	 * NOTE: This method doesn't check for if the mapping is existing in DB
	 * 
	 */
	public long insertMapping(long pId, long sId, String lookupKey, String uId) {
		// -1 is returned when there is no database helper, the same value SQLiteDatabase.insert
		// returns on failure.
		long rowId = -1;
		if (dbHelper == null) {
			return rowId;
		}
		ContentValues cv = new ContentValues();
		cv.put("profile_id", pId);
		cv.put("source_id", sId);
		// When lookupKey is null the column is left out, so it takes its default.
		if (lookupKey != null) {
			cv.put("lookup_key", lookupKey);
		}
		cv.put("unified_id", uId);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		rowId = db.insert("contacts", null, cv);
		if (rowId >= 0) {
			Logger2.info("UnifiedIdCache", "Inserted new unified mapping on %s for profileId: %d:%d",  "contacts" , pId, sId);
		} else {
			Logger2.warn("UnifiedIdCache", "Unable to insert unified mapping on %s for profileId: %d:%d",  "contacts" , pId, sId);
		}
		Logger2.debug("UnifiedIdCache", "insertIntoUnified DB id: %d", rowId);
		return rowId;
	}

	/**
	 * Removes the mapping from the in memory map and, when a database is
	 * available, from the UnifiedContact DB.
	 */
	private synchronized int removeMapping(Long pId, Long sId, String lookupKey) {
		int rowDeleted = 0;
		if (pId == null || sId == null) {
			return rowDeleted;
		}
		// The cache entry is removed before the database delete and stays removed whatever the
		// delete returns. Without a database, 1 is reported only if the cache held an entry.
		String oldUnifiedId = getSourceMap(pId).remove(sId);
		Logger2.debug("UnifiedIdCache", "remove from profileMap, pid:%d, sid %d", pId, sId);
		if (dbHelper == null) {
			if (oldUnifiedId != null) {
				rowDeleted = 1;
			}
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowDeleted = db.delete("contacts",
					String.format("%s=? AND %s=?", "profile_id",
							"source_id"),
					new String[] { pId.toString(), sId.toString() });
			Logger2.debug("UnifiedIdCache", "remove from DB, pid:%d, sid %d, rowsDeleted: %d", pId, sId, rowDeleted);
		}
		return rowDeleted;
	}

	/**
	 * Remove Unified Contact data for specified unifiedId
	 * 
	 * @param uid {@link UnifiedId}
	 * @return the number of rows deleted in the Contacts table
	 */
	public synchronized int removeUnifiedContact(UnifiedId uid) {
		// Each id split out of the combined unified id is removed on its own, and the counts are
		// summed.
		UnifiedId[] uids = UnifiedId.splitUnifiedIds(uid.getUnifiedId());
		int rowsDeleted = 0;
		for (UnifiedId id : uids) {
			rowsDeleted += removeMapping(id.getRawContactId(),
					id.getProfileId(), id.getUnifiedId());
		}
		return rowsDeleted;
	}

	/**
	 * 
	 * This method will remove the contact information for the rawcontact passed
	 * as argument.
	 * 
	 * @param uid {@link UnifiedId}
	 * @return the number of rows deleted
	 */
	public synchronized int removeContact(UnifiedId uid) {
		return removeMapping(uid.getRawContactId(), uid.getProfileId(),
				uid.getUnifiedId());
	}

	/**
	 * Update contact information for rawcontact in profile specified by uid
	 * 
	 * @param uid {@link UnifiedId}
	 * @return the number of rows updated
	 */
	public synchronized int updateContact(UnifiedId uid) {
		return updateUnifiedId(uid, uid.getUnifiedId());
	}

	/**
	 * 
	 * Update the unified id of a specified rawcontact
	 * 
	 * @param uid {@link UnifiedId}
	 * 
	 * @param unifiedId
	 * @return the number of rows updated in the unified contacts table
	 */
	public synchronized int updateUnifiedId(UnifiedId uid, String unifiedId) {
		return updateMapping(uid.getRawContactId(), uid.getProfileId(),
				uid.getLookupKey(), unifiedId);
	}

	/**
	 * 
	 * This method updates the unified contact data for a rawcontact specified
	 * by source and profile id.
	 * 
	 * @param profileId
	 * @param sourceId
	 * @param unifiedId
	 */
	public synchronized int updateMapping(Long profileId, Long sourceId,
			String lookupKey, String unifiedId) {
		Logger2.info("UnifiedIdCache", "Update new unified mapping of source %s:%s",
				profileId, sourceId);

		// The cache is updated before the database. The old value decides whether a row is
		// inserted or updated.
		String oldUnifiedId = putUnifiedId(profileId, sourceId, unifiedId);

		int rowsUpdated = 0;
		if (dbHelper == null) {
			// Without a database, the cache change alone counts as one updated row.
			return 1;
		}
		if (oldUnifiedId == null) {
			// Only a row id above 0 counts as an inserted row.
			if (insertMapping(profileId, sourceId, lookupKey, unifiedId) > 0) {
				rowsUpdated++;
			}
		} else if (!unifiedId.equals(oldUnifiedId)) {
			ContentValues cv = new ContentValues();
			cv.put("unified_id", unifiedId);
			cv.put("lookup_key", lookupKey);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowsUpdated += db.update("contacts", cv, String.format(
					"%s=? AND %s=?", "profile_id", "source_id"),
					new String[] { profileId.toString(), sourceId.toString() });
			Logger2.debug("UnifiedIdCache", "update db, values: %s", cv.toString());
		}
		Logger2.debug("UnifiedIdCache", "update, rowsUpdated: %d", rowsUpdated);
		return rowsUpdated;
	}
	public Set<Long> getProfileIds() {
		if (profileMap == null) {
			loadFromDatabase();
		}
		// Returns the map's live key set, so changes to it change the cache.
		return profileMap.keySet();
	}
	public Set<Long> getSourceIds(Long pId) {
		return getSourceMap(pId).keySet();
	}

	public synchronized String getUnifiedId(Long pId, Long sId) {
		return getSourceMap(pId).get(sId);
	}

	/**
	 * This method removes all Contacts from database and the in memory map for
	 * all source ids specified for the profile. It also removes any
	 * references to other Contacts that the contacts to be deleted are
	 * linked to.
	 * 
	 * @param sourceIds
	 * @param profileId
	 * @return the number of rows deleted in the Contacts table
	 */
	public synchronized int removeSourceIds(Set<Long> sourceIds, Long profileId) {
		int rowsDeleted = 0;
		
		if (dbHelper == null || sourceIds == null || sourceIds.size() == 0 || profileId == null) {
			return rowsDeleted;
		}
		Set <String> uids = new HashSet <String>();
		for (Long sourceId: sourceIds) {
			// Source ids with no cached unified id add nothing to the delete.
			String uid = getSourceMap(profileId).get(sourceId);
			if (uid != null) {
				uids.add(uid);
			}
		}
		String where = "unified_id" + " IN ("
				+ TextUtils.join(",",
						Collections.nCopies(uids.size(), "?")) + ")";
		String[] params = uids.toArray(new String[uids.size()]);
		// Rows are deleted by unified id, so every row that shares one of these unified ids goes,
		// including rows of other profiles.
		rowsDeleted = dbHelper.getWritableDatabase().delete(
				"contacts", where, params);
		// Only the given source ids leave the cache. Other cached entries with the same unified
		// ids stay.
		getSourceMap(profileId).keySet().removeAll(sourceIds);
		Logger2.debug("UnifiedIdCache", "remove sourceIds from profileMap, sourceIds: %s, rowsDeleted", sourceIds.toString(), rowsDeleted);
		return rowsDeleted;
	}

	/**
	 * This method removes all Unified Id data from the database and the in
	 * memory map for the profile
	 * 
	 * @param profileId
	 * @return number of rows deleted in the Contacts table
	 */
	private synchronized int removeProfile(Long profileId) {
		int rowsDeleted = 0;
		if (dbHelper != null && profileId != null) {
			// The cache entry goes first, then all database rows for the profile.
			if (profileMap != null)
				profileMap.remove(profileId);
			Logger2.debug("UnifiedIdCache", "removeProfile from UnifiedMap pid:%d", profileId);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowsDeleted =  db.delete(
					"contacts", "profile_id" + "=?",
					new String[]{String.valueOf(profileId)});
			Logger2.debug("UnifiedIdCache", "removeProfile from DB, pid:%d, rowsDeleted: %d", profileId, rowsDeleted);
		}
		return rowsDeleted;
	}

	/**
	 * This method removes all profiles data from database and in memory map
	 * 
	 * @param profileIds
	 * @return number of rows deleted in the Contacts table
	 */
	public synchronized int removeProfiles(Set<Long> profileIds) {
		int rowsDeleted = 0;
		if (profileIds == null)
			return 0;
		// A null id adds 0, because removeProfile skips it.
		for (Long id : profileIds) {
			rowsDeleted += removeProfile(id);
		}
		return rowsDeleted;
	}
}
