/*
 * Reads and writes the delegate-management sync status, which is kept as an attribute row per
 * account. getDelegateSyncStatus maps the stored value to a reported code, and
 * setDelegateSyncStatus stores 1 in the matching rows.
 */
package ews;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.UnifiedAccountContract;
import app.common.Logger2;
import crypto.BatchExecutor;
import crypto.BatchOperation;

import java.util.ArrayList;

public final class DelegateSyncStatus {
    public static int getDelegateSyncStatus(Context context, long accountId) {
        final ContentResolver contentResolver = context.getContentResolver();
        int result = 0;

        Logger2.debug("EWS-EAS", "Running query to get the delegate management operation for accountId: %d", accountId);
        // Queries the unified attribute URI; only the account key is a bound argument, while
        // pim_type and name are fixed literals in the selection.
        try (Cursor cursor = contentResolver.query(UnifiedAccountContract.toUnifiedAccountUri(AttributeContract.attributeUri), new String[]{"value"},
                "account_key = ?" + " AND " + "pim_type = " + "\"delegate_management\"" + " AND " + "name = " + "\"DelegateManagementSyncStatus\"",
                new String[]{String.valueOf(accountId)}, null)) {

            if (cursor == null || cursor.getCount() <= 0) {
                return 0;
            }

            int syncStatusColumnIndex = cursor.getColumnIndex("value");
            if (syncStatusColumnIndex >= 0) {
                String syncStatus;
                // Only the first row is read, and a value that is not an integer makes parseInt
                // throw NumberFormatException, which is not caught here.
                cursor.moveToNext();
                syncStatus = cursor.getString(syncStatusColumnIndex);
                int status = Integer.parseInt(syncStatus);
                // A stored 2 is reported as-is, a stored 0 is reported as 1, anything else as 0.
                if (status == 2) {
                    result = 2;
                } else if (status != 0) {
                    result = 0;
                } else {
                    result = 1;
                }
            }

            return result;
        }
    }

    public static void setDelegateSyncStatus(Context context, long accountId) {
        ArrayList<BatchOperation> ops = new ArrayList<>();

        // This is an update only: when no attribute row matches the account, the batch changes
        // nothing and no row is created. After this write stores 1, getDelegateSyncStatus reports
        // 0.
        ops.add(new BatchOperation(ContentProviderOperation.newUpdate(AttributeContract.attributeUri)
                .withValue("value", 1)
                .withSelection("account_key = ? AND pim_type = ? AND name= ?",
                        new String[]{String.valueOf(accountId), "delegate_management", "DelegateManagementSyncStatus"})
                .build()));

        try {
            // Any failure while applying the batch is logged and swallowed, so callers get no
            // signal that the status was not saved.
            BatchExecutor.applyBatch(context.getContentResolver(), "com.garrobex.account.provider", ops);
        } catch (Exception e) {
            Logger2.errorWithCause("EWS-EAS", e, "failed to set delegate management sync status");
        }
    }
}
