package com.garrobex.analytics.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import app.galsarel.provider.AccountsContract;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains SQLite based search code for the purpose of auto-completing an address field.
 */
class FpDatabaseSearcher {
    private static final String TAG = "FPDBSearcher";

    private Context context;
    private Map<String, Candidate> candidates;
    private List<Candidate> results;
    private boolean noSeeds;
    private boolean wantDisplayNames;
    private long    totalSupport;
    private long    totalY;

    /**
     * This class records characteristics about auto-completion candidate addresses (emails)
     */
    private class Candidate {
        private String  address;
        private String  displayName;
        private String  addressCategory;
        private long    matches;
        private long    support;
        /**
         * After searchMatches this holds column 3 of its query, the summed FptYVal support ("y").
         * After searchTopY it stays 0. It multiplies the score in rankResults.
         */
        private long    type;
        /**
         * On the totalSupport == 0 path this is support divided by totalY instead.
         */
        private double  supportShare; // fraction of overall support
        private double  score;
    }

    /**
     * Constructor: Fields are initialized here.
     * @param context the app context needed to obtain content resolver etc.
     */
    protected FpDatabaseSearcher(final Context context) {
        this.context = context;
        resetState();
    }

    /**
     * This ranks the results gathered above.  Sorting order is as follows (first to last):
     *  1. matches DESC,
     *  2. supportShare DESC,
     *  3. score DESC,
     *  4. address ASC.
     */
    private void rankResults() {
        // Convert the candidates map to a list and normalize values
        final List<Candidate> list = new ArrayList<>(candidates.values());

        // totalSupport stays 0 on the top-Y path, and also when the match totals query returns no
        // rows. Those candidates are then ranked by their share of totalY, and every score is 0.
        if (totalSupport == 0L) {
            for (final Candidate c : list) {
                c.supportShare = (double) c.support / ((this.totalY == 0) ? 1 : this.totalY);
                c.score = 0;
            }
        } else {
             // Compute score for candidates
            for (final Candidate c : list) {
                c.supportShare = (double)c.support / (double)totalSupport;
                // Example: totalSupport 200, support 50 gives supportShare 0.25. With totalY 40
                // and type 3, score is 0.25 * 40 * 3 = 30. A totalY of 0 is treated as 1 so the
                // score is not forced to zero.
                c.score = c.supportShare * ((this.totalY == 0) ? 1 : this.totalY) * c.type;
            }
        }

        // Sort the list as described above
        Collections.sort(list, new Comparator<Candidate>() {
            @Override
            public int compare(final Candidate o1, final Candidate o2) {
                // Ties fall through matches, then supportShare, then score, then address. Because
                // matches differ in the last branch, ">=" there acts as ">", so larger counts sort
                // first. address must not be null when every other key ties.
                return ((o1.matches == o2.matches)
                           ? ((o1.supportShare == o2.supportShare)
                                  ? ((o1.score == o2.score)
                                         ? o1.address.compareTo(o2.address)
                                         : ((o1.score < o2.score) ? 1 : -1))
                                  : ((o1.supportShare < o2.supportShare) ? 1 : -1))
                           : (o1.matches >= o2.matches) ? -1 : 1);
            }
        });

        results = list;  // save the sorted list into the results field
    }

    /**
     * This drops any temporary table used by this module.
     * @param db the database on which tables are dropped
     */
    private void dropTempTables(final SQLiteDatabase db) {
        try {
            // Drops run in one try, so a failing drop skips the ones after it. This also runs
            // after early returns, when the tables may not exist; errors are only logged.
            if (!noSeeds) {
                db.execSQL("DROP TABLE SEEDS_TEMP_TABLE");
            }
            db.execSQL("DROP TABLE MATCHES_TEMP_TABLE");
            db.execSQL("DROP TABLE ACCOUNT_TEMP_TABLE");
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception while cleaning up temp tables, msg=" + sqle.getMessage());
        }
    }

    /**
     * This creates temp tables to be used by this module.
     * @param db the database on which tables are created
     * @return true if successful, false otherwise
     */
    private boolean createTempTables(final SQLiteDatabase db) {
        try {
            // The seeds table exists only when there are seeds. dropTempTables and the searches
            // rely on this same noSeeds value.
            if (!noSeeds) {
                db.execSQL("CREATE TEMP TABLE IF NOT EXISTS SEEDS_TEMP_TABLE(value TEXT)");
                // The DELETE clears rows left behind if an earlier drop failed, since IF NOT
                // EXISTS reuses a surviving temp table.
                db.execSQL("DELETE FROM SEEDS_TEMP_TABLE");
            }
            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS MATCHES_TEMP_TABLE"
                    + "(tnode_id INTEGER, matches INTEGER, account_id INTEGER, type INTEGER, support INTEGER)");
            db.execSQL("DELETE FROM MATCHES_TEMP_TABLE");

            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS ACCOUNT_TEMP_TABLE"
                    + "(_id INTEGER PRIMARY KEY)");
            db.execSQL("DELETE FROM ACCOUNT_TEMP_TABLE");
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception while creating temp tables, msg=" + sqle.getMessage());
            return false;
        }

        return true;
    }

    /**
     * This clears/resets fields that accumulate results.
     */
    private void resetState() {
        // Starting with no seeds means a drop before any query skips SEEDS_TEMP_TABLE.
        noSeeds = true;
        wantDisplayNames = false;
        candidates = new HashMap<>();
        results = null;
        totalSupport = 0L;
        totalY = 0L;
    }

    /**
     * This fill the result cursor that is returned by the query with results found by this module.
     * @param projection the projection columns to be filled.
     * @param cursor the result cursor that is filled
     */
    private void fillCursor(final String[] projection, final MatrixCursor cursor) {
        // results must already be set by rankResults. Values follow projection order, and a column
        // not listed in the switch stays null.
        for (final Candidate c : results) {
            Object[] values = new Object[projection.length];
            int index = 0;
            for (final String col : projection) {
                switch (col) {
                    // The following values are not supported yet and are returned empty.
                    case "contact_id":
                    case "contact_lookup_key":
                    case "photo_uri":
                        // Unsupported columns are filled with empty strings so the row keeps its
                        // full width.
                        values[index] = "";
                        break;

                    case "address_id":
                        values[index] = "";
                        break;

                    case "address":
                        values[index] = c.address; // The matching address
                        break;

                    case "address_category":
                        values[index] = c.addressCategory; // The address category
                        break;

                    case "display_name":
                        values[index] = c.displayName; // The display name
                        break;

                    default:
                        Logger.warn(TAG, "invalid column[%s]", col);
                        break;
                }

                index++;
            }

            cursor.addRow(values);
        }
    }

    /**
     * This populates the seed and account tables.
     * @param db the database into which seeds are populated.
     * @param accountId the account from which results are selected
     * @param addresses the list of addresses or seeds used as keys for search
     * @return true if successful, false otherwise
     */
    private boolean populateTempTables(final SQLiteDatabase db, final long accountId,
                                       final List<String> addresses) {
        try {
            if (!noSeeds) {
                // Each seed is bound as a parameter, so any text in it is stored as a value, not
                // as SQL.
                for (final String s : addresses) {
                    String sql = "INSERT INTO SEEDS_TEMP_TABLE VALUES(?)";
                    SQLiteStatement stmt = db.compileStatement(sql);
                    try {
                        stmt.bindString(1, s);
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }
                }
            }

            // -1 means every account of the unified email type. If none exist, ACCOUNT_TEMP_TABLE
            // stays empty and every search join returns no rows.
            if (accountId == -1L) {
                // Query the accounts content provider and retrieve all email accounts
                Cursor accountCursor = null;
                try {
                    final String selection = "type=?";
                    final String[] args = new String[1];
                    args[0] = "com.garrobex.email.unified";
                    accountCursor = context.getContentResolver().query(AccountsContract.CONTENT_URI, new String[] { "_id" },
                            selection, args, null);
                    if (accountCursor != null) {
                        while (accountCursor.moveToNext()) {
                            final long index = accountCursor.getLong(accountCursor.getColumnIndex("_id"));
                            String stmt = "INSERT INTO ACCOUNT_TEMP_TABLE VALUES(?)";
                            SQLiteStatement sql = db.compileStatement(stmt);
                            try {
                                sql.bindLong(1, index);
                                sql.execute();
                            } finally {
                                sql.close();
                            }
                        }
                    }

                } catch(SQLiteException sqle) {
                    Logger.error(TAG, "Exception while obtaining account info, msg=" + sqle.getMessage());
                    return false;
                } finally {
                    if(accountCursor != null) accountCursor.close();
                }
            } else {
                // Case where only the specified account ID id to be used
                db.execSQL("INSERT INTO ACCOUNT_TEMP_TABLE VALUES (" + accountId + ")");
            }
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception while populating temp tables, msg=" + sqle.getMessage());
            return false;
        }

        return true;
    }

    /**
     * This obtains contact display names for the final set of results.
     * @param db the database to use for query.
     */
    private void retrieveDisplayNames(final SQLiteDatabase db) {
        final int count = results.size();
        if (count == 0) return;

        // Prepare operator string
        final StringBuffer sb = new StringBuffer(5 + (count * 2));
        sb.append("(?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        sb.append(")");
        final String operands = sb.toString();

        // Prepare sql
        final String sql = String.format("SELECT address, display_name FROM AnalyticsContact WHERE address_category = '%s' "
                        + "AND address IN %s", "email", operands);

        Cursor cursor = null;
        try {
            // The bound keys come from candidates, which holds the same entries as results after
            // rankResults, so the placeholder count matches.
            cursor = db.rawQuery(sql, candidates.keySet().toArray(new String[0]));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String address = cursor.getString(0);
                    final String displayName = cursor.getString(1);

                    // Every returned address was bound in the IN list. Candidates with no row keep
                    // a null displayName and addressCategory.
                    final Candidate candidate = candidates.get(address);
                    // Fall back to the address when no display name is known
                    candidate.displayName = ((displayName == null) || displayName.isEmpty())
                                                ? address : displayName;
                    candidate.addressCategory = "email";
                }
            }
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception in retrieveDisplayNames, msg=" + sqle.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * This searches records with support for the seeds provided by the user. This populates the
     * candidates map as a side-effect.
     * @param db the database to use for the query.
     */
    private void searchMatches(final SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // Find candidates based on matches
            String sql = "INSERT INTO MATCHES_TEMP_TABLE" +
                    " SELECT a._id, a.matches, c.account_id, b.type, b.support FROM (" +
                    "SELECT c._id, COUNT(*) AS matches FROM FptFnode AS a JOIN FptLinks AS b" +
                    " ON b.fnode_id=a._id JOIN FptTnode AS c" +
                    " ON b.tnode_id=c._id WHERE a.value IN (SELECT value FROM SEEDS_TEMP_TABLE) AND " +
                    "a.value NOT IN (SELECT email FROM EmailBlacklist" +
                    ") GROUP BY c._id) " +
                    "AS a JOIN FptTypes AS b ON b.tnode_id=a._id JOIN FptAccounts AS c ON c.tnode_id=a._id";
            db.execSQL(sql);

            // Now select the sum of support of all matches
            sql = "SELECT a.id, a.support AS support FROM (SELECT 0 AS id, type, SUM(support) AS support," +
                    " account_id" +
                    " FROM MATCHES_TEMP_TABLE" +
                    " GROUP BY type" +
                    " UNION ALL SELECT 1 AS id, type, SUM(support) AS support, account_id FROM" +
                    " FptYVal GROUP BY type) AS a" +
                    " JOIN ACCOUNT_TEMP_TABLE AS b" +
                    " ON b._id=a.account_id" +
                    " GROUP BY a.id";
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Row id 0 carries the summed support of the matches and row id 1 the summed
                    // FptYVal support. If a row is missing, its total keeps its previous value.
                    if (cursor.getInt(0) == 0) {
                        totalSupport = cursor.getLong(1);
                    } else {
                        totalY = cursor.getLong(1);
                    }
                }
            }
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception in searchMatches, msg=" + sqle.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // The second search runs even if the first failed. In that case MATCHES_TEMP_TABLE may be
        // empty and the totals stay 0.
        cursor = null;

        //
        // Find all values with similar support
        //

        try {
            // Takes the five non-seed, non-blacklisted values ranked by matches and then xy. Only
            // the accounts in ACCOUNT_TEMP_TABLE are searched. Each value is then joined to its
            // total FptYVal support.
            String sql = "SELECT a.value, a.matches, a.xy, SUM(b.support) AS y"
                    + " FROM (SELECT d._id, d.value, MAX(a.matches) AS matches, a.support AS xy"
                    + " FROM MATCHES_TEMP_TABLE AS a"
                        + " JOIN ACCOUNT_TEMP_TABLE AS e ON e._id=a.account_id"
                        + " JOIN FptLinks AS c"
                    + " ON c.tnode_id=a.tnode_id CROSS JOIN FptFnode AS d"
                         + " ON c.fnode_id=d._id"
                    + " WHERE d.value NOT IN (SELECT value FROM SEEDS_TEMP_TABLE)"
                         + " AND d.value NOT IN (SELECT email"
                         + " FROM EmailBlacklist)"
                    + " GROUP BY d._id ORDER BY matches DESC, xy DESC LIMIT 5) AS a"
                + " JOIN FptYVal AS b ON b.fnode_id=a._id"
                + " GROUP BY a._id";
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String email = cursor.getString(0);
                    final long matches = cursor.getLong(1);

                    // Fill result
                    final Candidate candidate;
                    if (candidates.containsKey(email)) {
                        candidate = candidates.get(email);
                    } else {
                        candidate = new Candidate();
                        candidate.address = email;
                    }

                    // Keep the highest match count seen for this address across rows.
                    if (matches > candidate.matches) candidate.matches = matches;
                    // Column 2 is xy, the support of the matched row. For an existing candidate it
                    // overwrites the earlier value, while matches only ever grows.
                    candidate.support = cursor.getLong(2);
                    // Column 3 is the summed FptYVal support (y), stored in the type field that
                    // rankResults uses as a score factor.
                    candidate.type = cursor.getLong(3);
                    candidates.put(email, candidate);
                }
            }
         } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception in fpt__search__fast, msg=" + sqle.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * This searches records based on highest support. This populates the candidates map as a
     * side-effect.
     * @param db the database to use for the query.
     */
    private void searchTopY(final SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // LIMIT 10 is applied before the blacklist filter, so fewer than ten candidates can
            // come back. These candidates have matches and type at 0.
            final String sql = "SELECT b.value, a.support"
                    + " FROM (SELECT a.fnode_id, a.support AS support FROM FptYVal AS a"
                        + " JOIN ACCOUNT_TEMP_TABLE AS b ON b._id=a.account_id"
                        + " GROUP BY a.fnode_id ORDER BY support DESC LIMIT 10) AS a"
                    + " JOIN FptFnode AS b ON b._id=a.fnode_id"
                    + " WHERE b.value NOT IN (SELECT email"
                         + " FROM EmailBlacklist)";
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Candidate candidate = new Candidate();
                    candidate.address = cursor.getString(0);
                    candidate.support = cursor.getLong(1);
                    candidates.put(candidate.address, candidate);
                }
            }
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception while searching TopY, msg=" + sqle.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        cursor = null;

        try {
            final String sql = "SELECT support FROM (SELECT type, SUM(support) AS support, account_id" +
                    " FROM FptYVal JOIN ACCOUNT_TEMP_TABLE" +
                        " AS b ON b._id=account_id" +
                    " GROUP BY type)";
            cursor = db.rawQuery(sql, null);
            // Only the first grouped row is read. With several types present, totalY takes
            // whichever sum comes first.
            if (cursor != null && cursor.moveToFirst()) {
                totalY = cursor.getLong(0);
            }
        } catch (SQLiteException sqle) {
            Logger.error(TAG, "Exception while obtaining tval, msg=" + sqle.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * This is the main entry point of this module into the fingerprint autocompletion function.
     * @param db the database to use for queries.
     * @param suggestType the type of suggestion; -1 selects the default (email).
     * @param accountId the account from which results must be selected, -1 for all email accounts
     * @param addresses the email/phone/etc. addresses to use as keys for the query
     * @param projection the columns to return
     * @return the result cursor containing results
     */
    protected Cursor querySuggestedValues(final SQLiteDatabase db, final int suggestType,
                                          final long accountId, final List<String> addresses,
                                          final String[] projection) {
        MatrixCursor matrixCursor = new MatrixCursor((projection == null) ? new String[0] : projection);
        try {
            // Projection columns are all checked before any temp table is touched. One unknown
            // column returns the empty cursor.
            if (projection == null || projection.length == 0) {
                Logger.error(TAG, "querySuggestedValues: No projection specified");
                return matrixCursor;
            }

            final int type;
            if (suggestType == -1) {
                // For now, email is the only category supported
                type = 1;
            } else {
                type = suggestType;
            }

            // Walk through projection to check for validity
            for (final String col : projection) {
                switch (col) {
                    case "contact_id":
                        // No support for now - fall through
                    case "contact_lookup_key":
                        // No support for now - fall through
                    case "photo_uri":
                        // No support for now - fall through
                    case "address_id":
                        // No support for now
                        Logger.info(TAG, "querySuggestedValues: column[%s] currently not supported", col);
                        break;

                    case "address_category":
                        // Nothing to do here for now - fall-thru
                    case "address":
                        // Nothing to do here either
                        break;

                    case "display_name":
                        // Enable retrieval of display names
                        wantDisplayNames = true;
                        break;

                    default:
                        Logger.error(TAG, "querySuggestedValues: invalid projection column[%s]", col);
                        return matrixCursor;
                }
            }

            // The suggest type is checked only after the projection loop, so a bad column is
            // reported first.
            if (type != 1) {
                Logger.error(TAG,  "querySuggestedValues: Unsupported suggest type[%d]", type);
                return matrixCursor;
            }

            // Update class fields to indicate if no seeds are present
            noSeeds = addresses.isEmpty();
            // Attempt to create and populate temp tables
            if (createTempTables(db)) {
                if (populateTempTables(db, accountId, addresses)) {
                    // Perform search
                    if (noSeeds) {
                        searchTopY(db);
                    } else {
                        searchMatches(db);
                    }

                    // Rank results
                    rankResults();

                    // Retrieve display names if necessary
                    if (wantDisplayNames) retrieveDisplayNames(db);

                    // Fill cursor with results
                    fillCursor(projection, matrixCursor);

                    Logger.debug(TAG, "querySuggestedValues: returning records=%d", matrixCursor.getCount());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unexpected failure, msg=" + e.getMessage());
        } finally {
            // Clean up temp tables
            dropTempTables(db);
        }

        return matrixCursor;
    }
}
