/*
 * Serves SPNEGO tokens to other apps through the platform account framework. getAuthToken checks
 * the token-type prefix, licensing, Kerberos configuration and the calling package. negotiate then
 * runs a GSS-API exchange keyed by account and service, and keeps each client in clientMap so a
 * later call carrying the server's token continues the same exchange. When negotiation throws
 * CredentialsException, the stored account password is fed to KerberosUtil.acquireCredentials and
 * negotiation is retried once. With no stored password, the user is sent to a password prompt,
 * either as a returned intent or as a notification. Failures come back as bundles whose
 * spnegoResult code is set by createErrorResult.
 */
package com.garrobex.auth.spnego;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import common.PendingIntentFlags;
import app.sso.SpnegoResources;
import app.sso.SsoAccountUtils;
import app.sso.SsoConfigManager;

import com.garrobex.auth.spnego.exceptions.AccountException;
import com.garrobex.auth.spnego.exceptions.CredentialsException;
import com.garrobex.auth.spnego.exceptions.ExpiredPasswordException;
import com.garrobex.auth.spnego.exceptions.InternalException;
import com.garrobex.auth.spnego.exceptions.InvalidPasswordException;
import com.garrobex.auth.spnego.exceptions.NetworkException;
import com.garrobex.auth.spnego.exceptions.UnknownErrorException;
import com.garrobex.auth.spnego.exceptions.UsernameException;

import java.util.HashMap;
import java.util.Map;

public class SpnegoAuthenticator extends AbstractAccountAuthenticator {
    private AccountManager accountManager;
    /**
     * Maps "accountName$service" to the GSS-API client for that pair; only negotiate, which is
     * synchronized, reads or replaces entries.
     */
    private Map<String, GssApiClient> clientMap = null;
    private Context context;

    public SpnegoAuthenticator(Context context) {
        super(context);
        Log.d("SSOAuthenticator", "Authenticator started...");
        this.context = context;
        clientMap = new HashMap<>();
        accountManager = AccountManager.get(context);
    }

    /**
     * Returns true for the hard-coded browser package, compared ignoring case, or when any
     * whitelist entry matches as a regular expression against the whole package name. The
     * whitelist is read from the configuration on every call. Because String.matches needs a full
     * match, the entry "com\\.example\\..*" admits "com.example.mail", but "example" alone admits
     * only that exact name. A null name, as from a uid with no package, is refused.
     */
    private boolean isAllowedCaller(String domainname) {
        if (domainname == null) {
            return false;
        }

        SsoConfigManager config = SsoConfigManager.getInstance(context);
        String[] whiteList = config.getApplicationWhiteList();

        // Chrome is always allowed
        if (domainname.compareToIgnoreCase("com.android.chrome") == 0) {
            return true;
        }

        for (String key: whiteList) {
            if (domainname.matches(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the failure bundle from the account name and type, complete=true, and a spnegoResult
     * mapped from the internal code; the error text is only logged. Codes 2, 3 and 5 give 3, 1
     * gives 6, 6 gives 7, and anything unlisted gives 8, so an invalid challenge (code 2) reports
     * 3.
     */
    private Bundle createErrorResult(Account account, int operation, String error) {
        Bundle result = new Bundle();

        Log.d("SSOAuthenticator", "createErrorResult Code = " + Integer.toString(operation) + ", msg = " + error);

        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putBoolean("complete", true);

        // Code 4, used for KDC connection failures, keeps this starting value of 1.
        int logging = 1;

        // Map the operation code to the SPNEGO result code
        switch (operation) {
            case 1:
                logging = 6;
                break;
            case 2:
            case 3:
            case 5:
                logging = 3;
                break;
            case 4:
                break;
            case 6:
                logging = 7;
                break;
            default:
                logging = 8;
                break;
        }

        result.putInt("spnegoResult", logging);

        return result;
    }

    /**
     * Creates the channel only when none exists under channelId, with a name and description from
     * resources; an existing channel is reused unchanged.
     */
    private static void ensureNotificationChannel(Context context,
                                                  NotificationManager notificationManager,
                                                  String channelId) {
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(channelId);

        if (notificationChannel == null) {
            String CDATA_NOTIFICATION_CHANNEL_NAME =
                    context.getString(SpnegoResources.notification_channel_name);
            String CDATA_NOTIFICATION_CHANNEL_DESCRIPTION =
                    context.getString(SpnegoResources.notification_channel_description);

            notificationChannel =
                    new NotificationChannel(channelId,
                            CDATA_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CDATA_NOTIFICATION_CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Runs one step of the GSS-API exchange. A null authToken starts afresh: a new client replaces
     * any stored one under the same key, and the old one is cleaned up. A non-null token continues
     * the stored client, or fails with code 3 if there is none. Argument and internal errors map
     * to codes 1, 2 or 5. A CredentialsException is not caught here and reaches getAuthToken.
     */
    private synchronized Bundle negotiate(Account account, String service, String authToken) {
        // For account "user1" and service "HTTP@web" the key is "user1$HTTP@web".
        String key = account.name + "$" + service;

        GssApiClient client;

        Log.i("SSOAuthenticator", " mClientMap Size = " + Integer.toString(clientMap.size()));

        if (authToken != null) {
            Log.i("SSOAuthenticator" , "Retrieving existing context...");

            // Retrieve the existing context for this account and service.
            client = clientMap.get(key);

            if (client == null) {
                Log.e("SSOAuthenticator", "Existing context not found");
                return createErrorResult(account,
                        3,
                        "Existing context not found");
            }
        } else {
            Log.d("SSOAuthenticator", "Challenge: null");

            try {
                Log.i("SSOAuthenticator", "Creating context...");
                client = new GssApiClient(account.name, service);
            } catch (IllegalArgumentException e) {
                Log.e("SSOAuthenticator", "Invalid service name - " + e.getMessage());
                return createErrorResult(account, 1,
                        "Invalid service name");
            } catch (InternalException e) {
                Log.e("SSOAuthenticator", "Failed to create context - " + e.getMessage());
                return createErrorResult(account,
                        5,
                        "Failed to create context");
            }

            // The new client is stored before authenticate runs, so it stays in the map even if
            // authentication then fails.
            GssApiClient oldClient = clientMap.put(key, client);

            if (oldClient != null) {
                Log.i("SSOAuthenticator", "Cleanup old client");
                oldClient.cleanup();
            }
        }

        GssApiClient.Result result;

        try {
            Log.i("SSOAuthenticator", "Authenticating...");
            result = client.authenticate(authToken);
        } catch (IllegalArgumentException e) {
            Log.e("SSOAuthenticator", "Invalid challenge - " + e.getMessage());
            return createErrorResult(account,
                    2,
                    "Invalid challenge");
        } catch (InternalException e) {
            Log.e("SSOAuthenticator", "Failed to authenticate - " + e.getMessage());
            return createErrorResult(account,
                    5,
                    "Failed to authenticate");
        }

        Log.d("SSOAuthenticator", "Complete: " + result.complete);

        // Create response
        Bundle response = new Bundle();
        // An unfinished exchange returns the client itself as a parcelable under spnegoContext; a
        // complete one omits that bundle.
        if (!result.complete) {
            Bundle contextBundle = new Bundle();
            contextBundle.putParcelable("context", client); //the client object

            response.putBundle("spnegoContext", contextBundle);
        }

        response.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        response.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        response.putString(AccountManager.KEY_AUTHTOKEN, result.token);
        // Bundles from createErrorResult never carry 0, so 0 here marks success.
        response.putInt("spnegoResult", 0);
        response.putBoolean("complete", result.complete);

        return response;

    }

    /**
     * Posts a notification that opens intent when tapped, on the channel ensured below. Request
     * code 0 with FLAG_UPDATE_CURRENT makes a repeat call update the extras of the existing
     * PendingIntent. The fixed id 42 makes a new prompt replace an earlier one rather than stack.
     */
    public static void showCredentialsNotification(Context context, Intent intent,
                                             String notificationTitle, String notificationMesage) {
        // Create the PendingIntent for the given intent
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT));

        // Null texts become empty strings before they reach the builder.
        if (notificationTitle == null) {
            notificationTitle = "";
        }

        if (notificationMesage == null) {
            notificationMesage = "";
        }

        String CDATA_NOTIFICATION_CHANNEL_ID =
                context.getString(SpnegoResources.notification_channel_id);
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        ensureNotificationChannel(context, notificationManager,
                CDATA_NOTIFICATION_CHANNEL_ID);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context,
                        CDATA_NOTIFICATION_CHANNEL_ID);

        // Create the notification with title, details, icon, and action
        builder.k(notificationTitle)
                .j(notificationMesage)
                .v(context.getResources().getIdentifier(
                        "sso_ic_launcher_mono", "drawable", context.getPackageName()))
                .i(pi).u(1)
                .l(-1).g(false);

        final int CDATA_NOTIFCATION_ID = 42;

        // Show the notification
        notificationManager.notify(CDATA_NOTIFCATION_ID,
                builder.c());
    }

    /**
     * A null type counts as host-based; any other type must start with "SPNEGO:HOSTBASED:",
     * matched case-sensitively.
     */
    private boolean isHostBasedTokenType(String tokenType) {
        if (tokenType == null) {
            return true;
        }

        return tokenType.startsWith("SPNEGO:HOSTBASED:");
    }

    /**
     * Adds no account itself. It returns an intent for AccountSetupActivity under KEY_INTENT,
     * which the account framework launches. An unsupported token type throws AccountException
     * instead of returning an error bundle.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse,
                             String accountType,
                             String authTokenType,
                             String[] requiredFeatures,
                             Bundle options) {
        Bundle reply = new Bundle();

        Log.i("SSOAuthenticator", "accountType = " + accountType);
        Log.i("SSOAuthenticator", "authTokenType =" + authTokenType);

        if (!isHostBasedTokenType(authTokenType)) {
            throw new AccountException("Invalid Auth Token Type");
        }

        Intent intent = AccountSetupActivity.createIntent(context,
                accountAuthenticatorResponse,
                accountType,
                authTokenType,
                requiredFeatures,
                options);
        reply.putParcelable(AccountManager.KEY_INTENT, intent);

        return reply;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always allows removal: the account's credentials are destroyed first, but any failure is
     * only logged.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        try {
            KerberosUtil.destroyPrincipalCredentials(account.name);
        } catch (IllegalArgumentException e) {
            Log.e("SSOAuthenticator", "IllegalArgumentException - " + e.getMessage());
        } catch (InternalException e) {
            Log.e("SSOAuthenticator", "Failed to delete credentials - " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e("SSOAuthenticator", "Failed to delete credentials - " + e.getMessage());
        }

        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    /**
     * The caller's package comes from the callerUid option that the account framework supplies; a
     * uid with no package yields null, which isAllowedCaller refuses.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account,
                               String authTokenType,
                               Bundle options) {
        Bundle keys  = options;

        for (String k:options.keySet())
        {
            Log.i("SSOAuthenticator", k + " is a key in the bundle ");
        }

        int callerUid = keys.getInt("callerUid");
        String callingPkgName = context.getPackageManager().getNameForUid(callerUid);

        Log.i("SSOAuthenticator", "Caller Name: " + callingPkgName);
        Log.d("SSOAuthenticator", "Token type: " + authTokenType);

        Bundle result;
        String inputToken = null;

        // Checks run in a fixed order (token type, SSO enablement, Kerberos configuration,
        // caller), and each failure returns code 1 or 5 before any negotiation starts.
        if (!isHostBasedTokenType(authTokenType)) {
            Log.e("SSOAuthenticator", "Invalid prefix for token type");
            return createErrorResult(account,
                    1,
                    "Invalid prefix");
        }

        if (!SsoAccountUtils.isSsoEnabled(context)) {
            return createErrorResult(account,
                    5,
                    "Spnego Not Licensed.");
        }

        if (!KerberosUtil.isConfigured()) {
            return createErrorResult(account,
                    5,
                    "Kerberos Not Configured.");
        }

        if (!isAllowedCaller(callingPkgName)) {
            Log.i("SSOAuthenticator", "Caller: " + callingPkgName
                    + " does not have permission to access SSO.");
            return createErrorResult(account, 5, "Permission denied.");
        }

        // Strip the "SPNEGO:HOSTBASED:" prefix
        String service = authTokenType.substring(17);

        // With token type "SPNEGO:HOSTBASED:HTTP@web", removing the 17-character prefix leaves
        // service "HTTP@web".
        Log.d("SSOAuthenticator", "Service: " + service);

        // A token in KEY_AUTHTOKEN continues an exchange; otherwise, if the caller passed back
        // spnegoContext, the token comes from incomingAuthToken. With neither, inputToken stays
        // null and negotiate starts a new exchange.
        inputToken = keys.getString(AccountManager.KEY_AUTHTOKEN, null);

        if (inputToken == null && keys.containsKey("spnegoContext")) {
            inputToken = keys.getString("incomingAuthToken");
        }

        try {
            result = negotiate(account, service, inputToken);
        } catch (CredentialsException e) {
            e.printStackTrace();
            try {
                String storedPass = accountManager.getPassword(account);

                // Without a stored password there is nothing to renew the cache with, so the user
                // is asked for one instead.
                if (storedPass == null || storedPass.isEmpty()) {
                    Bundle credentialsResult = new Bundle();
                    Log.d("SSOAuthenticator", "getAuthToken(): Asking for credentials confirmation");
                    Intent intent = AccountPasswordPromptActivity.createIntent(context, account.name, response);

                    // Uses the segment after the first "@" of the service as the url extra, e.g.
                    // "web" from "HTTP@web".
                    intent.putExtra("url", service.split("@")[1]);

                    // Any caller except the browser package gets a code-5 result plus a
                    // notification that leads to the prompt. The browser gets the prompt intent
                    // under KEY_INTENT for the framework to launch.
                    if (callingPkgName.compareTo("com.android.chrome") != 0) {
                        Log.d("SSOAuthenticator", "Adding error code to results.");
                        credentialsResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        credentialsResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        credentialsResult.putBoolean("complete", true);
                        credentialsResult.putInt("spnegoResult", 5);

                        showCredentialsNotification(context, intent,
                                context.getString(SpnegoResources.password_prompt_title),
                                context.getString(SpnegoResources.password_prompt_message));
                    } else {
                        credentialsResult.putParcelable(AccountManager.KEY_INTENT, intent);
                        credentialsResult.putBoolean("complete", true);
                    }

                    return credentialsResult;
                }

                // Renews the cache from the stored password; the handlers below map login failures
                // to code 4 for KDC connection, 6 for username or realm, and 5 otherwise.
                KerberosUtil.acquireCredentials(context, account.name, accountManager.getPassword(account));
            } catch (IllegalArgumentException e1) {
                Log.e("SSOAuthenticator", "Invalid cached credentials - " + e1.getMessage());
                return createErrorResult(account,
                        5,
                        "Invalid credentials");
            } catch (NetworkException e1) {
                Log.e("SSOAuthenticator", "Failed to connect to KDC - " + e1.getMessage());
                return createErrorResult(account,
                        4,
                        "Failed to connect to KDC");
            } catch (InvalidPasswordException e1) {
                Log.e("SSOAuthenticator", "Invalid password - " + e1.getMessage());
                return createErrorResult(account,
                        5,
                        "Invalid password");
            } catch (UsernameException e1) {
                Log.e("SSOAuthenticator", "Invalid username or realm - " + e1.getMessage());
                return createErrorResult(account,
                        6,
                        "Invalid username or realm");
            } catch (ExpiredPasswordException e1) {
                Log.e("SSOAuthenticator", "Expired password - " + e1.getMessage());
                return createErrorResult(account, 5,
                        "Expired password");
            } catch (InternalException e1) {
                Log.e("SSOAuthenticator", "Failed to renew credentials - " + e1.getMessage());
                return createErrorResult(account, 5,
                        "Failed to renew credentials");
            } catch (UnknownErrorException e1) {
                Log.e("SSOAuthenticator", "Unknown error - " + e1.getMessage());
                return createErrorResult(account, 5,
                        "Unknown error");
            }
            // The retry reuses the same inputToken; a second CredentialsException ends with code 5
            // rather than looping.
            try {
                result = negotiate(account, service, inputToken);
            } catch (CredentialsException e1) {
                Log.e("SSOAuthenticator", "Failed to renew credentials - " + e1.getMessage());
                return createErrorResult(account, 5,
                        "Failed to renew credentials");
            }
        }

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Only an empty feature list or exactly one "SPNEGO" is supported; ["SPNEGO", "X"] gives
        // false.
        boolean supported = (features.length == 0)
                || (features.length == 1 && features[0].equals("SPNEGO"));

        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, supported);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String s, Bundle bundle)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }
}
