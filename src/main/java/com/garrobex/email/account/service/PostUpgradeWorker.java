package com.garrobex.email.account.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.work.WorkerParameters;

import app.account.setup.AccountHelper;
import app.account.setup.AccountSetupUtils;
import app.calllog.AccountUtilities;
import app.galsarel.provider.FolderContract;
import app.common.Logger2;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import query.QueryBuilder;
import query2.Criteria;

/**
 * Work to do after an upgrade
 */
public class PostUpgradeWorker extends PimBroadcastProcessorBase {

    public PostUpgradeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Get the rsc version that was recorded previously in private preferences for Email
     *
     * @param context context to be used for get private preferences
     * @return the last recorded rsc version or -1 if not available
     */
    private int getRscVersion(Context context) {

        // Read in the last known rsc version from the private preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                "email_private_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getInt("key_rsc_version", -1);
        }
        // The -1 default never equals a real version, so a first run always triggers the upgrade.
        return -1;
    }

    /**
     * Save the multi-folder messages attribute for the account: set for IMAP accounts whose
     * folder of type 4 lives under a Gmail folder
     */
    private void saveMultiFolderAttribute(final Context context, final Account account) {

        // An account that has no ID gets no attribute, and the method does nothing else.
        final Long accountId = account.getId();
        if (accountId == null) {
            Logger2.warn(Logger2.TAG, "cannot save \"MultiFolderMessages\" account attribute for null account ID");
            return;
        }

        boolean isGmail = false;

        boolean isImap = false;
        final String accountType = AccountUtilities.getAccountSubType(context, accountId);
        if (accountType != null) {
            // Only this exact subtype counts as IMAP. A null subtype returns below without writing
            // any attribute.
            isImap = accountType.equals("com.garrobex.email.imap");
        }

        // Don't go any further if it isn't IMAP type
        if (!isImap)
            return;

        // Query the folder table to look at the account's folder of type 4
        final String[] projection = {
                "remote_id",
                "type",
        };

        final QueryBuilder qb = new QueryBuilder();
        qb.setProjection(projection)
                .setUri(FolderContract.FolderColumns.folderUri)
                .addWhere(Criteria.equal("account_id", accountId))
                .addWhere(Criteria.equal("type", 4));

        final ContentQuery cq = qb.build();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(cq.getUri(), cq.getProjection(),
                    cq.getSelection(), cq.getSelectionArgs(), cq.getSortOrder());

            // Zero or several folders of type 4 return without saving the attribute; finally still
            // closes the cursor.
            if (cursor == null || cursor.getCount() != 1) {
                return;
            }

            final int folderIdColumn = cursor
                    .getColumnIndex("remote_id");
            final int folderTypeColumn = cursor
                    .getColumnIndex("type");

            if (cursor.moveToFirst()) {
                final int folderType = cursor.getInt(folderTypeColumn);
                final String remoteId = cursor.getString(folderIdColumn);

                // Type 4 is already in the where clause; the remote id prefix alone decides the
                // flag.
                isGmail = (remoteId != null && folderType == 4 && (remoteId
                        .startsWith("[Gmail]/") || remoteId.startsWith("[Google Mail]/")));
            } else {
                isGmail = false;
            }
        } catch (Exception e) {
            // On a query failure isGmail stays false, and false is still saved below.
            Logger2.errorWithException(Logger2.TAG, e, "Folder query exception for Gmail special handling");
        } finally {
            if (cursor != null) {
                cursor.close();
            } else {
                // The cursor is null here after a null query result or an exception thrown before
                // assignment.
                Logger2.warn(Logger2.TAG, "Folder cursor was null when checking for Gmail account");
            }
        }

        // Now save the Gmail flag in the account attributes for the account
        AccountHelper.setMultiFolderMessages(context, account.pimAccountId, isGmail);
    }

    /**
     * Update the rsc version that has been applied to the Email database
     *
     * @param context context to be used for get private preferences
     * @param version rsc version that has been applied to the app
     */
    private void setRscVersion(Context context, int version) {
        final SharedPreferences prefs = context.getSharedPreferences("email_private_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            // apply() writes asynchronously; the value is visible in memory at once.
            prefs.edit().putInt("key_rsc_version", version).apply();
        }
    }

    /**
     * Do upgrade work
     */
    @Override
    protected void onUpgradeComplete() {

        try {
            final Context context = getApplicationContext();

            // only do the account upgrade work if it hasn't been done for this version yet

            final int lastVersion = getRscVersion(context);
            // Raising this number makes every account go through the loop again on the next
            // upgrade.
            final int newVersion = 5;

            if (lastVersion != newVersion) {

                Logger2
                        .info(Logger2.TAG,
                                "Upgrading email provider decorations from version %d to version %d",
                                lastVersion, newVersion);
                final Cursor cursor = context.getContentResolver().query(Account.accountUri,
                        Account.accountProjection, null, null, null);
                // An empty account table leaves success true, so the version is still recorded.
                boolean success = true;
                // A null account cursor records no version, so the work runs again next time.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                final Account account = new Account();
                                account.restoreFromCursor(cursor);
                                success &= AccountSetupUtils.updateAccountIcon(context, account);
                                saveMultiFolderAttribute(context, account);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    if (success) {
                        setRscVersion(context, newVersion);
                        Logger2.info(Logger2.TAG, "email provider decorations upgraded to version %d",
                                newVersion);
                    } else {
                        Logger2.error(Logger2.TAG,
                                "failed to upgrade email provider decorations in the database");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the version stays unrecorded and the upgrade is retried
            // later.
            Logger2.errorWithException(Logger2.TAG, e, "email post upgrade service failed");
        }
    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onPause() {

    }

    @Override
    protected void onUnknownAction(androidx.work.Data inputData) {
    }
}
