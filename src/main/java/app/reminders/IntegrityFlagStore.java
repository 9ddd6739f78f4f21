/*
 * Stores a boolean "check integrity" flag as a string property in the tasks provider, reached
 * through a ProviderWrapper. Reading builds the property URI with the flag name appended, takes
 * the column of the same name from the first row and parses it. A null cursor, an empty result, a
 * null value or any exception yields false. Writing inserts "true" or "false" under the same name
 * at the base property URI.
 */
package app.reminders;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.common.Logger2;

import com.google.common.base.Preconditions;

import tasks.provider.uris.TaskPropertyUris;

public class IntegrityFlagStore {
    private ProviderWrapper providerWrapper;

    private static final String CHECK_INTEGRITY_FLAG_NAME = "TasksNotesProvider_CheckIntegrityFlag";

    public IntegrityFlagStore(ProviderWrapper providerWrapper) {
        Preconditions.checkNotNull(providerWrapper, "providerWrapper cannot be null");
        this.providerWrapper = providerWrapper;
    }

    public boolean readIntegrityFlag() {
        boolean ret = false;
        Uri integrityFlagUri = TaskPropertyUris.propertyUri
                .buildUpon()
                .appendPath(CHECK_INTEGRITY_FLAG_NAME)
                .build();
        // try-with-resources closes the cursor on every path, and a null cursor is simply skipped
        // at close.
        try (Cursor cursor = providerWrapper.query(integrityFlagUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(CHECK_INTEGRITY_FLAG_NAME);
                String colValue = cursor.getString(columnIndex);
                if (colValue != null) {
                    // Boolean.valueOf is true only for "true" in any letter case, so a stored "1"
                    // or "yes" reads as false.
                    ret = Boolean.valueOf(colValue);
                }
            }
        } catch (Exception ex) {
            // Any failure in the query or parsing lands here, leaving ret at its default false.
            Logger2.error("ReminderIntegrityMgr", ex, "Unable to retrieve integrity check value. Returning false.");
        }
        Logger2.debug("ReminderIntegrityMgr", "isCheckIntegritySet() = %s", ret);
        return ret;
    }

    public void writeIntegrityFlag(boolean boolTo) {
        Logger2.debug("ReminderIntegrityMgr", "setCheckIntegrity(%s)", boolTo);
        ContentValues values = new ContentValues();
        values.put(CHECK_INTEGRITY_FLAG_NAME, Boolean.toString(boolTo));
        // The URI returned by insert is ignored, so the write gives no sign of whether it stored
        // anything.
        providerWrapper.insert(TaskPropertyUris.propertyUri, values);
    }
}
