/*
 * Keeps social accounts in the accounts provider in step with the applications known to
 * ProviderRegistry. confirmAccounts is the entry point: after a permission and readiness check it
 * shows the access notification and walks the providers, creating accounts for installed or
 * always-present providers and deleting orphaned ones otherwise. Creating an account takes three
 * provider writes in order, the account row, its attribute rows and its folder, stopping at the
 * first that fails, then adds an authorization message when needed and posts a notification.
 * Deleting removes the account's messages, its row, a category notification when a category is
 * given, and its menu registration. A static field caches whether social is enabled in the service
 * manifest.
 */
package social;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.common.Logger2;
import app.notification.NotificationCategory;

import com.garrobex.bbsis.provider.SocialMenuProvider;
import com.garrobex.bbsis.service.NotificationTrayService;
import com.garrobex.bbsis.service.SocialMessageService;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.message.service.AccountValue;

import resources.AppResources;

import accounts.AccountLifecycle;

import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SocialAccounts {
    /**
     * Only id and status are needed by getAccountIdForPackage.
     */
    private static final String[] ACCOUNT_PROJECTION = new String[]{"_id", "status"};
    /**
     * null means the manifest has not been read yet; isSocialEnabled fills it on first use.
     */
    private static Boolean socialEnabled;

    public static boolean hasRequiredPermissions(Context context, String functionName) {
        // Permissions are checked first; readiness is only consulted once they are granted.
        if (!ConciergeManager.getInstance().checkPermissionsAsync(context).isGranted()) {
            Logger2.warn("BBSocial", "Missing BBCI essential permissions (%s)", functionName);
            return false;
        }
        return isSocialReady(context);
    }

    static boolean isSocialReady(Context context) {
        if (!isSocialEnabled(context)) {
            Logger2.warn("BBSocial", "Social not enabled in manifest");
            return false;
        } else if (!SocialLaunchHelper.isPackageInstalled(context, "com.garrobex.hub")) {
            Logger2.warn("BBSocial", "HUB not installed");
            return false;
        }
        // Past the manifest and package checks, readiness equals requiresProfileWorkaround, so on
        // API 29 and later a device with an owner admin reports not ready.
        return NotificationFilter.requiresProfileWorkaround(context);
    }

    /**
     * Both overloads synchronize on the class, so two confirmation passes never overlap.
     */
    public static synchronized void confirmAccounts(Context context) {
        confirmAccounts(context, false);
    }

    /**
     * forceUpdate is handed on to ProviderRegistry.getAllProviders when the provider list is
     * fetched.
     */
    public static synchronized void confirmAccounts(Context context, boolean forceUpdate) {
        if (!hasRequiredPermissions(context, "AccountUtils.confirmAccounts")) {
            return;
        }
        Logger2.info("BBSocial", "Confirming HUB accounts");
        SocialNotifications.showAccessNotification(context);
        checkMissingAccounts(context, forceUpdate);
    }

    public static void createForType(Context context, String packageName) {
        // Three outcomes: an untracked package is ignored; a vibrateEnabled provider, or one whose
        // account already exists by title, only refreshes the access notification; otherwise a new
        // account is created under provider.name.
        NotificationCategory provider = ProviderRegistry.findProviderByPackageIgnoreCase(context, packageName);
        if (provider == null) {
            Logger2.debug("BBSocial", "Ignore create for type %s, type not tracked", packageName);
        } else if (provider.vibrateEnabled) {
            Logger2.debug("BBSocial", "Ignore create for type %s", packageName);
            SocialNotifications.showAccessNotification(context);
        } else {
            AccountValue existing = findAccount(context, provider.title);
            if (existing != null) {
                Logger2.debug("BBSocial", "Account %s already exists for type %s (id=%d)", provider.title, packageName, existing.id);
                SocialNotifications.showAccessNotification(context);
                return;
            }
            Logger2.info("BBSocial", "Account for %s (%s) does not exist, create", provider.title, provider.summary);
            createAccount(context, provider.name, provider);
        }
    }

    /**
     * Each failure ends the method without a notification: insertAccount returning null,
     * registerAccount returning true, or addFolder returning -1; no write made by an earlier step
     * is undone here.
     */
    public static void createAccount(Context context, String packageName, NotificationCategory category) {
        Logger2.info("BBSocial", "Creating %s account", category.name);
        Uri uri = insertAccount(context, packageName, category);
        if (uri == null) {
            return;
        }
        // parseId reads the trailing numeric path segment, so a returned URI ending in /42 gives
        // account id 42.
        long accountId = ContentUris.parseId(uri);
        // registerAccount returns true on failure, so true means stop here.
        if (registerAccount(context, accountId, category.lightColor)) {
            return;
        }
        long folderId = FolderUtils.addFolder(context, category.title, packageName, accountId);
        if (folderId == -1) {
            return;
        }
        String notificationText;
        // soundEnabled accounts were inserted with status 2 by buildAccountValues; the others get
        // an authorization message stored and a text asking the user to authorize.
        if (!category.soundEnabled) {
            SocialMessages.addAuthorizationMessage(context, accountId, context.getString(AppResources.authorizeMessageText));
            notificationText = context.getString(AppResources.authorizeAccountText, category.name, packageName);
        } else {
            notificationText = context.getString(AppResources.accountAddedText, category.name);
        }
        // bypassDnd providers get the forced access notification instead of the per-account
        // new-account notification.
        if (category.bypassDnd) {
            SocialNotifications.forceShowAccessNotification(context);
        } else {
            SocialNotifications.postNewAccountNotification(context, category, notificationText, accountId);
        }
    }

    /**
     * Unknown ids are ignored; with no category passed, no notification is cancelled.
     */
    public static void deleteAccountById(Context context, long accountId) {
        AccountValue account = AccountValue.load(context, accountId);
        if (account != null) {
            deleteAccount(context, account, null);
        }
    }

    private static void deleteAccount(Context context, AccountValue account, NotificationCategory category) {
        long accountId = account.id;
        // Messages are removed before the row; a zero delete count is only logged, and the
        // notification cancel and menu unregistration still run.
        SocialMessages.deleteAllMessages(context, accountId);
        Uri deleteUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
        int deletedRows = context.getContentResolver().delete(deleteUri, null, null);
        if (deletedRows > 0) {
            Logger2.info("BBSocial", "Account %d (type:%s) deleted (uri: %s)", accountId, account.type, deleteUri);
        } else {
            Logger2.error("BBSocial", "NOTICE: Account %d (type:%s) NOT deleted! (uri: %s)", accountId, account.type, deleteUri);
        }
        if (category != null) {
            SocialNotifications.cancelNotification(context, category.importance);
        }
        SocialMenuProvider.unregisterApplication(context, account.applicationName);
    }

    /**
     * Returns only the first row matching the application name, or null; listAccounts returns all
     * matching rows.
     */
    public static AccountValue findAccount(Context context, String applicationName) {
        String[] args = {applicationName};
        AccountValue account = null;
        Cursor cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI, AccountsContract.PROJECTION, "application_name = ?", args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    account = new AccountValue(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return account;
    }

    /**
     * The id of the application's account whose stored session belongs to the given user, or -1.
     */
    public static long getAccountId(Context context, String applicationName, long userId) {
        // Each account name is looked up as a token through AccountLifecycle; accounts without a
        // session are skipped and the first whose user id matches wins.
        for (AccountValue account : listAccounts(context, applicationName)) {
            TwitterSession session = AccountLifecycle.findAccountForToken(context, account.name);
            if (session != null && session.getUserId() == userId) {
                return account.id;
            }
        }
        return -1;
    }

    /**
     * moveToNext from the position before the first row visits each row once; a null cursor yields
     * an empty list.
     */
    public static ArrayList<AccountValue> listAccounts(Context context, String applicationName) {
        ArrayList<AccountValue> accounts = new ArrayList<>();
        String[] args = {applicationName};
        Cursor cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI, AccountsContract.PROJECTION, "application_name = ?", args, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    accounts.add(new AccountValue(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * Each string is matched against the application_name column, exactly as in listAccounts;
     * results are appended in the order of the given list.
     */
    public static ArrayList<AccountValue> listAccountsForTypes(Context context, List<String> packageNames) {
        ArrayList<AccountValue> accounts = new ArrayList<>();
        for (String packageName : packageNames) {
            accounts.addAll(listAccounts(context, packageName));
        }
        return accounts;
    }

    public static long getAccountIdForPackage(Context context, Bundle extra) {
        // The package comes from the string_package_name extra; its provider's title is the
        // application name queried.
        String packageName = extra.getString("string_package_name");
        NotificationCategory provider = ProviderRegistry.getProviderByPackage(context, packageName);
        String applicationName = provider.title;
        long accountId = -1;
        String[] args = {applicationName};
        // Only the first matching row is examined, so a later row with status 2 does not yield an
        // id.
        Cursor cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI, ACCOUNT_PROJECTION, "application_name = ?", args, null);
        if (cursor != null) {
            try {
                // Only an account with status 2 yields its id
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("status")) == 2) {
                    accountId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return accountId;
    }

    private static ContentValues buildAccountValues(String packageName, NotificationCategory category) {
        // vibrateEnabled providers show the package name as display name; the others show
        // category.name.
        String displayName = category.vibrateEnabled ? packageName : category.name;
        ContentValues values = new ContentValues();
        values.put("application_name", category.title);
        // The account type comes from label for bypassDnd providers and from summary otherwise.
        values.put("type", category.bypassDnd ? category.label : category.summary);
        values.put("name", packageName);
        values.put("application_icon", category.readIconRes);
        values.put("application_icon_res_name", category.iconName);
        values.put("display_name", displayName);
        // One of two fixed capability masks, chosen by category.enabled.
        long capabilities = category.enabled ? 74766924906500L : 4398180728836L;
        values.put("capabilities", Long.valueOf(capabilities));
        // Status 2 is the only value getAccountIdForPackage accepts, so only soundEnabled accounts
        // are found there; the others start at 1.
        if (category.soundEnabled) {
            values.put("status", Integer.valueOf(2));
        } else {
            values.put("status", Integer.valueOf(1));
        }
        return values;
    }

    private static void checkMissingAccounts(Context context, boolean forceUpdate) {
        // Each pass first runs the removal path for this one package, so if it is tracked its
        // accounts are deleted before the scan starts.
        onApplicationRemoved(context, "com.twitter.android");
        Logger2.info("BBSocial", "Check for missing or orphaned accounts");
        Collection<NotificationCategory> providers = ProviderRegistry.getAllProviders(context, forceUpdate);
        for (NotificationCategory provider : providers) {
            Logger2.debug("BBSocial", "Process application: %s", provider.name);
            AccountValue account = findAccount(context, provider.title);
            // Three cases per provider. With bypassDnd and lockscreenVisible both set, the account
            // is created if missing and registered whether or not the app is installed. Otherwise,
            // with lockscreenVisible set and the package installed, it is created if missing
            // unless vibrateEnabled, then registered. Anything else goes to orphan deletion.
            if (!provider.bypassDnd || !provider.lockscreenVisible) {
                if (provider.lockscreenVisible && SocialLaunchHelper.isPackageInstalled(context, provider.summary)) {
                    if (account == null && !provider.vibrateEnabled) {
                        Logger2.info("BBSocial", "Account for installed application %s is missing, create", provider.name);
                        createAccount(context, provider.name, provider);
                    }
                    SocialMenuProvider.registerApplication(context, provider.title);
                } else {
                    deleteOrphanAccounts(context, provider, account);
                }
            } else {
                if (account == null) {
                    Logger2.info("BBSocial", "Account for provider %s is missing, create", provider.label);
                    createAccount(context, provider.name, provider);
                }
                SocialMenuProvider.registerApplication(context, provider.title);
            }
        }
    }

    private static void deleteOrphanAccounts(Context context, NotificationCategory provider, AccountValue account) {
        // vibrateEnabled providers have every account under their application name listed and
        // deleted; the others only have the single account found earlier removed, if any.
        if (provider.vibrateEnabled) {
            ArrayList<AccountValue> accounts = listAccounts(context, provider.title);
            for (AccountValue orphan : accounts) {
                Logger2.info("BBSocial", "Delete orphan account %s (id=%d type=%s)", orphan.applicationName, orphan.id, provider.summary);
                deleteAccount(context, orphan, provider);
            }
        } else if (account != null) {
            Logger2.info("BBSocial", "Delete orphan account %s (id=%d type=%s)", account.applicationName, account.id, provider.summary);
            deleteAccount(context, account, provider);
        }
    }

    /**
     * Builds attribute inserts tagged with the account key and the Social pim type: messaging
     * service package, messaging service class, a social entry holding the id as text, a Category
     * entry only when lightColor is not -1, and a final row with no name or value. All go in one
     * batch to the account provider; any exception returns true, which createAccount treats as
     * failure.
     */
    private static boolean registerAccount(Context context, long accountId, int lightColor) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri attributesUri = AttributeContract.attributeUri;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(attributesUri).withValue("account_key", Long.valueOf(accountId)).withValue("pim_type", "Social");
        operations.add(builder.withValue("name", "MessagingServicePackage").withValue("value", "com.garrobex.bbsis").build());
        ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(attributesUri).withValue("account_key", Long.valueOf(accountId)).withValue("pim_type", "Social");
        operations.add(builder2.withValue("name", "MessagingServiceClass").withValue("value", SocialMessageService.class.getName()).build());
        ContentProviderOperation.Builder builder3 = ContentProviderOperation.newInsert(attributesUri).withValue("account_key", Long.valueOf(accountId)).withValue("pim_type", "Social");
        operations.add(builder3.withValue("name", "social").withValue("value", Long.toString(accountId)).build());
        if (lightColor != -1) {
            ContentProviderOperation.Builder builder4 = ContentProviderOperation.newInsert(attributesUri).withValue("account_key", Long.valueOf(accountId)).withValue("pim_type", "Social");
            operations.add(builder4.withValue("name", "Category").withValue("value", Integer.valueOf(lightColor)).build());
        }
        ContentProviderOperation.Builder builder5 = ContentProviderOperation.newInsert(attributesUri).withValue("account_key", Long.valueOf(accountId)).withValue("pim_type", "Social");
        operations.add(builder5.build());
        try {
            context.getContentResolver().applyBatch("com.garrobex.account.provider", operations);
            return false;
        } catch (Exception e) {
            Logger2.errorWithException("BBSocial", e, "Failed to register account");
            return true;
        }
    }

    public static void onApplicationRemoved(Context context, String packageName) {
        NotificationCategory provider = ProviderRegistry.findProviderByPackageIgnoreCase(context, packageName);
        if (provider == null) {
            Logger2.debug("BBSocial", "Ignore remove for type %s, not tracked", packageName);
            return;
        }
        // For vibrateEnabled providers every listed account is deleted first; the single-account
        // lookup that follows still runs and deletes any account it finds.
        if (provider.vibrateEnabled) {
            deleteAccountsForType(context, packageName, provider);
        }
        AccountValue existing = findAccount(context, provider.title);
        if (existing != null) {
            Logger2.info("BBSocial", "Application for type %s removed, deleting %s account (id=%d)", packageName, provider.title, existing.id);
            deleteAccount(context, existing, provider);
        } else {
            Logger2.info("BBSocial", "No %s account to delete", provider.title);
        }
    }

    private static void deleteAccountsForType(Context context, String packageName, NotificationCategory provider) {
        ArrayList<AccountValue> accounts = listAccounts(context, provider.title);
        for (AccountValue account : accounts) {
            Logger2.info("BBSocial", "Application for type %s removed, deleting %s account (id=%d)", packageName, provider.title, account.id);
            deleteAccount(context, account, provider);
        }
    }

    private static Uri insertAccount(Context context, String packageName, NotificationCategory category) {
        ContentValues values = buildAccountValues(packageName, category);
        Uri result = null;
        try {
            // An exception from insert is logged and left as a null Uri, which createAccount
            // treats as failure.
            result = context.getContentResolver().insert(AccountsContract.CONTENT_URI, values);
        } catch (Exception e) {
            Logger2.errorWithException("BBSocial", e, "Failed to insert account");
        }
        return result;
    }

    private static boolean isSocialEnabled(Context context) {
        // The result is read from the service's manifest meta-data once and cached
        if (socialEnabled != null) {
            return socialEnabled.booleanValue();
        }
        try {
            ComponentName cn = new ComponentName("com.garrobex.infrastructure", NotificationTrayService.class.getName());
            PackageManager pm = context.getPackageManager();
            ServiceInfo info = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
            // A missing component or a null meta-data bundle throws and is caught, so the answer
            // falls back to true; an absent key reads as false.
            socialEnabled = info.metaData.getBoolean("social_enabled");
        } catch (Exception e) {
            Logger2.infoWithException("BBSocial", e, "Unable to determine if social is enabled, assuming true");
            socialEnabled = Boolean.TRUE;
        }
        return socialEnabled.booleanValue();
    }
}
