/*
 * Account authenticator for a caldav type and a draterix type. addAccount either returns an intent
 * that opens the account settings screen, or, when the options already carry credentials and a
 * host, creates the account through AccountManager, stores its settings as userdata strings and
 * sets up calendar or contacts sync through configureSync.
 */
package dav.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.common.AppLogger;

import com.garrobex.dav.account.activity.settings.AccountSettingsActivity;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import sync.util.AccountUtils;

/**
 * Account authenticator for the caldav and draterix account types; only addAccount does real work,
 * while the other operations return null, a fixed error, false, or throw.
 */
class DavAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Context received at construction; used for the content resolver, AccountManager, the
     * settings intent and sync scheduling.
     */
    private final Context context;

    ContentResolver contentResolver;

    public DavAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Marks the account syncable (state 1) for the authority and sets automatic sync from
     * shouldSyncFlag. Periodic scheduling happens only for a positive interval, so 0 or a negative
     * value leaves just the automatic-sync setting. The interval passes through
     * AccountUtils.normalizeId before it reaches the doze-aware scheduler.
     */
    void configureSync(Account account, String authority,
            boolean shouldSyncFlag, int syncInterval) {
        ContentResolver.setIsSyncable(account, authority, 1);

        ContentResolver.setSyncAutomatically(account, authority, shouldSyncFlag);

        if (syncInterval > 0) {
            DozeAccountSyncHelper.scheduleAccountSync(account, authority, Bundle.EMPTY,
                    AccountUtils.normalizeId(syncInterval),
                    AccountUtils.getCaldavSyncComponent(), true, context);
        }
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // Ends up holding one of three outcomes: KEY_INTENT for the interactive screen, an error
        // code and message, or the new account's name and type.
        Bundle bundle = new Bundle();

        contentResolver = context.getContentResolver();

        // The interactive screen is used when options are null or lack username, password, or both
        // hosts. Either host passes this test whatever accountType is, so a caldav request that
        // carries only draterix_host is created directly with a null caldav_host.
        if (   null == options
            || !options.containsKey("username")
            || !options.containsKey("password")
            || !(   options.containsKey("caldav_host")
                 || options.containsKey("draterix_host"))) {
            Intent intent = new Intent(context, AccountSettingsActivity.class);

            intent.setAction("com.garrobex.dav.CREATE_ACCOUNT");

            intent.putExtra("AccountSettings.no_account", true);

            // Passing the response lets the settings activity report the result back to the
            // AccountManager caller.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

            // Returning KEY_INTENT instead of an account makes AccountManager start the activity
            // and wait for its answer.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        } else {
            // Keys missing from options are stored as null, because Bundle.getString yields null
            // for an absent key.
            Bundle userdata = new Bundle();
            userdata.putString("encrypted_password",
                    options.getString("encrypted_password"));
            userdata.putString("syncinterval", options.getString("syncinterval"));
            userdata.putString("synclookback", options.getString("synclookback"));
            // Only the host fields matching accountType are copied, so a draterix host on a caldav
            // account is dropped. Userdata holds strings, hence the conversions. Bundle.getInt
            // yields 0 for an absent key, so a missing port is stored as "0".
            if (accountType.equals("com.garrobex.dav.caldav")) {
                userdata.putString("caldav_host", options.getString("caldav_host"));
                userdata.putString("caldav_port",
                        Integer.toString(options.getInt("caldav_port")));
                userdata.putString("caldav_auth",
                        Integer.toString(options.getInt("caldav_auth")));
            }
            if (accountType.equals("com.garrobex.dav.draterix")) {
                userdata.putString("draterix_host", options.getString("draterix_host"));
                userdata.putString("draterix_port",
                        Integer.toString(options.getInt("draterix_port")));
                userdata.putString("draterix_auth",
                        Integer.toString(options.getInt("draterix_auth")));
            }
            // The username becomes the account name, and together with the type it identifies the
            // account to AccountManager.
            Account account =
                    new Account(options.getString("username"),
                            accountType);

            // addAccountExplicitly returns false when the account cannot be added, for example
            // when one with the same name and type already exists. The method then returns an
            // error bundle and configures no sync.
            if (!AccountManager.get(context).addAccountExplicitly(account,
                    options.getString("password"), userdata)) {
                bundle.putInt(AccountManager.KEY_ERROR_CODE,
                        AccountManager.ERROR_CODE_BAD_ARGUMENTS);
                bundle.putString(AccountManager.KEY_ERROR_MESSAGE,
                        "account could not be added");
                return bundle;
            }
            // The account already exists at this point. syncinterval must parse as an integer, or
            // Integer.parseInt throws. "30" gives 30 and schedules periodic sync, while "0" only
            // sets the automatic flag. getBoolean yields false for a missing syncCalendar.
            if (accountType.equals("com.garrobex.dav.caldav")) {
                this.configureSync(account, "com.android.calendar",
                        options.getBoolean("syncCalendar"), Integer
                                .parseInt(options.getString("syncinterval")));
            }
            if (accountType.equals("com.garrobex.dav.draterix")) {
                this.configureSync(account, "com.android.contacts",
                        options.getBoolean("syncContacts"), Integer
                                .parseInt(options.getString("syncinterval")));
            }
            // A success bundle carries only name and type, with no error keys.
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME,
                    options.getString("username"));
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        }

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        AppLogger.debug("Authenticator", "confirmCredentials()");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        AppLogger.debug("Authenticator", "editProperties()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        AppLogger.debug("Authenticator", "getAuthToken()");
        final Bundle result = new Bundle();
        // No KEY_ERROR_CODE is set, and every call gets this same message whatever authTokenType
        // is.
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        AppLogger.debug("Authenticator", "getAuthTokenLabel()");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        AppLogger.debug("Authenticator", "hasFeatures()");

        final Bundle result = new Bundle();
        // Any feature list, including an empty one, is reported as unsupported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AppLogger.debug("Authenticator", "updateCredentials()");
        return null;
    }

}
