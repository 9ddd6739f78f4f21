/*
 * Decides whether a licensed package may sync and applies that decision to Android account sync
 * settings. refreshSyncState picks a license, a capability bit and a provider authority from the
 * package name. It then walks the email accounts that have that capability and marks each matching
 * Android account syncable. An account counts as syncable only when syncing was requested and the
 * license check allowed it. Each such account then gets a manual, expedited sync request. The
 * remaining methods read or set the per-authority sync flags through ContentResolver and log each
 * result with the account name masked.
 */
package app.account.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.garrobex.email.provider.contract.Account;

import java.util.List;

import app.common.Logger2;
import app.common.PackageStatus;
import app.galsarel.provider.MessageContract;
import app.profile.LicenseState;
import license.ConciergeLicenses;
import license.LicensedPackage;

public final class SyncHelper {

    /**
     * Accounts are matched by display name. An email account with no Android account of that name
     * is skipped, and so is one that lacks the capability.
     */
    private static void requestSyncForAccounts(
            Context context,
            LicensedPackage licensedPackage,
            long requiredCapability,
            String syncAuthority)
    {
        // Any exception ends the whole loop and is only logged, so accounts after the failing one
        // are not refreshed on that call.
        try {
            // Set syncable for each account with the required capability.
            final List<Account> emailAccounts = AccountHelper.getAllEmailAccounts(context);
            for (final Account account : emailAccounts) {
                if (account.hasCapability(context, requiredCapability)) {
                    final android.accounts.Account acc =
                            AccountHelper.findAccountByName(context, account.displayName);
                    if (acc != null) {
                        // Set the syncable state to what it should be.
                        setSyncableForAccount(context, acc, syncAuthority, licensedPackage, true);

                        // Syncable is set before requestSync, so a package that is not allowed to
                        // sync has its flag at 0 when the sync is requested.
                        final Bundle settings = new Bundle();
                        settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        settings.putBoolean("__ui_refresh__", true);

                        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        ContentResolver.requestSync(acc, syncAuthority, settings);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.logError(Logger2.TAG, ex, "Unable to refresh sync state at the moment.");
        }
    }

    public static boolean isSyncAllowed(Context context, LicensedPackage notesPackage) {
        return getSyncAllowedCode(context, notesPackage) == 0;
    }

    /**
     * Get whether or not a package may sync: 0 when syncing is allowed, 1 when the package
     * is not installed and 2 when its license is not paid.
     */
    public static int getSyncAllowedCode(Context context, LicensedPackage notesPackage) {
        String packageName = notesPackage.packageName;

        return computeSyncAllowedCode(packageName,
                PackageStatus.isPackageInstalled(context, packageName),
                ConciergeLicenses.getLicenseState(context, notesPackage));
    }

    /**
     * Returns 0, 1 or 2, as documented above. The install check comes first, so an uninstalled
     * package gives 1 whatever its license. Only the notes and tasks package names are
     * license-checked. For example, an installed notes package with NOT_PAID gives 2, while the
     * installed hub package gives 0 even when NOT_PAID.
     */
    static int computeSyncAllowedCode(String packageName, boolean packageInstalled, LicenseState licenseState) {
        int syncAllowed = 0;

        if (!packageInstalled) {
            syncAllowed = 1;
        } else {
            switch (packageName) {
                case "com.garrobex.notes":
                case "com.garrobex.tasks":
                    if (licenseState == LicenseState.NOT_PAID) {
                        syncAllowed = 2;
                    }
                    break;
            }
        }
        Logger2.logDebug(Logger2.TAG, "getIsSyncAllowed(%s) = %d", packageName, syncAllowed);
        return syncAllowed;
    }

    public static boolean isSyncEnabled(android.accounts.Account account, String syncAuthority) {
        boolean result = ContentResolver.getSyncAutomatically(account, syncAuthority);
        Logger2.logDebug(Logger2.TAG, "getIsSyncEnabled(%s, %s) = %s",
                Logger2.mask(account.name), syncAuthority, result);
        return result;
    }

    public static boolean isSyncable(android.accounts.Account account, String syncAuthority) {
        // getIsSyncable returns a positive value for syncable, 0 for not syncable and a negative
        // value for unknown. Only a positive value counts here, so the unknown state reads as
        // false.
        boolean result = ContentResolver.getIsSyncable(account, syncAuthority) > 0;
        Logger2.logDebug(Logger2.TAG, "getIsSyncable(%s, %s) = %s",
                Logger2.mask(account.name), syncAuthority, result);
        return result;
    }

    /**
     * Checks authorities in a fixed order and returns the first one that is syncable. If the
     * account is syncable for both messages and calendar, messages wins. Returns null when none is
     * syncable.
     */
    public static String getSyncableProvider(android.accounts.Account account) {
        if (isSyncable(account, MessageContract.authority)) {
            return MessageContract.authority;
        } else if (isSyncable(account, CalendarContract.AUTHORITY)) {
            return CalendarContract.AUTHORITY;
        } else if (isSyncable(account, ContactsContract.AUTHORITY)) {
            return ContactsContract.AUTHORITY;
        } else if (isSyncable(account, "com.garrobex.note.provider")) {
            return "com.garrobex.note.provider";
        } else if (isSyncable(account, "com.garrobex.task.provider")) {
            return "com.garrobex.task.provider";
        } else {
            return null;
        }
    }

    /**
     * Each known package name selects its license, capability bit and authority. An unrecognised
     * name only logs a warning and changes no sync setting.
     */
    public static void refreshSyncState(Context context, String packageName) {
        Logger2.logInfo(Logger2.TAG, "refreshSyncState(%s)", packageName);

        switch (packageName) {
            case "com.garrobex.notes":
                requestSyncForAccounts(context, ConciergeLicenses.NOTES, 32L, "com.garrobex.note.provider");
                break;
            case "com.garrobex.tasks":
                requestSyncForAccounts(context, ConciergeLicenses.TASKS, 8L, "com.garrobex.task.provider");
                break;
            case "com.garrobex.hub":
                requestSyncForAccounts(context, ConciergeLicenses.HUB, 4L, MessageContract.authority);
                break;
            default:
                Logger2.logWarning(Logger2.TAG, "Unknown package name: %s", packageName);
                break;
        }
    }

    public static void setSyncEnabled(android.accounts.Account account, String syncAuthority, boolean on) {
        ContentResolver.setSyncAutomatically(account, syncAuthority, on);
        Logger2.logDebug(Logger2.TAG, "setIsSyncEnabled(%s, %s) to %s",
                Logger2.mask(account.name), syncAuthority, on);
    }

    static void setSyncable(android.accounts.Account account, String syncAuthority, boolean on, boolean isAllowed) {
        // Requested and allowed are combined with a logical AND. For example, on=true with
        // isAllowed=false writes 0, and the log shows the requested value next to the value that
        // was applied.
        int isSyncable = on && isAllowed ? 1 : 0;
        ContentResolver.setIsSyncable(account, syncAuthority, isSyncable);
        Logger2.logDebug(Logger2.TAG,
                "setIsSyncable(%s, %s, %s) to %s ",
                Logger2.mask(account.name),
                syncAuthority,
                on,
                isSyncable == 1);
    }

    /**
     * The license and install state are read again on every call through isSyncAllowed, so the
     * result reflects the current state rather than a cached one.
     */
    public static void setSyncableForAccount(Context context, android.accounts.Account account,
                                             String providerAuthority, LicensedPackage notesPackage,
                                             boolean syncable) {
        setSyncable(account, providerAuthority, syncable,
                isSyncAllowed(context, notesPackage));
    }
}
