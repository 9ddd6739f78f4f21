/*
 * Brings email account decorations up to date after an upgrade: a resource version kept in private
 * preferences is compared with a constant, and when they differ each email account row is read,
 * its icon refreshed and, for IMAP accounts, a multi-folder flag recomputed from whether its type
 * 4 folder uses a Gmail-style remote id. The stored version advances only when every icon update
 * reports success, so a partial run repeats on the next post-upgrade call. The pause, resume and
 * generic intent hooks do nothing.
 */
package com.garrobex.email.account.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.account.setup.AccountHelper;
import app.account.setup.AccountSetupUtils;
import app.calllog.AccountUtilities;
import app.galsarel.provider.FolderContract;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.pimbase.service.PimBaseService;

import util.PimLog;

import query.QueryBuilder;

import query2.Criteria;

/**
 * Service used to perform post upgrade tasks
 */
public class PostUpgradeService extends PimBaseService {
    private static final String PREF_NAME = "email_private_prefs";
    private static final String KEY_RSC_VERSION = "key_rsc_version";

    /**
     * Any stored value other than this one, whether lower, higher or the -1 default, triggers the
     * upgrade; raising it makes every account be processed again.
     */
    private static final int RSC_VERSION = 5;

    public PostUpgradeService() {
        super(PostUpgradeService.class);
    }

    /**
     * Gets the last version of the resource upgrade for email that was run
     *
     * @return The last version upgrade successfully run, or -1 if none
     */
    private int getUpgradeVersion() {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // -1 never equals RSC_VERSION, so a fresh install with nothing stored always runs the
            // upgrade once.
            return prefs.getInt(KEY_RSC_VERSION, -1);
        }

        return -1;
    }

    /**
     * Update the multi-folder flag of an IMAP account depending on whether Gmail folders are used
     *
     * @param account {@link Account}
     */
    private void updateGmailSpecialFolderFlag(Account account) {
        Long accountId = account.getId();
        boolean gmailFolderIsUsed = false;
        // Without an id the folder query cannot be built, so the account's existing flag is left
        // as it is.
        if (accountId == null) {
            PimLog.warn(PimLog.TAG, "cannot save \"MultiFolderMessages\" account attribute for null account ID");
            return;
        }

        String accountType = AccountUtilities.getAccountSubType(this, accountId);

        // Search for the existence of Gmail folders if this is an IMAP account
        if (accountType != null && accountType.equals("com.garrobex.email.imap")) {
            final String[] queryColumns = new String[]{"remote_id", "type"};

            final QueryBuilder builder = new QueryBuilder();
            builder.setProjection(queryColumns)
                    .setUri(FolderContract.FolderColumns.folderUri)
                    .addWhere(Criteria.equal("account_id", accountId))
                    .addWhere(Criteria.equal("type", 4));
            final ContentQuery query = builder.build();

            Cursor folderCursor = null;
            try {
                folderCursor = getContentResolver().query(query.getUri(), query.getProjection(),
                        query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
                // Exactly one type 4 folder is required; with none or several, this return also
                // skips setMultiFolderMessages, so the stored flag is not changed.
                if ((folderCursor == null) || (folderCursor.getCount() != 1)) {
                    return;
                }

                // Get the indexes for the columns
                int remoteIdColumn = folderCursor.getColumnIndex("remote_id");
                int typeColumn = folderCursor.getColumnIndex("type");

                if (folderCursor.moveToFirst()) {
                    int type = folderCursor.getInt(typeColumn);
                    String remoteId = folderCursor.getString(remoteIdColumn);
                    // A null remote id means the folder has not been synced with the server yet
                    if ((remoteId != null) && (type == 4)
                            && (remoteId.startsWith("[Gmail]/") || remoteId.startsWith("[Google Mail]/"))) {
                        gmailFolderIsUsed = true;
                    }
                }
            } catch (Exception e) {
                // After a query failure execution still reaches setMultiFolderMessages below,
                // which then stores false.
                PimLog.exception(PimLog.TAG, e, "Folder query exception for Gmail special handling");
            } finally {
                if (folderCursor != null) {
                    folderCursor.close();
                } else {
                    PimLog.warn(PimLog.TAG, "Folder cursor was null when checking for Gmail account");
                }
            }

            // The flag is stored under pimAccountId, not the provider id used for the folder
            // query.
            AccountHelper.setMultiFolderMessages(this, account.pimAccountId, gmailFolderIsUsed);
        }
    }

    /**
     * Sets the version of the last upgrade successfully run
     *
     * @param rscVersion The last version upgrade successfully run
     */
    private void setUpgradeVersion(int rscVersion) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putInt(KEY_RSC_VERSION, rscVersion).apply();
        }
    }

    @Override
    protected void onHandlePostUpgrade() {
        // Upgrade the resource settings if necessary
        try {
            final int rscVersion = getUpgradeVersion();
            if (rscVersion != RSC_VERSION) {
                PimLog.info(PimLog.TAG,
                        "Upgrading email provider decorations from version %d to version %d",
                        rscVersion, RSC_VERSION);

                final Cursor emailCursor = getContentResolver().query(Account.accountUri,
                        Account.accountProjection, null, null, null);
                // A null cursor saves no version and logs nothing, so the whole upgrade is tried
                // again next time.
                if (emailCursor != null) {
                    // Starts true and is ANDed with each account's icon result, so one failure
                    // keeps the run from being recorded.
                    boolean successfullyUpgraded = true;
                    try {
                        if (emailCursor.moveToFirst()) {
                            do {
                                Account account = new Account();
                                account.restoreFromCursor(emailCursor);
                                // The icon update is called before the && check, so it still runs
                                // for later accounts after an earlier one has failed.
                                successfullyUpgraded = AccountSetupUtils.updateAccountIcon(this, account)
                                        && successfullyUpgraded;

                                // The Gmail flag update has no bearing on successfullyUpgraded;
                                // its failures only reach the log.
                                updateGmailSpecialFolderFlag(account);
                            } while (emailCursor.moveToNext());
                        }
                    } finally {
                        emailCursor.close();
                    }

                    if (successfullyUpgraded) {
                        // Saved only after all rows were processed without a failed icon update;
                        // an exception before this point leaves the old version in place.
                        setUpgradeVersion(RSC_VERSION);
                        PimLog.info(PimLog.TAG,
                                "email provider decorations upgraded to version %d", RSC_VERSION);
                    } else {
                        PimLog.error(PimLog.TAG,
                                "failed to upgrade email provider decorations in the database");
                    }
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed here, so a failed upgrade never reaches the
            // base service.
            PimLog.exception(PimLog.TAG, e, "email post upgrade service failed");
        }
    }

    @Override
    protected void onHandlePimIntent(Intent intent) {
    }

    @Override
    protected void onHandlePimPause() {
    }

    @Override
    protected void onHandlePimResume() {
    }
}
