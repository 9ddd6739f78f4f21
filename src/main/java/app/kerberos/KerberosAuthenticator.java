/*
 * Acts as the Android account authenticator for Kerberos accounts, with every Kerberos call going
 * through a short-lived Krb5ServiceClient that is opened and closed within each method. addAccount
 * returns an intent for the setup activity, and getAuthToken asks the client for a token using the
 * calling app's uid, the account name and the stored password. A null token yields a failure
 * bundle plus a notification that opens the update activity; getAccountRemovalAllowed cancels that
 * notification by the same tag and id 43. Result bundles carry a "krb5Result" boolean next to the
 * account name and type, and several unsupported operations throw.
 */
package app.kerberos;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import common.PendingIntentFlags;

import com.garrobex.security.krb5.svc.KerberosAccountSetupActivity;
import com.garrobex.security.krb5.svc.KerberosAccountUpdateActivity;
import com.garrobex.security.krb5.svc.exceptions.AccountException;

import gss.ipc.Krb5ServiceClient;

/**
 * An Account Authenticator for LDAP and Kerberos
 */
public class KerberosAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used for string lookups, the notification service, the package manager and for constructing
     * each Krb5ServiceClient.
     */
    private Context context;

    /**
     * Source of the stored account password passed to the Kerberos client in getAuthToken.
     */
    private AccountManager accountManager;

    /**
     * Constructor for KerberosAuthenticator
     * @param context The context used for account and notification access
     */
    public KerberosAuthenticator(Context context) {
        super(context);
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }

    /**
     * The message is only logged, not stored; the bundle holds name, type and krb5Result=false but
     * no KEY_AUTHTOKEN, so callers tell failure from success by that flag or the missing token.
     */
    private Bundle createErrorResult(final Account account, final String msg) {
        Bundle result = new Bundle();
        Log.d("LDAPKerberosAuthenticator", "createErrorResult msg = " + msg);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putBoolean("krb5Result", false);
        return result;
    }

    /**
     * Creates the channel only when none exists under channelId; an existing channel is left as
     * is, so later changes to its name or description strings do not reach it.
     */
    private static void ensureNotificationChannel(final Context context, final NotificationManager notificationManager, final String channelId) {
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            // Get the user-visible name of the channel and description.
            String name = context.getString(KerberosStringIds.channelName);
            String description = context.getString(KerberosStringIds.channelDescription);
            // High importance lets the notification appear as a heads-up alert.
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);

            // Add description to the channel
            channel.setDescription(description);

            // Registers the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts the notification with a fixed tag and id, so a second failure replaces the first
     * rather than stacking; the intent carries authTokenType under "account_type" and the account
     * name under "account_username".
     */
    private void showUpdateNotification(final Context context, final String authTokenType, final String accountName) {
        // Tapping the notification opens the account update screen.
        final Intent intent = new Intent(context, KerberosAccountUpdateActivity.class);
        intent.putExtra("account_type", authTokenType);
        intent.putExtra("account_username", accountName);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the latest failing account.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.compatFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        final String channelId = context.getString(KerberosStringIds.channelId);

        //notification manager
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the channel if it doesn't exist.
        ensureNotificationChannel(context, notificationManager, channelId);

        // Look up the small icon drawable by name
        final Resources res = context.getResources();
        // The icon is found by name at run time; getIdentifier returns 0 when no drawable of that
        // name exists in the package.
        final int smallIcon = res.getIdentifier("krb5_ic_launcher_mono", "drawable", context.getPackageName());

        // Initialize the notification builder
        final Notification notification = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(KerberosStringIds.notificationTitle))
                .setContentText(context.getString(KerberosStringIds.notificationText))
                .setSmallIcon(smallIcon)
                .setContentIntent(resultPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();

        // Show our notification.
        notificationManager.notify(KerberosAuthenticator.class.getSimpleName(), 43, notification);
    }

    /**
     * Returns KEY_INTENT so AccountManager launches the setup activity, which receives the
     * response object to report the outcome itself.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] strings, Bundle bundle) {
        Bundle result = new Bundle();

        Log.i("LDAPKerberosAuthenticator", "accountType = " + accountType);
        Log.i("LDAPKerberosAuthenticator", "authTokenType =" + authTokenType);

        // Only a null authTokenType is accepted; any non-null value throws AccountException
        // instead of returning an error bundle.
        if (authTokenType != null) {
            throw new AccountException("Invalid Auth Token Type");
        }

        final Intent intent = KerberosAccountSetupActivity.createIntent(context, response, accountType, authTokenType,
                strings, bundle);
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, final Account account, String authTokenType,
                               final Bundle options) {
        // Logs every option; options must be non-null and each value non-null, since toString is
        // called on it.
        for(String key: options.keySet()) {
            Log.i("LDAPKerberosAuthenticator", key + " is a key in the bundle ");
            Log.i("LDAPKerberosAuthenticator", options.get(key).toString());
        }
        // AccountManager fills KEY_CALLER_UID with the requesting app's uid; getInt yields 0 if
        // the key is absent.
        final int callerUid = options.getInt(AccountManager.KEY_CALLER_UID);

        Log.i("LDAPKerberosAuthenticator", "Caller Name: " + context.getPackageManager().getNameForUid(callerUid));

        Log.d("LDAPKerberosAuthenticator", "Token type: " + authTokenType);

        // Declared outside the try so the finally block can close the client on every path,
        // including the early return below.
        Krb5ServiceClient krb5Client = null;
        String token;

        try {
            krb5Client = new Krb5ServiceClient(context);
            // Not ready means the error bundle is returned without a notification, unlike the
            // null-token case.
            if (!krb5Client.isReady()) {
                return createErrorResult(account, "Kerberos Not Configured.");
            }

            // Use the given principal for kinit
            token = krb5Client.getMessage(callerUid, account.name, accountManager.getPassword(account));
        } catch (Exception e) {
            // Any failure while creating the client or fetching the token is reported the same way
            // as an unready client, with no notification.
            return createErrorResult(account, "Kerberos Not Configured.");
        } finally {
            if (krb5Client != null) {
                krb5Client.close();
            }
        }

        // A null token is treated as failed authentication: the caller gets the error bundle and
        // the user gets a notification leading to the update screen.
        if (token == null) {
            Log.i("LDAPKerberosAuthenticator", "kinit() returned null token");
            final Bundle errorResult = createErrorResult(account, "Failed to authenticate");
            showUpdateNotification(context, authTokenType, account.name);
            return errorResult;
        }

        // Return results
        Bundle result = new Bundle();
        // Success bundle: same name, type and krb5Result keys as the error bundle, plus the token
        // under KEY_AUTHTOKEN.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        result.putBoolean("krb5Result", true);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, final Account account, final String[] features) {
        // True only for exactly one feature equal to "KRB5": {"KRB5"} gives true, {"KRB5","X"} or
        // an empty array gives false.
        boolean hasKerberos = features.length == 1 && features[0].equals("KRB5");

        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasKerberos);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle bundle) {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        // Failures while opening the client or calling setRealm with the account name are logged
        // and ignored, so removal still proceeds.
        Krb5ServiceClient krb5Client = null;
        try {
            krb5Client = new Krb5ServiceClient(context);
            krb5Client.setRealm(account.name);
        } catch (Exception e) {
            Log.w("LDAPKerberosAuthenticator", "kdestroyForUser() threw unexpected exception, continuing...", e);
        } finally {
            if (krb5Client != null) {
                krb5Client.close();
            }
        }
        // Remove the notification if the account is being deleted
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same tag and id 43 as in showUpdateNotification, so a pending update notification for
        // the deleted account is cleared.
        notificationManager.cancel(KerberosAuthenticator.class.getSimpleName(), 43);

        final Bundle result = new Bundle();
        // Removal is always allowed, whatever happened with the Kerberos client.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }
}
