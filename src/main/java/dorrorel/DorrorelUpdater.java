/*
 * Updates per-event scores in the database as one transaction. insertAndApplyDorrorel has the
 * DorrorelTable compute its where clauses and value sets, then decays the scores those clauses
 * select, adds each value set's increment to a matching row or inserts a new row, and finally
 * prunes low or surplus rows. The table object carries state between these steps, so its
 * computeValues must run before any step reads its getters.
 */
package dorrorel;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Locale;

import logging.LogTag;
import logging.Logger;

public class DorrorelUpdater
{
    private static final String TAG = LogTag.get();

    private void decayScores(SQLiteDatabase db, DorrorelTable set)
    {
        // A factor of 0 skips decay; otherwise the SQL integer arithmetic truncates, so a score of
        // 1000 with factor 80 becomes 1000*80/100 = 800, and a score of 9 becomes 7.
        if(set.getDecayFactor() != 0)
        {
            // Decay all entries for known events by the decay factor.
            String cmd = String.format(Locale.US,
                "UPDATE %s SET %s = %s * %d / 100 WHERE %s",
                    set.getTable(), set.getScoreColumn(), set.getScoreColumn(),
                    set.getDecayFactor(), set.getWhereClause());

            SqlUtils.compileBound(db, cmd, set.getWhereArgs()).executeUpdateDelete();

            Logger.verbose(TAG, "decayScores( set=(%s) )", set);
        }
    }

    private void deleteLowScores(SQLiteDatabase db, DorrorelTable set)
    {
        // If a minimum score is specified then remove any entries with a lower score.
        int minScore = set.getMinScore();
        // A minimum of 0 disables this step; the set's where clause limits the deletion to the
        // rows of that set.
        if(minScore != 0)
        {
            String deleteCmd = String.format(Locale.US, "DELETE FROM %s WHERE %s AND %s < %d",
                    set.getTable(), set.getWhereClause(), set.getScoreColumn(), minScore);

            SqlUtils.compileBound(db, deleteCmd, set.getWhereArgs()).executeUpdateDelete();

            Logger.verbose(TAG, "deleteLowScores-step1( deleteCmd=(%s) )", deleteCmd);
        }

        // If a total threshold is specified and the value set has more entries then prune.
        int delThreshold = set.getDeleteThreshold();
        if(delThreshold != 0)
        {
            // Total number of entries in this set.
            long total = SqlUtils.countRows(db, set.getTable(), set.getWhereClause(), set.getWhereArgs());

            // If this set is over the threshold, delete all except the highest scoring entries.
            if(total > delThreshold)
            {
                // The cutoff is the lowest score among the delThreshold highest-scoring rows of
                // the set, and rows of the table scoring strictly below it are deleted, so ties at
                // the cutoff survive; with a threshold of 20 and 25 rows, the 20th-best score is
                // the cutoff.
                String deleteCmd = String.format(Locale.US,
                        "DELETE FROM %s WHERE %s < (SELECT MIN(%s) FROM (" +
                                "SELECT %s FROM %s WHERE %s ORDER BY %s DESC LIMIT %d))",
                        set.getTable(),
                        set.getScoreColumn(),
                        set.getScoreColumn(),
                        set.getScoreColumn(),
                        set.getTable(),
                        set.getWhereClause(),
                        set.getScoreColumn(),
                        delThreshold);

                SqlUtils.compileBound(db, deleteCmd, set.getWhereArgs()).executeUpdateDelete();

                Logger.verbose(TAG, "deleteLowScores-step2( deleteCmd=(%s) )", deleteCmd);
            }
        }
    }

    private void updateWinners(SQLiteDatabase db, DorrorelTable set)
    {
        List<ContentValues> valueSets = set.getValueSets();
        int valuesIndex = 0;
        int valuesCount = valueSets.size();
        String valuesIdCol = set.getIdColumn();
        String valuesScoreCol = set.getScoreColumn();
        String valuesTable = set.getTable();

        for(; valuesIndex < valuesCount; valuesIndex++)
        {
            ContentValues values = valueSets.get(valuesIndex);
            int increment = set.getIncrement(values);

            long winnerId;
            winnerId = SqlUtils.queryLongColumn(
                    db,
                    valuesTable,
                    valuesIdCol,
                    set.getFullWhereClause(),
                    set.buildWhereArgs(values));

            // queryLongColumn returns -1 when no row matches, and an id of 0 is treated the same
            // way, so the value set is inserted as a new row.
            if(winnerId > 0)
            {
                // Add increment to winner if winner already exists.
                String updateCmd = String.format(Locale.US,
                        "UPDATE %s SET %s = %s + %d WHERE %s = %d",
                        valuesTable, valuesScoreCol, valuesScoreCol, increment,
                        valuesIdCol, winnerId);
                db.execSQL(updateCmd);
                Logger.verbose(TAG, "update winner( updateCmd=(%s) )", updateCmd);
            }
            else
            {
                // Insert new winner if one doesn't exist.
                values.put(valuesScoreCol, increment);
                // The score is put into the value set itself before the insert, so the list
                // returned by getValueSets is changed by this call.
                db.insert(valuesTable, null, values);
                Logger.verbose(TAG, "insert winner( values=(%s) )", values);
            }
        }
    }

    public void insertAndApplyDorrorel(SQLiteDatabase db, ContentValues values, DorrorelTable set)
    {
        try
        {
            db.beginTransaction();
            // This must come first because decay, update and delete all read the where clauses,
            // arguments and value sets that it fills.
            set.computeValues(db, values);
            decayScores(db, set);
            updateWinners(db, set);
            deleteLowScores(db, set);
            db.setTransactionSuccessful();
        }
        catch(SQLException ex)
        {
            Logger.error(TAG, "insertAndApplyDorrorel Sql exception: ", ex.getMessage());
            throw ex;
        }
        finally
        {
            // If any exception leaves the try before setTransactionSuccessful, endTransaction
            // rolls back every step; only an SQLException is logged before being rethrown.
            db.endTransaction();
        }
    }
}
