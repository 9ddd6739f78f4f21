/*
 * Reads account records, per-account attributes and profiles from content providers, and asks the
 * sync framework to sync messaging accounts. The two query builders return ContentQuery objects
 * for one account or for all accounts. The other helpers query the ContentResolver directly and
 * close their cursors before returning. Profiles are kept in a shared static map keyed by account
 * id, so once a row has been found, later lookups for that account skip the provider.
 * syncAllAccounts loads every account row and sends each one through the same guarded sync request
 * that requestSync uses.
 */
package app.calllog;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.common.AppLogger;

import app.device2.BuildFlags;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.UnifiedAccountContract;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import query.QueryBuilder;

/**
 * Utility class for generic account support.
 */
public final class AccountUtilities {

    // profiles cached by account id
    static ConcurrentHashMap<Long, ProfileValue> profileCache
            = new ConcurrentHashMap<>();

    /**
     * Single-column projection for getAccountSubType, which reads its result back by the same
     * column name.
     */
    private static final String[] valueProjection = {
            "value"
    };

    /**
     * Targets one account by appending its id to the plain accounts URI, so id 42 gives
     * CONTENT_URI/42; unlike allAccountsQuery, it does not go through the unified-account URI.
     */
    public static ContentQuery accountQuery(long accountId) {

        QueryBuilder qb = new QueryBuilder();

        qb.setProjection(AccountsContract.CONTENT_PROJECTION)
                .setUriString(AccountsContract.CONTENT_URI + "/" + String
                        .valueOf(accountId)); // the ID is appended to the URI to focus on a single record

        return qb.build();

    }

    /**
     * Returns the value of the AccountSubType attribute row for the account, taking the first row
     * if several match, or null when there is no row or no cursor; try-with-resources closes the
     * cursor on every path and skips close for a null cursor.
     */
    public static String getAccountSubType(final Context context, long accountId) {
        try (Cursor c = context.getContentResolver().query(
                UnifiedAccountContract.toUnifiedAccountUri(AttributeContract.attributeUri),
                valueProjection,
                "account_key = ? AND name = ? ",
                new String[]{
                        String.valueOf(accountId),
                        "AccountSubType"
                },
                null)) {
            if (c != null && !c.isClosed()) {
                if (c.moveToFirst()) {
                    return c.getString(c.getColumnIndex("value"));
                }
            }
        }

        return null;
    }

    /**
     * Returns one AccountValue per row of the full accounts projection, in cursor order; a null
     * cursor yields the shared immutable empty list, so callers must not add to the result in that
     * case.
     */
    public static List<AccountValue> loadAccounts(Context context) {
        Cursor cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI,
                AccountsContract.FULL_PROJECTION, null, null, null);
        if (cursor == null) {
            return Collections.emptyList();
        }
        List<AccountValue> accountValues = new ArrayList<>();
        // The finally block closes the cursor even if readCursor throws partway through the rows.
        try {
            while (cursor.moveToNext()) {
                AccountValue accountValue = new AccountValue();
                accountValue.readCursor(cursor);
                accountValues.add(accountValue);
            }
        } finally {
            cursor.close();
        }
        return accountValues;
    }

    public static int countAccounts(Context context) {
        return AccountValue.count(context);
    }

    /**
     * Checks the cache first and, on a miss, reads the account's profile_id row and caches the
     * profile built from it. A missing row or a null cursor caches nothing and returns null, so
     * the next call queries again; concurrent misses may both query, and the last put wins.
     */
    public static ProfileValue getProfile(Context context, long accountId) {

        ProfileValue value = profileCache.get(accountId);

        if (value == null) {
            Cursor cursor = context.getContentResolver().query(
                    UnifiedAccountContract.toUnifiedAccountUri(AccountsContract.CONTENT_URI),
                    new String[]{"profile_id"},
                    "_id=?", new String[]{String.valueOf(accountId)},
                    null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        AccountValue account = new AccountValue(cursor);
                        value = account.profile;

                        profileCache.put(accountId, value);
                    }
                } else {
                    AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.methodName());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }

    public static ContentQuery allAccountsQuery() {

        QueryBuilder qb = new QueryBuilder();

        qb.setProjection(AccountsContract.CONTENT_PROJECTION)
                .setUri(UnifiedAccountContract.toUnifiedAccountUri(AccountsContract.CONTENT_URI));

        return qb.build();

    }

    /**
     * True when at least one attribute row with pim_type delegate exists for the account; a null
     * cursor, or any exception thrown during the query, gives false, and the exception is logged.
     */
    public static boolean isDelegateAccount(final Context context, final long accountId) {
        boolean isDelegateAccount;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri attributesUri = AttributeContract.attributeUri;

            boolean wasFound = false;
            try (Cursor cursor = contentResolver.query(attributesUri, new String[]{
                    "_id"},
                    "pim_type=? AND account_key=?",
                    new String[]{"delegate",
                            Long.toString(accountId)},
                    null, null)) {
                if (cursor != null) {
                    wasFound = cursor.moveToFirst();
                }
            }

            isDelegateAccount = wasFound;
        } catch (Exception e) {
            AppLogger
                    .exception("AccountUtilities", e, "Error finding if the account is a delegate account");
            isDelegateAccount = false;
        }
        return isDelegateAccount;
    }

    /**
     * Uses the full check, so an account with a sync already running is skipped.
     */
    public static boolean requestSync(final Account account) {
        return requestSyncIfNotBusy(account, true);
    }

    /**
     * Sends a manual, expedited sync only when the account is syncable for the message authority
     * (isSyncable above zero) and no sync is pending; an active sync also blocks the request
     * unless shouldCheckActive is false. For example, isSyncable 1 with active true and pending
     * false sends a request only when shouldCheckActive is false. Returns whether a request was
     * sent.
     */
    public static boolean requestSyncIfNotBusy(final Account account,
            final boolean shouldCheckActive) {
        Bundle requestExtras = new Bundle();
        requestExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        requestExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        String provider = MessageContract.AUTHORITY;
        int isSyncable = ContentResolver.getIsSyncable(account, provider);
        boolean isAnySyncActive =
                shouldCheckActive && ContentResolver.isSyncActive(account, provider);
        boolean isSyncPending = ContentResolver.isSyncPending(account, provider);

        if (isSyncable > 0 && !isAnySyncActive && !isSyncPending) {
            AppLogger.debug(AppLogger.DEFAULT_TAG, "Request sync for account %s",
                    account.name);
            ContentResolver.requestSync(account, provider, requestExtras);
            return true;
        }
        return false;

    }

    public static boolean requestSyncByName(final String accountName, final String accountType,
            final boolean shouldCheckActive) {
        return requestSyncIfNotBusy(new Account(accountName, accountType), shouldCheckActive);
    }

    /**
     * Sync results are not collected, so accounts that are busy or not syncable are skipped
     * without notice; any exception, including one from loadAccounts, is logged instead of thrown.
     */
    public static void syncAllAccounts(Context context) {
        try {
            List<AccountValue> accounts = loadAccounts(context);
            // An empty list is only logged, and the loop below then does nothing.
            if (accounts.size() == 0) {
                AppLogger.warn(AppLogger.DEFAULT_TAG,
                        "syncAllAccounts - no accounts found");
            }
            for (AccountValue account : accounts) {
                AppLogger.verbose(AppLogger.DEFAULT_TAG,
                        "Try to sync account %s", account.name);
                requestSync(new Account(account.name, account.type));
            }
        } catch (Exception e) {
            AppLogger.exception(AppLogger.DEFAULT_TAG, e,
                    "Unable to start a sync of messaging accounts due to exception: " + e
                            .getMessage());
        }
    }

}
