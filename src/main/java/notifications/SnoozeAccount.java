/*
 * Finds or creates the one provider account that holds snoozed items, and keeps its id in a static
 * cache. getOrCreateSnoozeAccountId checks the cache first. It then queries the accounts provider
 * by type and name, and only when no row is found does it call createSnoozeAccount. That method
 * applies one batch: the account insert first, followed by notification attribute rows that get
 * the new account's id through a back reference to that first operation. A value of -1 means no
 * account id was obtained.
 */
package notifications;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import app.common.Logger2;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;

import app.device2.BuildFlags;

import crypto.BatchExecutor;
import crypto.BatchOperation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility to manage the 'Snooze' account used for snoozed items
 */
public final class SnoozeAccount {

    /**
     * -1 means unknown; any other value is returned without querying the provider.
     */
    private static long cachedSnoozeId = -1L;

    /**
     * Create the snooze account
     *
     * @param context The context
     *
     * @return The account id.
     */
    private static long createSnoozeAccount(final Context context) {
        // Stays -1 unless the insert result yields a parseable id, so every failure path returns
        // -1.
        long snoozeId = -1L;
        final ArrayList<BatchOperation> batch = new ArrayList<>();
        // This insert must stay at index 0, because every settings operation back-references
        // result 0 for its account_key.
        batch.add(new BatchOperation(ContentProviderOperation.newInsert(AccountsContract.accountsUri)
                .withValue("name", "com.garrobex.notification.snooze")
                .withValue("type", "com.garrobex.notification")
                .withValue("capabilities", 3221225472L)
                .build()));
        // Appended after the account insert; placing them earlier would make their back reference
        // point at a different operation.
        batch.addAll(buildSettingOperations());

        try {
            final ContentProviderResult[] results = BatchExecutor.applyBatch(context.getContentResolver(),
                    "com.garrobex.account.provider", batch);
            // A null or empty result array is logged, but a first result with a null uri falls
            // through silently and still returns -1.
            if (results != null && results.length > 0) {
                Uri uri = (results[0] != null) ? results[0].uri : null;
                if (uri != null) {
                    try {
                        // Takes the id from the last path segment of the returned uri; for
                        // example, a uri ending in /42 yields 42.
                        snoozeId = ContentUris.parseId(uri);
                    }
                    catch (NumberFormatException n) {
                        Logger2.e(BuildFlags.TAG, n, "failed to create snooze account");
                    }
                }
            }
            else {
                Logger2.w(BuildFlags.TAG, "failed to create snooze account insert failed to return a Uri");
            }
        }
        catch (IOException e) {
            Logger2.e(BuildFlags.TAG, e, "failed to create snooze account");
        }

        return snoozeId;
    }

    /**
     * Return the account id. If the account doesn't yet exist, create it.
     *
     * @param context The context
     * @return The account id.
     */
    public static synchronized long getOrCreateSnoozeAccountId(final Context context) {
        // The whole method is synchronized on the class, so two threads in this process cannot
        // both miss the cache and each insert an account.
        long snoozeId = cachedSnoozeId;
        if (snoozeId != -1L) return snoozeId;

        // Looks up an existing account by the same type and name that createSnoozeAccount writes,
        // so the account is reused across process restarts.
        final Cursor account = context.getContentResolver().query(
                AccountsContract.accountsUri,
                new String[]{"_id"},
                "type=? AND name=?",
                new String[]{"com.garrobex.notification", "com.garrobex.notification.snooze"}, null);

        try {
            if (account != null) {
                // Stops at the first row that has an _id column; if the cursor is null or empty,
                // snoozeId stays -1.
                while (account.moveToNext()) {
                    final int columnIndex = account.getColumnIndex("_id");
                    if (columnIndex != -1) {
                        snoozeId = account.getLong(columnIndex);
                        break;
                    }
                }
            }
        }
        finally {
            // The cursor is closed in finally, so a throwing getLong cannot leak it.
            if (account != null) {
                account.close();
            }
        }

        // Creation runs only when both the cache and the query found nothing.
        if (snoozeId == -1L) {
            snoozeId = createSnoozeAccount(context);
        }

        // A failed creation caches -1, which the check at the top treats as unknown, so the next
        // call queries and tries again.
        return cachedSnoozeId = snoozeId;
    }

    /**
     * Builds eight attribute inserts under the Notifications pim_type. They are valid only when
     * appended after an account insert at batch index 0.
     */
    private static ArrayList<BatchOperation> buildSettingOperations() {
        final ArrayList<BatchOperation> batch = new ArrayList<>();
        // withValueBackReference fills account_key with the id from the result of operation 0, the
        // new account row.
        batch.add(new BatchOperation(
                ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "NotificationsEnabled")
                        .withValue("value", Boolean.TRUE)
                        .withValueBackReference("account_key", 0)
                        .build()));
        batch.add(new BatchOperation(
                ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "LedEnabled")
                        .withValue("value", Boolean.TRUE)
                        .withValueBackReference("account_key", 0)
                        .build()));
        batch.add(new BatchOperation(
                ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "LedColour")
                        .withValue("value", Color.WHITE)
                        .withValueBackReference("account_key", 0)
                        .build()));
        batch.add(new BatchOperation(
                ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "VibrationEnabled")
                        .withValue("value", Boolean.TRUE)
                        .withValueBackReference("account_key", 0)
                        .build()));
        batch.add(new BatchOperation(
                ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "VibrationCount")
                        .withValue("value", 1)
                        .withValueBackReference("account_key", 0)
                        .build()));
        batch.add(new BatchOperation(
                ContentProviderOperation.newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "SoundEnabled")
                        .withValue("value", Boolean.TRUE)
                        .withValueBackReference("account_key", 0)
                        .build()));
        // Stores the device default notification sound uri, resolved at the moment the batch is
        // built, as a string.
        batch.add(new BatchOperation(
                ContentProviderOperation
                        .newInsert(AttributeContract.attributeUri)
                        .withValue("pim_type", "Notifications")
                        .withValue("name", "SoundUri")
                        .withValue("value", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                        .withValueBackReference("account_key", 0)
                        .build()));
        batch.add(new BatchOperation(ContentProviderOperation
                .newInsert(AttributeContract.attributeUri)
                .withValue("pim_type", "Notifications")
                .withValue("name", "HeadsUp")
                .withValue("value", 0)
                .withValueBackReference("account_key", 0)
                .build()));

        // Callers rely on this list's order only relative to the account insert, not among the
        // attributes.
        return batch;
    }
}
