/*
 * Reads an account's out-of-office sync status attribute and resets it. getSyncStatus queries the
 * attribute rows through the unified account URI, filtered by account key, pim type and name, and
 * turns the stored text into a status code. It returns 0 when the query gives no cursor, no rows
 * or no value column. resetSyncStatus writes 1 to the matching rows in one batch, so a later
 * getSyncStatus on the same row maps that stored 1 to 0.
 */
package outofoffice;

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

/*
  Reads and resets the OutOfOfficeSyncStatus attribute of an account.
 */
public final class OutOfOfficeSyncStatus {
    public static int getSyncStatus(Context context, long accountId){
        Cursor cur = null;
        // This starting value is returned only when the stored value is 0, because every other
        // path overwrites it.
        int syncStatusToReturn = 1;
        ContentResolver cr = context.getContentResolver();
        Logger2.debug("EWS-EAS", "Running query to get the ooo operation for accountId: %d", accountId);
        cur = cr.query(UnifiedAccountContract.toUnifiedAccountUri(AttributeContract.attributeUri),
                new String[]{"value" },
                "account_key = ? AND " +
                        "pim_type = \"OutOfOffice\"" +
                        " AND " + "name = \"OutOfOfficeSyncStatus\"",
                new String[] {String.valueOf(accountId)}, null);

        if (cur != null) {
            try{
                if (cur.getCount() > 0) {
                    int valueColumn = cur.getColumnIndex("value");
                    if (valueColumn >= 0){
                        // Only the first matching row is read, even if several rows match.
                        cur.moveToNext();

                        // stored 2 stays 2, stored 0 gives 1, any other value gives 0
                        final int pendingStatusInt = Integer.parseInt(cur.getString(valueColumn));
                        if (pendingStatusInt == 2 ) {
                            syncStatusToReturn = 2;
                        }
                        else if (pendingStatusInt != 0 ){
                            syncStatusToReturn = 0;
                        }
                    } else {
                        syncStatusToReturn = 0;
                    }
                } else {
                    syncStatusToReturn = 0;
                }
            } finally{
                // Closing here covers every branch inside the try, including a failed parse.
                cur.close();
            }
        } else {
            syncStatusToReturn = 0;
        }

        return syncStatusToReturn;
    }

    public static boolean resetSyncStatus(Context context, long accountId) {
        ArrayList<BatchOperation> ops = new ArrayList<>();
        // The update goes to the plain attribute URI, while getSyncStatus reads through the
        // unified account URI.
        ops.add(new BatchOperation(ContentProviderOperation
            .newUpdate(AttributeContract.attributeUri)
            .withValue("value", 1)
            .withSelection(
                "account_key"
                    + " = ?"
                    + " AND " + "pim_type"
                    + " = ?"
                    + " AND " + "name"
                    + "= ?",
                new String[]{
                    String.valueOf(accountId),
                    "OutOfOffice",
                    "OutOfOfficeSyncStatus"
                }
            )
            .build())
        );
        try {
            BatchExecutor.applyBatch(context.getContentResolver(), "com.garrobex.account.provider", ops);
        } catch (Exception e) {
            Logger2.warnWithException("EWS-EAS", e, "failed to add Automatic Replies");
            // Any exception from the batch gives false, so callers learn that the status was not
            // reset.
            return false;
        }

        return true;
    }
}
