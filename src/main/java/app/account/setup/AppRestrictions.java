package app.account.setup;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.BaseBundle;
import android.widget.Toast;

import app.common.Logger2;
import app.device2.BuildFlags;
import app.resources2.ResourceIds;

/**
 * Managed configurations application restrictions provide the ability to configure the app during setup. They allow the application to access configuration information from EMM managed
 * environments.
 */
public final class AppRestrictions {

    /**
     * Each getter asks the RestrictionsManager again instead of caching, so later changes to the
     * managed configuration are picked up.
     */
    private static final String TAG = BuildFlags.TAG;

    /**
     * The (optional) e-mail address to use when configuring an account
     *
     * @return The configured e-mail address; can be null
     */
    public static  String getEmailAddressRestriction(Context context) {
        // Null when the service, the bundle or the key is missing, or when reading throws.
        String emailAddress = null;
        try {
            Logger2.info(TAG, "Check application restrictions for account email");

            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsManager != null) {
                BaseBundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                if (appRestrictions != null) {
                    emailAddress = appRestrictions.getString("com.garrobex.pim.accounts-emailAddress");
                }
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e, "Problem getting application restrictions");
        }
        return emailAddress;
    }

    /**
     * Should additional accounts be allowed?
     *
     * @return True when additional accounts are allowed (this is the default); False when they are NOT allowed
     */
    public static boolean isAdditionalAccountsAllowed(Context context) {
        Logger2.info(TAG, "Check application restrictions for Allow Additional Accounts");
        return getBooleanRestriction(context, "com.garrobex.pim.accounts-allow_additional_accounts", true);
    }

    /**
     * Returns true if additional accounts allowed.  False if not, and also shows a toast.
     * @return additionalAccountsAllowed
     */
    public static boolean checkAdditionalAccountsAllowed(Context context) {
        if (!isAdditionalAccountsAllowed(context)) {
            // Toast.makeText needs a thread with a Looper, so call this from the main thread.
            Toast.makeText(context, ResourceIds.additionalAccountsDisabled, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get a boolean application restriction.
     * @param key name of boolean, e.g. "com.garrobex.pim.accounts-allow_additional_accounts"
     * @param defaultValue value to return if the restriction bundle isn't available
     * @return restriction or defaultValue
     */
    private static boolean getBooleanRestriction(Context context, String key, boolean defaultValue) {
        // The default is also returned when the bundle lacks the key, since getBoolean falls back
        // to it, and when reading throws.
        try {
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsManager != null) {
                BaseBundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                if (appRestrictions != null) {
                    defaultValue = appRestrictions.getBoolean(key, defaultValue);
                }
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e, "Problem getting application restrictions");
        }
        return defaultValue;
    }

    /**
     * Should AutoDiscover be allowed for EAS protocol configuration?
     *
     * @return True when EAS AutoDiscover can be used (the default); False when it should not be used.
     */
    public static boolean isAutodiscoverEnabled(Context context) {
        Logger2.info(TAG, "Check application restrictions for Enable EAS AutoDiscover");
        return getBooleanRestriction(context, "com.garrobex.pim.accounts-enable_eas_autodiscover", true);
    }

    /**
     * Reads the untrusted connection application restriction.
     * @return the configured untrusted connection value, or -1 when the
     *         restrictions could not be read.
     */
    public static int getUntrustedConnectionRestriction(Context context) {
        int untrustedConectionMode = -1;
        try {
            Logger2.info(TAG, "Check application restrictions for untrusted connection");

            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsManager != null) {
                BaseBundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                if (appRestrictions != null) {
                    // getInt with no default yields 0 for an absent key, so -1 only appears when
                    // the service or bundle is missing or reading throws.
                    untrustedConectionMode = appRestrictions.getInt("com.garrobex.pim.accounts-untrusted_connection");
                }
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e, "Problem getting application restrictions");
        }
        return untrustedConectionMode;
    }

    /**
     *
     * @return true if remote email server searches are allowed
     */
    public static boolean isRemoteEmailSearchAllowed(Context context) {
        // Defaults to true when the service, bundle or key is missing or reading fails.
        try {
            Logger2.info(TAG, "Check application restrictions if remote email search is allowed");

            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsManager != null) {
                BaseBundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                if (appRestrictions != null) {
                    return appRestrictions.getBoolean("com.garrobex.emailprovider-allow_remote_email_search", true);
                }
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e, "Problem getting application restrictions");
        }
        return true;
    }

    /**
     * Should the untrusted connections option be editable?  This only applies
     * when the address matches the restricted e-mail address.
     *
     * @param address address for account being configured or re-configured.
     * @return true - the untrusted connection option is modifiable.<br>
     *         false - the untrusted connection option should be read-only.
     */
    public static boolean isUntrustedConnectionEditable(Context context, String address) {
        // The lock applies only to the exact, case-sensitive configured address; any other
        // address, including null, stays editable.
        try {
            Logger2.info(TAG, "Check application restrictions if untrusted connection is editable");

            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictionsManager != null) {
                BaseBundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                if (appRestrictions != null) {
                    String restrictedAddress = appRestrictions.getString("com.garrobex.pim.accounts-emailAddress");
                    if (restrictedAddress != null && restrictedAddress.equals(address)) {
                        return appRestrictions.getBoolean("com.garrobex.pim.accounts-editable_untrusted_connection", true);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e, "Problem getting application restrictions");
        }

        return true;
    }
}
