package analytics.provider;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

/**
 * Holder for decay bookkeeping kept in the KeyValue table under the key "last_decay".
 */
public final class DecayState implements BaseColumns  {
    private static final String logTag = UnifiedEmailConfig.getAppName();

    /**
     * The class whose sole purpose is decay-related calculations
     */
    public final static class DecayCalculator {
        /**
         * The key is fixed in the SQL text. longForQuery uses the first column of the first row
         * only.
         */
        private static final String lastDecayQuery = String.format("SELECT %s FROM KeyValue WHERE %s='%s'", "value", "key", "last_decay");
        private static final String lastDecayUpdate = String.format("UPDATE KeyValue SET %s=? WHERE %s='%s'", "value", "key", "last_decay");

        /**
         * Updates the database with the date of the last decay dependent on when the last decay update was performed.
         *
         * @param database The database to calculate the number of days since we last performed a decay update.
         *
         * @return The number of days since the last update.
         */
        public static long daysSinceLastDecay(SQLiteDatabase database) {
            // Get the last decay key time from the key-value table
            long nowTime = 0;
            long lastDecayTime = 0;
            boolean isExisting = false;
            try {
                // julianday('now') is a UTC day count that starts at noon. The cast truncates it,
                // so the day number increases at 12:00 UTC.
                nowTime = DatabaseUtils.longForQuery(database, "SELECT CAST(julianday('now') as INT)", null);
                // With no last_decay row, longForQuery throws an SQLException, so isExisting stays
                // false. If the first query throws, nowTime stays 0.
                lastDecayTime = DatabaseUtils.longForQuery(database, lastDecayQuery, null);
                isExisting = true;
            } catch (SQLException e) {
                // no last decay recorded yet
            }
            // Either calculate elapsed days or count one day when no decay was recorded
            final long daysSinceDecay = (lastDecayTime == 0) ? 1 : nowTime - lastDecayTime;

            // record today as the day of the last decay
            if (daysSinceDecay != 0) {
                // Inserts the row the first time and updates it afterwards. A negative difference
                // also rewrites the stored day to today.
                if (!isExisting) {
                    final ContentValues updateValues = new ContentValues();
                    updateValues.put("key", "last_decay");
                    updateValues.put("value", nowTime);
                    database.insert("KeyValue", null, updateValues);
                } else {
                    Long nowTimeObj = Long.valueOf(nowTime);
                    database.execSQL(lastDecayUpdate, new Object[] { nowTimeObj });
                }
            }

            long safeDaysSinceDecay = 0;
            // The difference is negative when the stored day is later than today. The caller then
            // gets 0.
            if (daysSinceDecay < 0) {
                Logger2.logFormatted(logTag, "calcDaysSinceLastDecay invalid days %d", daysSinceDecay);
            } else {
                safeDaysSinceDecay = daysSinceDecay;
            }

            return safeDaysSinceDecay;
        }
    }
}
