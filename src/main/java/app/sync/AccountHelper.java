/*
 * Stores and reads the settings of a subscribed-calendar account through the platform
 * AccountManager and the ContentResolver sync settings. The URL, resolved HTTP URL, username, id,
 * etag and last update time are kept as string user data on the account, and the password is kept
 * in the account's password slot. The sync interval and the auto-sync flag are kept in the sync
 * settings for the calendar authority. Each getter reads the same key its setter writes, and
 * readAccountDetails gathers all of them into one AccountDetails object.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.garrobex.lib.belnono.AccountDetails;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class AccountHelper{
    /**
     * Registers a new account of this helper's fixed type, named after the details. The URL,
     * resolved URL and username go in as user data and the password is stored separately. Returns
     * null when AccountManager refuses the add, for example when an account with that name and
     * type already exists.
     */
    public static Account createAccount(AccountManager manager, AccountDetails account) {
        Bundle userData = new Bundle();
        userData.putString("url", account.url);
        userData.putString("httpUrl", account.resolvedUrl);
        userData.putString("username", account.username);

        Account newAccount = new Account(account.name, "com.garrobex.subscribed_calendar");
        return !manager.addAccountExplicitly(newAccount, account.password, userData) ? null : newAccount;
    }

    public static void removeAccount(AccountManager manager, Account account){
        // Removal runs asynchronously with no callback or handler, so this returns before the
        // account is gone and any failure goes unreported.
        manager.removeAccount(account, null, null);
    }
    public static long getAccountId(AccountManager manager, Account account) {
        String id = manager.getUserData(account, "id");
        // Returns -1 when no id has been stored. A stored value that is not a decimal long makes
        // parseLong throw NumberFormatException.
        return id != null ? Long.parseLong(id):-1L;
    }

    /**
     * Every field is filled from the getters below, so it reflects the stored user data, password
     * and current sync settings at the moment of the call. secure is derived as true whenever a
     * username is stored.
     */
    public static AccountDetails readAccountDetails(AccountManager manager, Account account) {
        AccountDetails details = new AccountDetails();
        details.name = account.name;
        details.url = getUrl(manager, account);
        details.resolvedUrl = getHttpUrl(manager, account);
        details.username = getUsername(manager, account);
        details.password = getPassword(manager, account);
        details.syncInterval = getSyncInterval(account);
        details.lastSyncTime = getAccountId(manager, account);
        details.lastUpdateTime = getLastUpdateTime(manager, account);
        details.timeZone = getEtag(manager, account);
        details.secure = details.username != null;
        details.needsCleanup = isAutoSyncEnabled(account);
        return details;
    }

    public static String getEtag(AccountManager manager, Account account){
        return manager.getUserData(account, "etag");
    }
    public static String getHttpUrl(AccountManager manager, Account account) {
        return manager.getUserData(account, "httpUrl");
    }
    public static long getLastUpdateTime(AccountManager manager, Account account) {
        String time = manager.getUserData(account, "lastUpdateTime");
        // An unset time reads as 0, while an unset account id reads as -1.
        return time != null ? Long.parseLong(time) : 0L;
    }
    public static String getPassword(AccountManager manager, Account account) {
        return manager.getPassword(account);
    }
    public static int getSyncInterval(Account account) {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY);
        // Reports the period, in seconds, of the first periodic sync registered for the calendar
        // authority. Returns 0 when none exists, which matches how setSyncInterval stores an
        // interval of 0.
        return !syncs.isEmpty() ? (int) syncs.get(0).period : 0;
    }
    public static String getUrl(AccountManager manager, Account account) {
        return manager.getUserData(account, "url");
    }
    public static String getUsername(AccountManager manager, Account account) {
        return manager.getUserData(account, "username");
    }



    public static boolean isAccountNameUnused(AccountManager manager, String accountName) {
        // Linear scan over every account of this type. Names are compared exactly, so a name
        // differing only in case counts as unused.
        for (Account existing : manager.getAccountsByType("com.garrobex.subscribed_calendar")) {
            if (existing.name.equals(accountName)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAutoSyncEnabled(Account account) {
        return ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);
    }

    public static boolean isUrlUnused(AccountManager manager, String url) {
        for (Account existing : manager.getAccountsByType("com.garrobex.subscribed_calendar")) {
            // Compares against each account's stored "url" value, not its resolved HTTP URL. url
            // must be non-null because equals is called on it; accounts with no stored url never
            // match.
            if (url.equals(getUrl(manager, existing))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidUrl(String str) {
        try {
            URI uri = new URI(str);
            String scheme = uri.getScheme();
            return scheme == null || uri.getHost() == null || !(scheme.equals("http") ||
                                                                        scheme.equals("https") ||
                                                                        scheme.equals("webcal") ||
                                                                        scheme.equals("webcals")) ? false : true;
        } catch (URISyntaxException e) {
            // Strings that URI cannot parse, such as ones containing spaces, are rejected with
            // false rather than thrown.
            return false;
        }
    }

    public static void renameAccount(AccountManager manager, Account account, String newName, AccountManagerCallback<Account> callback){
        // A null handler makes AccountManager deliver the callback on the main thread.
        manager.renameAccount(account, newName, callback, null);
    }

    public static void setAccountId(AccountManager manager, Account account, long id) {
        // User data holds only strings, so the id is written as decimal text and parsed back by
        // getAccountId.
        manager.setUserData(account, "id", Long.toString(id));
    }
    public static void setEtag(AccountManager manager, Account account, String value) {
        manager.setUserData(account, "etag", value);
    }
    public static void setHttpUrl(AccountManager manager, Account account, String url) {
        manager.setUserData(account, "httpUrl", url);
    }
    public static void setLastUpdateTime(AccountManager manager, Account account, long value) {
        manager.setUserData(account, "lastUpdateTime",
                            Long.toString(value));
    }
    public static void setPassword(AccountManager manager, Account account,String password) {
        manager.setPassword(account, password);
    }

    public static void setAutoSyncEnabled(Account account, boolean value) {
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, value);
    }
    public static void setSyncInterval(Account account, int interval) {
        Bundle emptyBundle=Bundle.EMPTY;
        // Removing the schedule first lets an interval of 0 leave the account with no periodic
        // sync. A nonzero interval is then added back with the same empty extras.
        ContentResolver.removePeriodicSync(account,CalendarContract.AUTHORITY,emptyBundle);
        // An interval of 0 means no periodic sync.
        if (interval != 0) {
            ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, emptyBundle, interval);
        }
    }
    public static void setUrl(AccountManager manager, Account account, String url) {
        manager.setUserData(account, "url", url);
    }
    public static void setUsername(AccountManager manager, Account account, String username) {
        manager.setUserData(account, "username", username);
    }

    public static void requestSync(Account account) {
        Bundle extras = new Bundle();
        // The expedited and manual flags ask the sync manager to run this sync promptly,
        // regardless of the account's auto-sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
    }
}
