package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.provider.AccountContacts;

/**
 * Writes one group of contact addresses into the Fpt tables. It reuses a tnode whose fnodes match
 * the group's addresses exactly, or creates a new tnode for the group.
 */
final class SuggestedContactsWriter
{
	private static int startId = 1;
	
	private static int defaultSupport = 1;

	private static boolean createTempTables(SQLiteDatabase db)
	{
		boolean ok = false;

		try
		{
			db.execSQL("CREATE TEMP TABLE IF NOT EXISTS FptWrTmp(id INTEGER, value TEXT COLLATE NOCASE, type INTEGER, support INTEGER, group_size INTEGER, tnode_id DEFAULT NULL, account_id INTEGER DEFAULT NULL)");
			db.execSQL("CREATE INDEX IF NOT EXISTS FptWrTmp_idx1 ON FptWrTmp(tnode_id, type, support)");
			db.execSQL("CREATE INDEX IF NOT EXISTS FptWrTmp_idx2 ON FptWrTmp(value COLLATE NOCASE, type, support)");
			db.execSQL("CREATE INDEX IF NOT EXISTS FptWrTmp_idx3 ON FptWrTmp(id, type)");
			// IF NOT EXISTS keeps a temp table already present on this connection, so its rows are
			// cleared before each write.
			db.execSQL("DELETE FROM FptWrTmp");
			
			ok = true;
		}
		catch (SQLiteException e)
		{
			Logger2.logError("FPDBUpdater", "Exception while creating temp table, msg=" + e.getMessage());
		}

		return ok;
	}

	private static void dropTempTable(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("DROP TABLE FptWrTmp");
		}
		catch (SQLiteException e)
		{
			Logger2.logWarning("FPDBUpdater", "Exception while dropping temp table, msg=" + e.getMessage());
		}
	}

	protected static boolean writeContacts(SQLiteDatabase db, List<AnalyticsContactValue> values, long accountId) 
	{
		boolean result = false;
		long contactId = -1;

		for (AnalyticsContactValue val: values) {
			// A failed save is only logged; the remaining contacts are still saved and the group
			// is still written.
			contactId = AnalyticsDatabase.saveContact(db, val, true);
			if (contactId == -1) {
				Logger2.logFormat("FPDBUpdater", "Error inserting contact [%s] to analytics contacts", val.address);
			}
		}

		// Create temp tables needed as a scratchpad for updating existing nodes and adding new ones
		if (!createTempTables(db))
		{
			Logger2.logError("FPDBUpdater", "Unable to write to suggested contacts temp tables");
		}
		else
		{
			result = populateFptTables(db, 1, values, accountId);
			// The temp table is dropped even when populating failed.
			dropTempTable(db);
		}
		
		return result;
	}
	
    public static void writeFromValues(SQLiteDatabase db, ContentValues values)
    {
        AccountContacts contacts = AccountContacts.fromContentValues(values);
        writeContacts(db, contacts.getContacts(), contacts.getAccountId());
    }

	/**
	 * Populates the Fpt tables from the given contact values
	 * 
	 * @param db
	 * @param lastId
     * @param values
     * @param accountId
	 * @return boolean, success
	 */
	private static boolean populateFptTables(SQLiteDatabase db, int lastId, List<AnalyticsContactValue> values, long accountId)
	{
		boolean ok = false;
		Cursor tnodeCursor = null, rowIdCursor = null;
		SQLiteStatement insTmp = null, updTmp = null;

		try
		{
			// Maps temp record ids to the ids of matching tnodes
			Map<Long, Long> tmpToTnode = new HashMap<Long, Long>();

			insTmp = db.compileStatement("INSERT INTO FptWrTmp(id, value, type, support, group_size, account_id) VALUES(?,?,?,?,?,?)");

			// Each id from startId to lastId is one group holding every address as its own row;
			// with both at 1, a single group is written.
			for (long i = startId; i <= lastId; i++)
			{
				insTmp.bindLong(1, i);
				insTmp.bindLong(3, 1);
				insTmp.bindLong(4, defaultSupport);
				// group_size lets the match query require that every address of the group was
				// found.
				insTmp.bindLong(5, values.size());

				for (AnalyticsContactValue val: values) {
					insTmp.bindString(2, val.address);
					insTmp.bindLong(6, accountId);
					insTmp.execute();
				}

				// Note: at this point we do not know the tnode_id values yet
				tmpToTnode.put(i, 0L);
			}

			// Find tnodes matching the temp records
			tnodeCursor = db.rawQuery("SELECT a.wrtmp_id, a.tnode_id FROM ( "+
							 "SELECT a.id AS wrtmp_id, d._id AS tnode_id, COUNT(*) AS matches "+
							 "FROM FptWrTmp AS a "+
							 "JOIN FptFnode AS b ON b.value=a.value "+
							 "JOIN FptLinks AS c ON c.fnode_id=b._id "+
							 "JOIN FptTnode AS d ON c.tnode_id=d._id "+
							 "JOIN FptTypes AS e ON e.type=a.type AND e.tnode_id=d._id "+
							 "GROUP BY a.id, d._id HAVING matches = a.group_size) AS a "+
							 "JOIN FptLinks AS b ON b.tnode_id=a.tnode_id "+
							 "GROUP BY a.wrtmp_id, a.tnode_id HAVING a.matches=COUNT(*)", null);

			// A tnode is returned only on an exact set match: all group_size addresses must link
			// to it, and it may have no other links.
			if (tnodeCursor != null)
			{
				while (tnodeCursor.moveToNext())
				{
					long tmpId = tnodeCursor.getLong(0);
					long tnodeId = tnodeCursor.getLong(1);

					tmpToTnode.put(tmpId, tnodeId);
				}
			}

			// Update tnode_id values from query result
			updTmp = db.compileStatement("UPDATE FptWrTmp SET tnode_id=? WHERE id=?");

			List<Long> needNodes = new ArrayList<Long>();

			for (Long tmpId: tmpToTnode.keySet())
			{
				// 0 marks a group that has no matching tnode.
				long tnodeId = tmpToTnode.get(tmpId);

				// Assign the matched tnode to the temp record and remember it
				if (tnodeId != 0L)
				{
					needNodes.add(tmpId);
					updTmp.bindLong(1, tnodeId);
					updTmp.bindLong(2, tmpId);
					updTmp.execute();
				}
			}

			// Drop matched records so that only those needing new tnodes remain
			for (Long tmpId: needNodes)
			{
				tmpToTnode.remove(tmpId);
			}

			// Refresh time stamps of matched tnodes, then create new fnodes and tnodes
			db.execSQL("UPDATE FptTnode SET time_stamp=strftime('%s', 'now') WHERE _id IN (SELECT DISTINCT tnode_id FROM FptWrTmp WHERE tnode_id IS NOT NULL)");
			db.execSQL("INSERT OR IGNORE INTO FptFnode(value) SELECT DISTINCT value FROM FptWrTmp WHERE tnode_id IS NULL");
			// One new tnode row is added per unmatched group, and SQLite picks its _id.
			db.execSQL("INSERT INTO FptTnode(_id) SELECT NULL FROM FptWrTmp WHERE tnode_id IS NULL GROUP BY id");

			rowIdCursor = db.rawQuery("SELECT last_insert_rowid()", null);

			if (rowIdCursor.moveToFirst())
			{
				long tnodeId = rowIdCursor.getLong(0);

				// With no unmatched group left, the map is empty and the id read here goes unused.
				if (tnodeId != 0L)
				{
					// Update tnode_id values one step at the time
					updTmp.close();
					updTmp = null;
					updTmp = db.compileStatement("UPDATE FptWrTmp SET tnode_id=? WHERE id=?");

					for (Long tmpId: tmpToTnode.keySet())
					{
						// New tnode ids are assigned counting down from the last inserted one
						updTmp.bindLong(1, tnodeId);
						updTmp.bindLong(2, tmpId);
						updTmp.execute();
						tnodeId--;
					}
				}
			}

			// Update links, type support, value support and account information
			db.execSQL("INSERT OR IGNORE INTO FptLinks SELECT a.tnode_id, b._id FROM FptWrTmp AS a JOIN FptFnode AS b ON b.value=a.value");
			// Support is added to any stored value for the same tnode and type. For example, a
			// stored 3 plus 1 gives 4; a missing row counts as 0.
			db.execSQL("INSERT OR REPLACE INTO FptTypes SELECT a.tnode_id, a.type, a.support + CASE WHEN b.support IS NULL THEN 0 ELSE b.support END FROM (SELECT DISTINCT tnode_id, type, support FROM FptWrTmp ) AS a LEFT JOIN FptTypes AS b ON b.tnode_id=a.tnode_id AND b.type=a.type");
			// Supports are summed per address and type over all groups before being added to the
			// stored value.
			db.execSQL("INSERT OR REPLACE INTO FptYVal SELECT b._id, a.account_id, a.type, a.support "+ 
								" + CASE WHEN c.support IS NULL THEN 0 ELSE c.support END FROM (  SELECT value, type, SUM(support) AS support, account_id  FROM FptWrTmp"+
								"  GROUP BY value, type ) AS a "+
								"JOIN FptFnode AS b ON b.value=a.value "+
								"LEFT JOIN FptYVal AS c ON c.fnode_id=b._id AND c.type=a.type");
			db.execSQL("INSERT OR REPLACE INTO FptAccounts SELECT a.tnode_id, a.account_id FROM (SELECT DISTINCT tnode_id, account_id FROM FptWrTmp ) AS a LEFT JOIN FptAccounts AS b ON b.tnode_id=a.tnode_id AND b.account_id=a.account_id");

			// Delete the oldest records if existing table is too large, max limit 15000 entries
			db.execSQL("DELETE FROM FptTnode WHERE _id IN ( SELECT _id FROM FptTnode WHERE time_stamp=(SELECT min(time_stamp) FROM FptTnode) ORDER BY _id ASC LIMIT (SELECT max(COUNT(*)-15000,0) FROM FptTnode))");
			
			// Clean up
			db.execSQL("DELETE FROM FptWrTmp");

			ok = true;
		}
		catch (SQLiteException e)
		{
			Logger2.logFormat("FPDBUpdater", "Exception while populating Fpt Tables, msg=" + e.getMessage());
		}
		finally
		{
			if (tnodeCursor != null)
			{
				tnodeCursor.close();
			}

			if (rowIdCursor != null)
			{
				rowIdCursor.close();
			}

			if (insTmp != null)
			{
				insTmp.close();
			}

			if (updTmp != null)
			{
				updTmp.close();
			}
		}

		return ok;
	}
}
