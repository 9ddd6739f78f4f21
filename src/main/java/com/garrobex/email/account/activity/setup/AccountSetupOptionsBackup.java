/*
 * Keeps the choices made on the account setup options screen in a private SharedPreferences file
 * so they can be restored. saveBackup writes every choice from a Choices source plus a
 * backup_saved marker, wasBackupSaved checks that marker, and clearBackup removes all keys, the
 * marker included. Each getter returns the stored value or a default: true for booleans, an empty
 * string for the address, and AccountSetupUtils defaults for the interval and the sync windows and
 * count.
 */
package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.setup.AccountSetupUtils;
import common.AppLogger;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;

/*
 * Methods to save/clear/get typed data from AccountSetupOptionsFragment to SharedPreferences.
 *
 * The methods to access the saved SharedPreferences don't do validation.
 */
final class AccountSetupOptionsBackup {

    /**
     * Writes with apply, which updates the in-memory preferences at once and saves to disk in the
     * background.
     */
    public static void saveBackup(Context context, Choices accountSetupOptionsFragment) {

        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(BACKUP_SAVED, true);

        editor.putString(EMAIL_ADDRESS, accountSetupOptionsFragment.getEmailAddress());
        editor.putBoolean(BACKGROUND_ATTACHMENTS, accountSetupOptionsFragment.isBackgroundAttachments());
        editor.putBoolean(DOWNLOAD_BODIES_WHEN_ROAMING, accountSetupOptionsFragment.isDownloadBodiesWhenRoaming());
        editor.putBoolean(DOWNLOAD_IMAGES, accountSetupOptionsFragment.isDownloadImages());
        editor.putBoolean(NOTIFY_EMAIL, accountSetupOptionsFragment.isNotifyEmail());
        editor.putBoolean(CREATE_SHORTCUT, accountSetupOptionsFragment.isCreateShortcut());
        editor.putBoolean(USE_PUSH, accountSetupOptionsFragment.isUsePush());

        editor.putBoolean(SYNC_EMAIL, accountSetupOptionsFragment.isSyncEmail());
        editor.putBoolean(SYNC_CALENDAR, accountSetupOptionsFragment.isSyncCalendar());
        editor.putBoolean(SYNC_CONTACTS, accountSetupOptionsFragment.isSyncContacts());
        editor.putBoolean(SYNC_NOTES, accountSetupOptionsFragment.isSyncNotes());
        editor.putBoolean(SYNC_TASKS, accountSetupOptionsFragment.isSyncTasks());

        editor.putInt(CHECK_FREQUENCY_INTERVAL, accountSetupOptionsFragment.getCheckFrequencyInterval());
        // -1 means no value: the key is left unwritten and the getter falls back to its default,
        // though a value from an earlier save stays unless clearBackup ran in between.
        if (accountSetupOptionsFragment.getEmailSyncWindow() != -1) {
            editor.putInt(EMAIL_SYNC_WINDOW, accountSetupOptionsFragment.getEmailSyncWindow());
        }
        if (accountSetupOptionsFragment.getCalendarSyncWindow() != -1) {
            editor.putInt(CALENDAR_SYNC_WINDOW, accountSetupOptionsFragment.getCalendarSyncWindow());
        }
        if (accountSetupOptionsFragment.getEmailSyncCount() != -1) {
            editor.putInt(EMAIL_SYNC_COUNT, accountSetupOptionsFragment.getEmailSyncCount());
        }

        editor.apply();

        AppLogger.debug(AppLogger.TAG, "Account Setup Options backup saved");
    }

    /**
     * Removes every key, the marker included, so wasBackupSaved turns false and every getter
     * returns its default.
     */
    static void clearBackup(Context context) {

        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.clear();
        editor.apply();

        AppLogger.debug(AppLogger.TAG, "Account Setup Options backup cleared");
    }

    /**
     * Boolean options default to true when no backup value exists.
     */
    static boolean getBackgroundAttachments(Context context) {
        return getPreferences(context).getBoolean(BACKGROUND_ATTACHMENTS, true);
    }

    /**
     * Defaults to the account's calendar window when no backup value exists.
     */
    static int getCalendarSyncWindow(Context context, Account account) {
        return getPreferences(context).getInt(CALENDAR_SYNC_WINDOW,
                AccountSetupUtils.getDefaultCalendarWindow(context, account));
    }

    /**
     * Without a saved interval the default is AccountSetupUtils.getServiceType for the service.
     */
    static int getCheckFrequencyInterval(Context context, EmailServiceUtils.EmailServiceInfo serviceInfo) {
        return getPreferences(context).getInt(CHECK_FREQUENCY_INTERVAL, AccountSetupUtils.getServiceType(serviceInfo));
    }

    static boolean getCreateShortcut(Context context) {
        return getPreferences(context).getBoolean(CREATE_SHORTCUT, true);
    }

    static boolean getDownloadBodiesWhenRoaming(Context context) {
        return getPreferences(context).getBoolean(DOWNLOAD_BODIES_WHEN_ROAMING, true);
    }

    static boolean getDownloadImages(Context context) {
        return getPreferences(context).getBoolean(DOWNLOAD_IMAGES, true);
    }

    /**
     * Returns an empty string, not null, when no address was saved.
     */
    static String getEmailAddress(final Context context) {
        return getPreferences(context).getString(EMAIL_ADDRESS, "");
    }

    static boolean getNotifyEmail(Context context) {
        return getPreferences(context).getBoolean(NOTIFY_EMAIL, true);
    }

    /**
     * All methods share this one file, opened with MODE_PRIVATE.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    static boolean getSyncCalendar(Context context) {
        return getPreferences(context).getBoolean(SYNC_CALENDAR, true);
    }

    static boolean getSyncContacts(Context context) {
        return getPreferences(context).getBoolean(SYNC_CONTACTS, true);
    }

    /**
     * The sync count defaults to AccountSetupUtils.getDefaultDelegateWindow for the account.
     */
    static int getEmailSyncCount(Context context, Account account) {
        return getPreferences(context).getInt(EMAIL_SYNC_COUNT,
                AccountSetupUtils.getDefaultDelegateWindow(context, account));
    }

    static boolean getSyncEmail(Context context) {
        return getPreferences(context).getBoolean(SYNC_EMAIL, true);
    }

    static boolean getSyncNotes(Context context) {
        return getPreferences(context).getBoolean(SYNC_NOTES, true);
    }

    static boolean getSyncTasks(Context context) {
        return getPreferences(context).getBoolean(SYNC_TASKS, true);
    }

    /**
     * Defaults to the account's sync window.
     */
    static int getEmailSyncWindow(Context context, Account account) {
        return getPreferences(context).getInt(EMAIL_SYNC_WINDOW,
                AccountSetupUtils.getDefaultSyncWindow(context, account));
    }

    static boolean getUsePush(Context context) {
        return getPreferences(context).getBoolean(USE_PUSH, true);
    }

    /**
     * Method to determine whether a backup of previously typed data has been saved.
     *
     * @param context
     * @return boolean
     */
    static boolean wasBackupSaved(Context context) {

        // A NullPointerException from getPreferences, such as with a null context, is logged and
        // reported as no backup.
        SharedPreferences preferences = null;
        try {
            preferences = getPreferences(context);
        }
        catch (NullPointerException npe) {
            AppLogger.error(AppLogger.TAG, "Unable to get Account Setup Options backup prefs");
        }

        return preferences != null &&
                preferences.getBoolean(BACKUP_SAVED, false) ? true : false;
    }

    /** The choices of the options screen that a backup keeps. */
    interface Choices {
        String getEmailAddress();

        boolean isBackgroundAttachments();

        boolean isDownloadBodiesWhenRoaming();

        boolean isDownloadImages();

        boolean isNotifyEmail();

        boolean isCreateShortcut();

        boolean isUsePush();

        boolean isSyncEmail();

        boolean isSyncCalendar();

        boolean isSyncContacts();

        boolean isSyncNotes();

        boolean isSyncTasks();

        int getCheckFrequencyInterval();

        /**
         * Returns -1 for no value, which saveBackup then skips; the same holds for the two getters
         * below.
         */
        int getEmailSyncWindow();

        int getCalendarSyncWindow();

        int getEmailSyncCount();
    }

    // Identifier for SharedPreferences for AccountSetupOptions Backup
    private static final String PREFERENCE_NAME = "EmailAccountSetupOptions";


    /**
     * Written as true by saveBackup; absent after clearBackup or before any save.
     */
    private static final String BACKUP_SAVED = "backup_saved";

    private static final String BACKGROUND_ATTACHMENTS = "background_attachments";
    private static final String CALENDAR_SYNC_WINDOW = "calendar_sync_window";
    private static final String CHECK_FREQUENCY_INTERVAL = "check_frequency_interval";
    private static final String CREATE_SHORTCUT = "create_shortcut";
    private static final String DOWNLOAD_BODIES_WHEN_ROAMING = "download_bodies_when_roaming";
    private static final String DOWNLOAD_IMAGES = "download_images";
    private static final String EMAIL_ADDRESS = "email_address";
    private static final String EMAIL_SYNC_COUNT = "email_sync_count";
    private static final String EMAIL_SYNC_WINDOW = "email_sync_window";
    private static final String NOTIFY_EMAIL = "notify_email";
    private static final String SYNC_CALENDAR = "sync_calendar";
    private static final String SYNC_CONTACTS = "sync_contacts";
    private static final String SYNC_EMAIL = "sync_email";
    private static final String SYNC_NOTES = "sync_notes";
    private static final String SYNC_TASKS = "sync_tasks";
    private static final String USE_PUSH = "use_push";

}
