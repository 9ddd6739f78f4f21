package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.base.CompatToolbarActivity;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;
import mail.discovery.DiscoveryResponse;
import app.exchange.ExchangeConfig;
import app.account.setup.AccountSetupUtils;

import java.util.regex.Pattern;

/**
 * Helper for OAuth account setup: protocol checks, Microsoft and Gmail
 * address detection, and OAuth intent creation.
 */
public class OAuthSetupHelper extends CompatToolbarActivity {

    // Protocol constants for OAuth detection
    public static final String PROTOCOL_EAS = DiscoveryResponse.ProtocolType.EAS.toString();
    public static final String PROTOCOL_EWS = DiscoveryResponse.ProtocolType.EWS.toString();
    public static final String PROTOCOL_IMAP = DiscoveryResponse.ProtocolType.IMAP.toString();

    // Microsoft domain pattern
    private static final Pattern MICROSOFT_DOMAIN_PATTERN = Pattern.compile("(hotmail|live|outlook|msn)(\\.[a-z]{2,3}){1,2}");

    /**
     * Determines if the given protocol and email represent a Gmail account via IMAP
     */
    static boolean isImapGmailAccount(Context context, String protocol, String email) {
        // Only IMAP addresses are checked; for EAS, EWS or any other protocol the result is false
        // whatever the address.
        if (isImapProtocol(protocol)) {
            return isGmailAddress(email);
        }
        return false;
    }

    /**
     * Runs the provider check in the background and reports the result to the callback
     */
    static void checkProviderAsync(
            Context context,
            String provider,
            String emailAddress,
            ProviderCheckCallback callback) {
        // Uses the thread pool executor so this check isn't queued behind other AsyncTasks on the
        // default serial executor. The callback still runs on the main thread.
        new ProviderCheckTask(context, provider, emailAddress, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates OAuth intent based on host authentication settings
     */
    static Intent createOAuthIntent(Context context, Account account) {
        // The provider is derived from the receive protocol only: IMAP gives "google", EAS
        // "azure", EWS "azure-ews", and anything else null.
        String provider = getOAuthProviderName(account.hostAuthRecv.protocol);
        return buildOAuthIntent(context, provider, account.emailAddress);
    }

    /**
     * Creates OAuth intent with specific parameters
     */
    static Intent buildOAuthIntent(Context context, String provider, String emailAddress) {
        Intent intent = new Intent();
        intent.putExtra("email_address", emailAddress);
        intent.putExtra("provider", provider);

        Class intentClass;
        // Both "azure" and "azure-ews" start with "azure", so both go to the MSAL activity.
        // "google" and null fall through to OAuthAuthenticationActivity.
        if (isAzureProvider(provider)) {
            intentClass = MsalOAuthActivity.class;
        } else {
            intentClass = OAuthAuthenticationActivity.class;
        }

        intent.setClass(context, intentClass);
        return intent;
    }

    /**
     * Determines if provider requires Azure authentication
     */
    static boolean isAzureProvider(String provider) {
        return provider != null && provider.startsWith("azure");
    }

    /**
     * Determines if email address belongs to Microsoft domain
     */
    static boolean isMicrosoftDomain(String emailAddress) {
        String domain = Utility.getEmailDomain(emailAddress);
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        // matches() must cover the whole domain. "outlook.com" and "hotmail.co.uk" match, but
        // "mail.outlook.com" doesn't. The pattern is lowercase only and Pattern matching is
        // case-sensitive.
        return MICROSOFT_DOMAIN_PATTERN.matcher(domain).matches();
    }

    /**
     * Determines if account is EAS and Microsoft domain
     */
    static boolean isEasMicrosoftAccount(String protocol, String emailAddress) {
        return isEasProtocol(protocol) && isMicrosoftDomain(emailAddress);
    }

    /**
     * Checks if protocol is EAS
     */
    static boolean isEasProtocol(String protocol) {
        return PROTOCOL_EAS.equals(protocol);
    }

    /**
     * Checks if protocol is EWS
     */
    static boolean isEwsProtocol(String protocol) {
        return PROTOCOL_EWS.equals(protocol);
    }

    /**
     * Checks if protocol is IMAP
     */
    static boolean isImapProtocol(String protocol) {
        return PROTOCOL_IMAP.equals(protocol);
    }

    // Private utility methods
    private static boolean isGmailAddress(String emailAddress) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            return false;
        }
        String lowerCaseAddress = emailAddress.toLowerCase();
        // The text is matched anywhere in the lowercased address, local part included. So "Gmail"
        // in any position counts, as does a domain such as "googlemail.com".
        return lowerCaseAddress.contains("google") || lowerCaseAddress.contains("gmail");
    }

    static boolean isEasAccount(String protocol, String emailAddress) {
        // The address is not consulted; the protocol alone decides.
        if (isEasProtocol(protocol)) return true;

        return false;
    }

    static String getOAuthProviderName(String protocol) {
        if (isImapProtocol(protocol)) {
            return "google";
        }
        if (isEasProtocol(protocol)) {
            return "azure";
        }
        if (isEwsProtocol(protocol)) {
            return "azure-ews";
        }
        return null;
    }

    /**
     * Checks whether app settings with a client id exist for the provider
     */
    private static boolean hasOAuthToken(Context context, String emailAddress, String provider) {
        ExchangeConfig.AzureAppInfo providerSettings =
                AccountSetupUtils.getProviderSettings(context, provider, emailAddress);
        // Settings that exist but have no client id count as absent.
        return (providerSettings != null) && (providerSettings.clientId != null);
    }

    @Override
    protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar) {
        // No action bar setup is needed
    }

    /**
     * Async task checking whether the OAuth provider can be used for the address
     */
    private static class ProviderCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final String emailAddress;
        private final String provider;
        private final ProviderCheckCallback callback;

        ProviderCheckTask(
                Context context,
                String provider,
                String emailAddress,
                ProviderCheckCallback callback) {
            this.context = context;
            this.emailAddress = emailAddress;
            this.provider = provider;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isAzureProvider(provider)) {
                // Skip validation if provider settings are already available
                if (hasOAuthToken(context, emailAddress, provider)) {
                    return true;
                }
                // Always validates through the EAS service, for "azure-ews" too: its account hash
                // is the OAuth endpoint discovered for the address. Any non-null result counts as found.
                return EmailServiceUtils.getService(context, PROTOCOL_EAS).getAccountHash(emailAddress) != null;
            }
            // A non-Azure provider is found only when it is exactly "google"; null gives false.
            return TextUtils.equals(provider, "google") ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            // Runs on the main thread. The callback must be non-null or this throws.
            callback.onProviderChecked(found, provider, emailAddress);
        }
    }

    interface ProviderCheckCallback {
        void onProviderChecked(boolean found, String provider, String emailAddress);
    }

}
