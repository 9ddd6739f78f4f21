package dorrorel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import logging.LogTag;

public abstract class DorrorelTable
{
    protected static final String TAG = LogTag.get();

    protected String idColumn;
    protected String table;
    protected String scoreColumn;
    protected int decayFactor;
    protected int deleteKeepCount;
    protected int deleteThreshold;
    protected int minScore;

    /**
     * The constructor arguments after scoreColumn are decay percent, keep count, delete threshold
     * and minimum score, in that order.
     */
    public DorrorelTable(String table, String idColumn, String scoreColumn, int decayFactor, int deleteKeepCount, int deleteThreshold, int minScore)
    {
        this.table = table;
        this.idColumn = idColumn;
        this.scoreColumn = scoreColumn;
        this.decayFactor = decayFactor;
        this.deleteKeepCount = deleteKeepCount;
        this.deleteThreshold = deleteThreshold;
        this.minScore = minScore;
    }

    /**
     * A null value, such as a missing ContentValues key, yields the default.
     */
    protected static long valueOrDefault(Long value, long defaultValue)
    {
        return value != null ? value : defaultValue;
    }

    protected static String orDefault(String value, String defaultValue)
    {
        return value != null ? value : defaultValue;
    }

    /**
     * Implementations fill their where clauses and value sets here. DorrorelUpdater calls this
     * before using any of them.
     */
    public abstract void computeValues(SQLiteDatabase value, ContentValues values);

    /**
     * This is the percentage of a score kept on each decay, and 0 disables decay. The field is not
     * final, because RecentContactSet rewrites it.
     */
    public final int getDecayFactor()
    {
        return decayFactor;
    }

    public String getIdColumn()
    {
        return idColumn;
    }

    /**
     * When this is 0, count-based pruning is skipped.
     */
    public final int getDeleteThreshold()
    {
        return deleteThreshold;
    }

    public abstract String getFullWhereClause();

    public abstract int getIncrement(ContentValues values);

    /**
     * Gets the lowest value for a score to be retained. Entries with a score below this
     * are deleted after the scores have been updated.
     *
     * @return int value of the minimum score.
     */
    public final int getMinScore()
    {
        // When this is 0, deletion by minimum score is skipped.
        return minScore;
    }

    public final String getScoreColumn()
    {
        return scoreColumn;
    }

    public abstract String getWhereClause();

    public abstract String[] getWhereArgs();

    public abstract String[] buildWhereArgs(ContentValues values);

    public abstract List<ContentValues> getValueSets();

    public final String getTable()
    {
        return table;
    }
}
