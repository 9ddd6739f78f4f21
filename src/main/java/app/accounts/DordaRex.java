/*
 * Reads the app's managed restrictions from the platform RestrictionsManager, turns them into
 * typed values in the shared restrictionValues map, and compares them with the copy cached in
 * SharedPreferences to pick one account change. processRestrictions is the entry point. It checks
 * permissions and the block flag under stateLock and turns away overlapping runs under
 * processingLock. It then calls readApplicationRestrictions, and handleDordaRex runs
 * loadRestrictions and detectChange in that order, so the comparison always sees a freshly filled
 * map. Depending on the change, the provisioned account is removed through AccountManager, rebuilt
 * as an AccountValue and saved with retries, and on success the values are cached for the next
 * comparison. After an undeferred run, if additional accounts are disallowed, accounts of the
 * listed types other than the managed one are removed; refused or blocked runs set pendingRetry so
 * processPendingRestrictions can replay them.
 */
package app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentUris;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.Logger2;
import app.galsarel.provider.AccountsContract;
import res.IntegerResources;
import app.account.setup.AccountHelper;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.message.service.AccountValue;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Applies the managed app restrictions to one provisioned email account. The last applied values
 * are cached in the "com.garrobex.account.restrictions" preferences and compared with the
 * incoming ones to decide whether to add, update, switch or remove that account.
 */
public final class DordaRex {

    /**
     * Raw bundle from the last readApplicationRestrictions call. loadRestrictions and
     * buildAccountValue read only this field, so it must be refreshed before they run. A null or
     * empty bundle means nothing is loaded.
     */
    private static Bundle applicationRestrictions;
    private static final String TAG = "DordaRex";
    /**
     * Taken around reads and writes of processingBlocked and pendingRetry by processRestrictions,
     * setProcessingBlocked and the retry loop in saveAccount, which can run on different threads.
     */
    private final static Object stateLock = new Object();
    /**
     * Guards only the processing flag and is separate from stateLock, so a thread that calls
     * setProcessingBlocked does not wait for a running pass.
     */
    private static final Object processingLock = new Object();

    /**
     * Values keyed by restriction key, as String, Integer, Long or Boolean to match
     * restrictionSpecs, plus the password string. Written by loadRestrictions and read by
     * detectChange, buildAccountValue, cacheRestrictions and the additional-accounts policy.
     * loadRestrictions also locks the map, so other code that locks it never sees the clear and
     * refill half done.
     */
    static final Map<String, Object> restrictionValues = Collections
            .synchronizedMap(new HashMap<String, Object>());

    /**
     * Set through setProcessingBlocked. While true, processRestrictions returns early and a save
     * that needs a retry stops, and both cases set pendingRetry.
     */
    private static boolean processingBlocked = false;
    /**
     * Set to true once a run passes the checks and cleared by endProcessing in its finally block.
     * A second concurrent call that sees true returns false without setting pendingRetry.
     */
    private static boolean processing = false;
    /**
     * Records that a run was refused or cut short, so processPendingRestrictions can replay it.
     * Cleared once a run passes the permission and block checks. A true value after handleDordaRex
     * makes processRestrictions skip the additional-accounts step.
     */
    private static boolean pendingRetry = false;

    /**
     * When true, removeProvisionedAccount skips both the AccountManager removal and the wait. It
     * is package-private, so code in this package can set it.
     */
    static boolean skipAccountRemoval = false;

    /**
     * Pairs a restriction key with its stored type. The type picks the SharedPreferences getter
     * and putter and the cast applied to the map value in cacheRestrictions and detectChange.
     */
    private static class RestrictionSpec {
        String key;
        DataType type;

        RestrictionSpec(final String key, final DataType type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * Storage type of a cached value. Each constant maps to one SharedPreferences type and to the
     * boxed type held in restrictionValues for that key.
     */
    private enum DataType {
        DATA_TYPE_STRING, DATA_TYPE_INT, DATA_TYPE_LONG, DATA_TYPE_BOOLEAN
    }

    /**
     * Keys that are cached and compared, in the order detectChange walks them; the first key that
     * differs decides the result. The password and allow_additional_accounts keys are not listed,
     * so neither is ever cached, and a change to only those keys is reported as NO_CHANGE.
     */
    private static final RestrictionSpec[] restrictionSpecs = {
            new RestrictionSpec("com.garrobex.pim.accounts-emailAddress",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec("com.garrobex.pim.accounts-username",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec("com.garrobex.pim.accounts-host",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec("com.garrobex.pim.accounts-port", DataType.DATA_TYPE_INT),
            new RestrictionSpec("com.garrobex.pim.accounts-server_type",
                    DataType.DATA_TYPE_INT),
            new RestrictionSpec("com.garrobex.pim.accounts-device_identifier",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec("com.garrobex.pim.accounts-security_type",
                    DataType.DATA_TYPE_INT),
            new RestrictionSpec("com.garrobex.pim.accounts-untrusted_connection",
                    DataType.DATA_TYPE_INT),
            new RestrictionSpec("com.garrobex.pim.accounts-editable_untrusted_connection",
                    DataType.DATA_TYPE_BOOLEAN),
            new RestrictionSpec("com.garrobex.pim.accounts-email_signature_default",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec(
                    "com.garrobex.pim.accounts-email_max_attachment_size",
                    DataType.DATA_TYPE_LONG),
            new RestrictionSpec("com.garrobex.pim.accounts-login_certificate_alias",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec(
                    "com.garrobex.pim.accounts-email_max_body_cellular",
                    DataType.DATA_TYPE_INT),
            new RestrictionSpec(
                    "com.garrobex.pim.accounts-email_max_body_roaming",
                    DataType.DATA_TYPE_INT),
            new RestrictionSpec("com.garrobex.pim.accounts-email_max_body_wifi",
                    DataType.DATA_TYPE_INT),
            new RestrictionSpec(
                    "com.garrobex.pim.accounts-email_domains_allowed",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec(
                    "com.garrobex.pim.accounts-email_domains_restricted",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec("com.garrobex.pim.accounts-oauth_client_id",
                    DataType.DATA_TYPE_STRING),
            new RestrictionSpec("com.garrobex.pim.accounts-use_azure_oauth",
                    DataType.DATA_TYPE_BOOLEAN),
            new RestrictionSpec("com.garrobex.pim.accounts-require_classification",
                    DataType.DATA_TYPE_BOOLEAN) };

    /**
     * Rebuilds restrictionValues from applicationRestrictions. Each key takes the bundle value
     * when the bundle holds it, otherwise the default from the app's manifest entry, otherwise the
     * fallback passed in.
     */
    private static void loadRestrictions(final Context context) {
        synchronized (restrictionValues) {
            // First clear current values
            restrictionValues.clear();
            // With no bundle the map stays empty, so detectChange sees no email and reports
            // NO_ACCOUNT or ACCOUNT_REMOVED depending on the cache. allowAdditionalAccounts keeps
            // whatever value an earlier run gave it.
            if (applicationRestrictions == null || applicationRestrictions.isEmpty()) {
                Logger2.debug(TAG, "No app restrictions to load.");
                return;
            }
            final RestrictionsManager restrictionManager = (RestrictionsManager)context
                    .getSystemService(Context.RESTRICTIONS_SERVICE);
            // Manifest entries supply the defaults for keys the admin did not set; the find*Entry
            // helpers scan this list by key.
            final List<RestrictionEntry> restrictions = restrictionManager.getManifestRestrictions(context
                    .getPackageName());
            final String email =
                    getStringRestriction("com.garrobex.pim.accounts-emailAddress",
                            restrictions, applicationRestrictions, null);
            restrictionValues.put("com.garrobex.pim.accounts-emailAddress", email);
            // Read before the email check, so the additional-accounts policy still takes effect
            // when no managed account is configured. The default true keeps other accounts.
            allowAdditionalAccounts =
                    getBooleanRestriction("com.garrobex.pim.accounts-allow_additional_accounts",
                            restrictions, applicationRestrictions, true);

            // Leaving only the email key in the map makes hasMandatoryFields fail and lets
            // detectChange choose NO_ACCOUNT or ACCOUNT_REMOVED from the cached email.
            if (TextUtils.isEmpty(email)) {
                // An empty email address indicates that managed account removal is requested.
                Logger2.debug(TAG, "No email address in account restrictions; ignore the rest.");
                return;
            }

            restrictionValues.put("com.garrobex.pim.accounts-username",
                    getStringRestriction("com.garrobex.pim.accounts-username",
                            restrictions, applicationRestrictions, null));
            // The password goes into the map for buildAccountValue. Having no spec, it is neither
            // cached nor compared, so it reaches the account only when some other key's change
            // causes a save.
            restrictionValues.put("com.garrobex.pim.accounts-password",
                    getStringRestriction("com.garrobex.pim.accounts-password",
                            restrictions, applicationRestrictions, null));
            restrictionValues.put("com.garrobex.pim.accounts-host", getStringRestriction(
                    "com.garrobex.pim.accounts-host", restrictions, applicationRestrictions,
                    null));
            // Integer defaults come from app resources. getIntRestriction also accepts a bundle
            // value given as a decimal or prefixed numeric string.
            restrictionValues.put("com.garrobex.pim.accounts-port", getIntRestriction(
                    "com.garrobex.pim.accounts-port", restrictions, applicationRestrictions,
                    context.getResources().getInteger(IntegerResources.defaultPort)));
            restrictionValues.put("com.garrobex.pim.accounts-server_type",
                    getIntRestriction("com.garrobex.pim.accounts-server_type",
                            restrictions, applicationRestrictions, context.getResources()
                                    .getInteger(IntegerResources.defaultServerType)));
            restrictionValues
                    .put("com.garrobex.pim.accounts-device_identifier",
                            getStringRestriction(
                                    "com.garrobex.pim.accounts-device_identifier",
                                    restrictions, applicationRestrictions, null));
            restrictionValues.put("com.garrobex.pim.accounts-security_type",
                    getIntRestriction("com.garrobex.pim.accounts-security_type",
                            restrictions, applicationRestrictions, context.getResources()
                                    .getInteger(IntegerResources.defaultSecurityType)));
            restrictionValues.put("com.garrobex.pim.accounts-untrusted_connection",
                    getIntRestriction("com.garrobex.pim.accounts-untrusted_connection",
                            restrictions, applicationRestrictions, context.getResources()
                                    .getInteger(IntegerResources.defaultUntrustedConnection)));
            restrictionValues
                    .put("com.garrobex.pim.accounts-editable_untrusted_connection",
                            getBooleanRestriction(
                                    "com.garrobex.pim.accounts-editable_untrusted_connection",
                                    restrictions, applicationRestrictions, true));
            restrictionValues.put("com.garrobex.pim.accounts-email_signature_default",
                    getStringRestriction("com.garrobex.pim.accounts-email_signature_default",
                            restrictions, applicationRestrictions, null));
            // Stored as a Long count of bytes. getAttachmentSizeLimit converts it from the
            // megabyte value the restriction holds.
            restrictionValues
                    .put("com.garrobex.pim.accounts-email_max_attachment_size",
                            getAttachmentSizeLimit(context, restrictions, applicationRestrictions));
            restrictionValues.put("com.garrobex.pim.accounts-login_certificate_alias",
                    getStringRestriction("com.garrobex.pim.accounts-login_certificate_alias",
                            restrictions, applicationRestrictions, null));
            restrictionValues.put("com.garrobex.pim.accounts-email_max_body_cellular",
                    getIntRestriction("com.garrobex.pim.accounts-email_max_body_cellular",
                            restrictions, applicationRestrictions,
                            context.getResources().getInteger(IntegerResources.defaultMaxBodyCellular)));
            restrictionValues.put("com.garrobex.pim.accounts-email_max_body_roaming",
                    getIntRestriction("com.garrobex.pim.accounts-email_max_body_roaming",
                            restrictions, applicationRestrictions,
                            context.getResources().getInteger(IntegerResources.defaultMaxBodyRoaming)));
            restrictionValues.put("com.garrobex.pim.accounts-email_max_body_wifi",
                    getIntRestriction("com.garrobex.pim.accounts-email_max_body_wifi",
                            restrictions, applicationRestrictions,
                            context.getResources().getInteger(IntegerResources.defaultMaxBodyWifi)));
            restrictionValues
                    .put("com.garrobex.pim.accounts-email_domains_allowed",
                            getStringRestriction(
                                    "com.garrobex.pim.accounts-email_domains_allowed",
                                    restrictions, applicationRestrictions, null));
            restrictionValues
                    .put("com.garrobex.pim.accounts-email_domains_restricted",
                            getStringRestriction(
                                    "com.garrobex.pim.accounts-email_domains_restricted",
                                    restrictions, applicationRestrictions, null));
            restrictionValues.put("com.garrobex.pim.accounts-oauth_client_id",
                    getStringRestriction("com.garrobex.pim.accounts-oauth_client_id",
                            restrictions, applicationRestrictions, null));
            restrictionValues.put("com.garrobex.pim.accounts-use_azure_oauth",
                    getBooleanRestriction("com.garrobex.pim.accounts-use_azure_oauth",
                            restrictions, applicationRestrictions, false));
            restrictionValues.put("com.garrobex.pim.accounts-require_classification",
                    getBooleanRestriction("com.garrobex.pim.accounts-require_classification",
                            restrictions, applicationRestrictions, false));
            if (Logger2.isLoggable(TAG, 2)) {
                // Keep the password out of the log.
                final Map<String, Object> loggable = new HashMap<String, Object>(restrictionValues);
                loggable.remove("com.garrobex.pim.accounts-password");
                Logger2.verbose(TAG,
                        "Account app restrictions=[" + loggable + "]");
            }
        }
        Logger2.debug(TAG, "Account app restrictions loaded.");
    }

    /**
     * Replaces applicationRestrictions with the configuration currently delivered to this app. It
     * must run before loadRestrictions, which reads only the field.
     */
    private static void readApplicationRestrictions(final Context context) {
        final RestrictionsManager restrictionManager = (RestrictionsManager)context
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        applicationRestrictions = restrictionManager.getApplicationRestrictions();
        if (Logger2.isLoggable(TAG, 2) && applicationRestrictions != null) {
            Logger2.verbose(TAG, "Restrictions count=" + applicationRestrictions.size());
            // Keep the password out of the log.
            final Bundle loggable = new Bundle(applicationRestrictions);
            loggable.remove("com.garrobex.pim.accounts-password");
            Logger2.verbose(TAG, "Restrictions dump=[" + loggable + "]");
        }
    }

    /**
     * Runs one full pass and returns true only when the detected change was saved. False covers a
     * permission refusal, a block, a busy run, unchanged or absent configuration, removal and
     * failed saves.
     */
    public static boolean processRestrictions(final Context context) {
        synchronized(stateLock) {
            ConciergeManager cm = ConciergeManager.getInstance();
            // When the permission is not granted, nothing is read or changed and pendingRetry lets
            // processPendingRestrictions replay the run later.
            boolean permissionsAcquired = cm.checkPermissionsAsync(context).isGranted();
            // Managed account configuration needs the essential BBCI permissions
            if (!permissionsAcquired) {
                Logger2.info(TAG, "Unable to process restrictions, missing BBCI essential permissions");
                pendingRetry = true;
                return false;
            }
            if (processingBlocked) {
                Logger2.info(TAG,"Process blocked, pending until resume");
                pendingRetry = true;
                return false;
            }
            // Cleared only after both checks pass, so a refusal or a blocked save later in the
            // same run sets it again.
            pendingRetry = false;
        }
        synchronized (processingLock) {
            // A concurrent call returns here without setting pendingRetry, so it is not replayed;
            // the pass already running reads the restrictions itself.
            if (processing) {
                Logger2.info(TAG, "Already processing account restrictions");
                return false;
            }
            processing = true;
        }
        boolean result = false;
        try {
            // Sets the flag again, which is already true. endProcessing in the finally block
            // clears it even when a step throws, so later runs are not refused forever.
            beginProcessing();
            Logger2.info(TAG, "Start processing account restrictions");
            readApplicationRestrictions(context);
            result = handleDordaRex(context);
            // Runs whatever handleDordaRex returned, including after a failed save or a
            // removal, unless a block deferred this run to a replay.
            final boolean deferred;
            synchronized (stateLock) {
                // A true value, such as one set by saveAccount when it stopped for a block, skips
                // the policy step so a replay applies it with fresh values.
                deferred = pendingRetry;
            }
            if (!deferred) {
                applyAdditionalAccountsPolicy(context);
            }
            Logger2.info(TAG, "Finished processing account restrictions");
        } finally {
            endProcessing();
        }
        return result;
    }

    /**
     * Replays a run that was refused or deferred. It runs on the caller's thread, including any
     * removal wait and save retry sleeps. When nothing is pending it does nothing.
     */
    public static void processPendingRestrictions(final Context context) {
        // Check for pending/blocked restrictions
        Logger2.info(TAG, "To process any pending restrictions: %b", pendingRetry);
        if (pendingRetry) {
            processRestrictions(context);
        }
    }

    /**
     * Removes the managed email account with this name and blocks until AccountManager calls back,
     * polling the callback's flag every 100 ms. An empty or null email returns at once.
     */
    private static void removeProvisionedAccount(final Context context,
                                                 final String emailAddress) {
        Logger2.debug(TAG, "enter removedAssociatedAccount");
        if (TextUtils.isEmpty(emailAddress)) {
            Logger2.debug(TAG, "no email address configured; do nothing");
            return;
        }
        // Account equality uses name and type, so only the account with this exact email under the
        // managed email type is targeted.
        final Account managedAccount = new Account(emailAddress,
                "com.garrobex.email.unified");
        final RemovalCallback<Boolean> callback = new RemovalCallback<Boolean>();
        Logger2.debug(TAG, "remove the provisioned account");
        if (!skipAccountRemoval) {
            // With a null handler AccountManager posts the callback to the main thread, so this
            // method must not run on the main thread, or the flag it polls could never be set.
            AccountManager.get(context).removeAccount(managedAccount, callback, null);
            // Remove is asynchronous so we wait for completion.
            while (!callback.isFinished()) {
                // Sleep for 100 milliseconds when removal is not finished
                try {
                    // An interrupt only logs a warning and the wait goes on until the callback
                    // reports completion.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Logger2.warnException(TAG, e, "I've got insomnia!");
                }
            }
        }
    }

    /**
     * Changing the flag does not start or replay a pass. After unblocking, a caller runs
     * processPendingRestrictions to apply anything deferred.
     */
    public static void setProcessingBlocked(boolean processingBlocked) {
        Logger2.debug(TAG, "Further process blocked %b", processingBlocked);
        synchronized(stateLock) {
            DordaRex.processingBlocked = processingBlocked;
        }
    }

    /**
     * Starts a new thread for each call and discards the result. Calls that overlap a running pass
     * are turned away by the processing flag.
     */
    public static void processRestrictionsAsync(final Context context) {
        new Thread() {
            @Override
            public void run() {
                processRestrictions(context);
            }
        }.start();
    }

    private static void beginProcessing() {
        synchronized(processingLock) {
            processing = true;
        }
    }

    /**
     * Clears the busy flag under processingLock; called only from the finally block in
     * processRestrictions.
     */
    private static void endProcessing() {
        synchronized(processingLock) {
            processing = false;
        }
    }

    /**
     * Scans every account this app can see for one with the managed email type and exactly this
     * name. It reveals an account added by hand before any configuration was cached. email must be
     * non-null.
     */
    private static boolean hasAccount(final String email, final Context context) {
        final AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        for (final Account account : am.getAccounts()) {
            if ("com.garrobex.email.unified".equals(account.type)
                    && email.equals(account.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a change in security type needs the account rewritten. It returns false for
     * two cached-to-new pairs when the cached untrusted connection is not
     * untrustedConnectionStrict: securityTypeSslTlsTrustAll to securityTypeSslTls, and
     * securityTypeStartTlsTrustAll to securityTypeStartTls. Every other pair returns true. The map
     * value is unboxed, so the key must be present.
     */
    private static boolean isSecurityChangeRequired(final Context context, final String key) {
        final SharedPreferences sp = context.getSharedPreferences(
                "com.garrobex.account.restrictions", 0);
        final int spSecurityType = sp.getInt(key, -1);
        final int spUntrustedConnection = sp.getInt(
                "com.garrobex.pim.accounts-untrusted_connection", -1);
        final int securityTypeNone = context.getResources().getInteger(IntegerResources.securityTypeSslTls);
        final int securityTypeSSLTLS = context.getResources().getInteger(IntegerResources.securityTypeStartTls);
        final int securityTypeUnknown = context.getResources().getInteger(IntegerResources.securityTypeSslTlsTrustAll);
        final int securityTypeTLS = context.getResources().getInteger(IntegerResources.securityTypeStartTlsTrustAll);

        // Some security type changes need no account update unless the cached untrusted
        // connection setting is the strict one
        boolean changeRequired;
        // Example: cached security type equal to securityTypeSslTlsTrustAll, a cached untrusted
        // connection missing (-1) or not strict, and a new type equal to securityTypeSslTls make
        // changeRequired false.
        if (spUntrustedConnection != context.getResources()
                .getInteger(IntegerResources.untrustedConnectionStrict)
                && spSecurityType == securityTypeUnknown
                && (Integer)restrictionValues.get(key) == securityTypeNone) {
            Logger2.debug(TAG,
                    "Account change is not required for SSL/TLS security type");
            changeRequired = false;
        } else {
            changeRequired = true;
        }

        // This check can only clear the flag, so either matching pair yields false; a cached
        // strict untrusted connection always yields true.
        if (spUntrustedConnection != context.getResources().getInteger(
                IntegerResources.untrustedConnectionStrict)
                && spSecurityType == securityTypeTLS
                && (Integer)restrictionValues.get(key) == securityTypeSSLTLS) {
            Logger2.debug(TAG,
                    "Account change is not required for STARTTLS security type");
            changeRequired = false;
        }

        return changeRequired;
    }

    /**
     * Finds or creates the AccountValue for the map's email and fills a new extras bundle from the
     * map. Returns null only for a null map. With overwriteExisting, a matching row is first
     * deleted from the accounts provider, so a fresh record is built from scratch.
     */
    protected static AccountValue buildAccountValue(Context context, Map<String, Object> restrictionValues,
                                            boolean overwriteExisting) {
        if (restrictionValues == null) {
            Logger2.info(TAG, "Restrictions map was null");
            return null;
        }
        AccountValue accountValue =
                AccountValue.findByNameAndType(context, (String)restrictionValues
                        .get("com.garrobex.pim.accounts-emailAddress"),
                        "com.garrobex.email.unified");

        // Deletes the row by id through its content URI, then drops the object so the branch below
        // creates a new value with name and type set.
        if (overwriteExisting && accountValue != null) {
            Logger2.info(TAG, "Delete pre-existing account %d", accountValue.id);
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountValue.id);
            context.getContentResolver().delete(uri, null, null);
            accountValue = null;
        }

        if (accountValue == null) {
            accountValue = new AccountValue();
            accountValue.name = (String)restrictionValues
                    .get("com.garrobex.pim.accounts-emailAddress");
            accountValue.type = "com.garrobex.email.unified";
        }

        // Extras are rebuilt on every call and replace the found account's extras, so keys not put
        // below are absent rather than carried over.
        final Bundle b = new Bundle(restrictionValues.size());
        b.putString("ACCOUNT_NAME", (String)restrictionValues
                .get("com.garrobex.pim.accounts-emailAddress"));
        b.putString("ACCOUNT_TYPE", "com.garrobex.email.unified");
        b.putString("USERNAME",
                (String)restrictionValues.get("com.garrobex.pim.accounts-username"));

        final String password =
                (String)restrictionValues.get("com.garrobex.pim.accounts-password");
        // An empty or absent password is left out of the bundle rather than stored as an empty
        // string.
        if (!TextUtils.isEmpty(password)) {
            b.putString("PASSWORD", password);
        }
        b.putString("HOST",
                (String)restrictionValues.get("com.garrobex.pim.accounts-host"));
        // These unboxing casts expect loadRestrictions to have filled every key. saveAccount calls
        // this only after hasMandatoryFields, which is true only after a full load.
        b.putInt("PORT",
                (Integer)restrictionValues.get("com.garrobex.pim.accounts-port"));
        // serverTypeToAccountType yields an empty string for any type other than the two known
        // ones.
        b.putString("SERVER_TYPE", serverTypeToAccountType(
                context, (Integer)restrictionValues.get("com.garrobex.pim.accounts-server_type")));
        b.putString("DEVICE_ID",
                (String)restrictionValues.get("com.garrobex.pim.accounts-device_identifier"));

        // Without an untrusted connection restriction, the untrusted connection setting is
        // derived from the security type.
        if (applicationRestrictions != null && applicationRestrictions.containsKey(
                "com.garrobex.pim.accounts-untrusted_connection")) {
            // With an explicit untrusted connection restriction, security type, untrusted
            // connection and editability pass through unchanged.
            b.putInt("SECURITY_TYPE",
                    (Integer)restrictionValues.get("com.garrobex.pim.accounts-security_type"));
            b.putInt("UNTRUSTED_CONNECTION",
                    (Integer)restrictionValues.get("com.garrobex.pim.accounts-untrusted_connection"));
            b.putBoolean("EDITABLE_UNTRUSTED_CONNECTION",
                    (Boolean)restrictionValues.get("com.garrobex.pim.accounts-editable_untrusted_connection"));
        } else {
            // Derivation, by resource: securityTypeSslTlsTrustAll becomes securityTypeSslTls and
            // securityTypeStartTlsTrustAll becomes securityTypeStartTls, both with
            // untrustedConnectionAllowed. securityTypeSslTls or securityTypeStartTls keep their
            // type with untrustedConnectionStrict. Any other type keeps
            // defaultUntrustedConnection. Editability is always true in this branch.
            Integer securityType;
            Integer untrustedConnection;
            int alwaysSSLTLS = context.getResources().getInteger(IntegerResources.untrustedConnectionAllowed);
            int alwaysStartTLS = context.getResources().getInteger(IntegerResources.untrustedConnectionStrict);
            int sslTLSType = context.getResources().getInteger(IntegerResources.securityTypeSslTlsTrustAll);
            int startTLSType = context.getResources().getInteger(IntegerResources.securityTypeStartTlsTrustAll);
            int noneType = context.getResources().getInteger(IntegerResources.securityTypeSslTls);
            int configNoneType = context.getResources().getInteger(IntegerResources.securityTypeStartTls);
            securityType = (Integer)restrictionValues.get("com.garrobex.pim.accounts-security_type");
            untrustedConnection = context.getResources().getInteger(IntegerResources.defaultUntrustedConnection);
            // Comparing this Integer with an int unboxes it, so the match is by value, not by
            // reference.
            if (securityType == sslTLSType) {
                securityType = context.getResources().getInteger(IntegerResources.securityTypeSslTls);
                untrustedConnection = alwaysSSLTLS;
            } else if (securityType == startTLSType) {
                securityType = context.getResources().getInteger(IntegerResources.securityTypeStartTls);
                untrustedConnection = alwaysSSLTLS;
            } else if ((securityType == noneType) || (securityType == configNoneType)) {
                untrustedConnection = alwaysStartTLS;
            }
            b.putInt("SECURITY_TYPE",
                    securityType);
            b.putInt("UNTRUSTED_CONNECTION",
                    untrustedConnection);
            b.putBoolean("EDITABLE_UNTRUSTED_CONNECTION",
                    true);
        }

        b.putString(
                "EMAIL_SIGNATURE_MANAGED",
                (String)restrictionValues.get("com.garrobex.pim.accounts-email_signature_default"));
        // The value is already in bytes, converted during loading.
        b.putLong("EMAIL_MAX_ATTACHMENT_SIZE",
                (Long)restrictionValues.get("com.garrobex.pim.accounts-email_max_attachment_size"));
        b.putString("LOGIN_CERFICATE_ALIAS",
                (String)restrictionValues.get("com.garrobex.pim.accounts-login_certificate_alias"));
        b.putInt("EMAIL_MAX_BODY_CELLULAR",
                (Integer)restrictionValues
                        .get("com.garrobex.pim.accounts-email_max_body_cellular"));
        b.putInt("EMAIL_MAX_BODY_ROAMING",
                (Integer)restrictionValues
                        .get("com.garrobex.pim.accounts-email_max_body_roaming"));
        b.putInt("EMAIL_MAX_BODY_WIFI",
                (Integer)restrictionValues
                        .get("com.garrobex.pim.accounts-email_max_body_wifi"));
        b.putString(
                "EMAIL_DOMAINS_ALLOWED",
                (String)restrictionValues.get("com.garrobex.pim.accounts-email_domains_allowed"));
        b.putString("EMAIL_DOMAINS_RESTRICTED",
                (String)restrictionValues.get("com.garrobex.pim.accounts-email_domains_restricted"));
        final String clientId =
                (String)restrictionValues.get("com.garrobex.pim.accounts-oauth_client_id");
        // OAuth is turned on when its flag is set or when any non-empty client id is configured,
        // so a client id alone is enough.
        b.putBoolean(
                "USE_AZURE_OAUTH",
                (Boolean)restrictionValues.get("com.garrobex.pim.accounts-use_azure_oauth")
                        || !TextUtils.isEmpty(clientId));
        // Unlike the other extras, this one is stored under its restriction key. It is also passed
        // to setCapability on the account value.
        boolean requireClassification = (Boolean)restrictionValues.get("com.garrobex.pim.accounts-require_classification");
        b.putBoolean(
                "com.garrobex.pim.accounts-require_classification",
                requireClassification);

        accountValue.extras = b;
        if (Logger2.isLoggable(TAG, 2)) {
            // Keep the password out of the log.
            final Bundle loggable = new Bundle(b);
            loggable.remove("PASSWORD");
            Logger2.verbose(TAG, "Restrictions adapted bundle=[%s]", loggable.toString());
        }

        // The classification flag is applied together with a fixed capability constant; the flag
        // decides the first argument.
        accountValue.setCapability(requireClassification, 2251799813685248L);

        return accountValue;
    }

    /**
     * Saves the account configuration and retries a set number of times on failure.
     *
     * @param context The caller's context
     * @param overwriteExisting When true, an existing account with the same name is deleted
     *            and a new one is created. Otherwise an existing account is updated, or a
     *            new account is created if none matches.
     * @return true if an account was successfully saved, otherwise false
     */
    private static boolean saveAccount(final Context context,
                                       final boolean overwriteExisting) {
        // Returns false without touching storage when the email or host is missing, so
        // handleDordaRex does not cache anything.
        if (!hasMandatoryFields()) {
            Logger2.info(TAG, "Account restrictions missing mandatory fields on device (email address or host)");
            return false;
        }

        final AccountValue accountValue = buildAccountValue(context, restrictionValues, overwriteExisting);

        if (accountValue != null) {
            // The same result bundle is reused across tries, and the status key is read from it
            // after each save.
            final Bundle result = new Bundle();
            int tries = 0;
            while (true) {
                final String state = accountValue.isNew() ? "new" : "existing";
                Logger2.info(TAG, "Saving %s account (tries:%d)"
                        , state, tries);
                accountValue.saveWithExtras(context, result);
                Logger2.debug(TAG, "Saved %s account %s", state
                        , result.toString());
                // Only these result codes are retried
                final int mprStatus = result.getInt("android.intent.extra.RETURN_RESULT",
                        -1);
                // Any other status, including -1 when the key is absent, counts as done and
                // returns true; only the three listed codes lead to a retry.
                if (mprStatus != 53
                        && mprStatus != 48
                        && mprStatus != 55) {
                    return true;
                }

                // A block during retries ends this pass, clears the map and flags a replay.
                // processRestrictions then skips the policy step, and cacheRestrictions is not
                // reached.
                synchronized (stateLock) {
                    if (processingBlocked) {
                        Logger2.info(TAG,"Process retry delayed");
                        pendingRetry = true;
                        restrictionValues.clear();
                        return false;
                    }
                }

                // Example: a retry status on tries 0, 1 and 2 gives three saves and two 5 s waits,
                // then false.
                if (++tries >= 3) {
                    // Give up after three tries
                    return false;
                }

                // Add a delay between retries
                try {
                    // Wait for 5 seconds before retrying
                    Logger2.info(TAG, "To retry saving account in %d ms", 5000L);
                    // Sleeps on the processing thread; an interrupt only shortens the wait before
                    // the next try.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
            }
        }

        // Reached only when buildAccountValue returned null.
        return false;
    }

    /**
     * Writes every key in restrictionSpecs from the map into the cache, so the next detectChange
     * compares against what was saved. In this code it is called only after a successful save.
     */
    private static void cacheRestrictions(final Context context) {
        Logger2.debug(TAG, "enter cacheRestrictionsToSharedPreferences");
        final SharedPreferences sp = context.getSharedPreferences(
                "com.garrobex.account.restrictions", 0);
        final SharedPreferences.Editor editor = sp.edit();

        for (final RestrictionSpec spec : restrictionSpecs) {
            final boolean hasKey = sp.contains(spec.key);
            // Keys missing from the map are removed, so a later comparison reads the getter's
            // default (null, -1 or false) rather than a stale value.
            if (!restrictionValues.containsKey(spec.key)) {
                if (hasKey) {
                    editor.remove(spec.key);
                }
            } else if (spec.type == DataType.DATA_TYPE_STRING) {
                // A null string is stored through putString, which SharedPreferences treats as
                // removing the key.
                editor.putString(spec.key, (String)restrictionValues.get(spec.key));
            } else if (spec.type == DataType.DATA_TYPE_INT) {
                // The casts require the map value's type to match the spec type, which
                // loadRestrictions keeps for every listed key.
                editor.putInt(spec.key, (Integer)restrictionValues.get(spec.key));
            } else if (spec.type == DataType.DATA_TYPE_LONG) {
                editor.putLong(spec.key, (Long)restrictionValues.get(spec.key));
            } else {
                editor.putBoolean(spec.key, (Boolean)restrictionValues.get(spec.key));
            }
        }
        // commit writes synchronously and returns whether the write succeeded; the result is only
        // logged.
        Logger2.debug(TAG, "saving to shared prefs:%b", editor.commit());
    }

    /**
     * Precedence is bundle value, then manifest entry, then fallback.
     */
    private static boolean getBooleanRestriction(final String restrictionKey,
                                                 final List<RestrictionEntry> restrictions, final Bundle restrictionsBundle,
                                                 final boolean fallbackValue) {
        // If the bundle holds something other than a boolean under the key, Bundle.getBoolean
        // returns the manifest-derived value.
        final boolean value = findBooleanEntry(restrictionKey, restrictions, fallbackValue);
        if (restrictionsBundle != null && restrictionsBundle.containsKey(restrictionKey)) {
            // there's no guarantee the value would be boolean...
            return restrictionsBundle.getBoolean(restrictionKey, value);
        }
        return value;
    }

    /**
     * Same precedence as the boolean form, but it also accepts a numeric String from the bundle.
     */
    private static int getIntRestriction(final String restrictionKey,
                                         final List<RestrictionEntry> restrictions,
                                         final Bundle restrictionsBundle, final int fallbackValue) {
        final int defValue = findIntEntry(restrictionKey, restrictions, fallbackValue);
        if (restrictionsBundle != null && restrictionsBundle.containsKey(restrictionKey)) {
            final Object restrictionValue = restrictionsBundle.get(restrictionKey);
            // A key present with a null value counts as unset.
            if (restrictionValue == null) {
                return defValue;
            }
            try {
                return (Integer)restrictionValue;
            } catch (final ClassCastException e) {
                // the value may be given as a string
                final String strValue = restrictionsBundle.getString(restrictionKey);
                // Bundle.getString returns null for a value that is neither an Integer nor a
                // String, so such a value falls back to the default.
                if (strValue == null) {
                    return defValue;
                }
                try {
                    // Example: "25" parses directly, "0x19" fails parseInt and decode reads it as
                    // 25, and "abc" fails both, is logged and falls through to the default.
                    return Integer.parseInt(strValue);
                } catch (NumberFormatException nfe) {
                    try {
                        return Integer.decode(strValue);
                    } catch (NumberFormatException n3e) {
                        Logger2.warn(TAG, "Unexpected %s:%s", restrictionKey, strValue);
                    }
                }
            }
        }
        return defValue;
    }

    /**
     * Same precedence. With the key present, Bundle.getString returns the manifest value when the
     * stored value is null or not a String.
     */
    private static String getStringRestriction(final String restrictionKey,
                                               final List<RestrictionEntry> restrictions, final Bundle restrictionsBundle,
                                               final String fallbackValue) {
        final String value = findStringEntry(restrictionKey, restrictions, fallbackValue);
        if (restrictionsBundle != null && restrictionsBundle.containsKey(restrictionKey)) {
            return restrictionsBundle.getString(restrictionKey, value);
        }
        return value;
    }

    /**
     * Empties the whole cache. With no cached email, the next detectChange reports NO_ACCOUNT,
     * UNMANAGED_DUPLICATE_ACCOUNT_FOUND or a server-type-driven ACCOUNT_SWITCHED.
     */
    protected static void clearRestrictionsPrefs(final Context context) {
        Logger2.debug(TAG, "enter clearRestrictionsSharedPreference");
        // blow away all existing preferences
        final SharedPreferences sp = context.getSharedPreferences(
                "com.garrobex.account.restrictions", 0);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            Logger2.debug(TAG, "cleared shared prefs:%b",
                    editor.commit());
        }
    }

    /**
     * value1 comes from the cache and value2 from the map. A missing map value counts as a change.
     */
    private static AccountChange compareInt(int value1, Integer value2) {
        if (value2 == null) return AccountChange.ACCOUNT_UPDATED;
        final boolean same = value1 == value2;
        return same ? AccountChange.NO_CHANGE : AccountChange.ACCOUNT_UPDATED;
    }

    private static AccountChange compareLong(long value1, Long value2) {
        if (value2 == null) return AccountChange.ACCOUNT_UPDATED;
        final boolean same = value1 == value2;
        return same ? AccountChange.NO_CHANGE : AccountChange.ACCOUNT_UPDATED;
    }

    /**
     * Null on both sides counts as equal, and a null map value against a cached string is a
     * change. Example: cached null against new "x" gives "x".equals(null), false, so
     * ACCOUNT_UPDATED.
     */
    private static AccountChange compareString(String value1, String value2) {
        if (value2 == null) {
            if (value1 == null) {
                return AccountChange.NO_CHANGE;
            } else {
                return AccountChange.ACCOUNT_UPDATED;
            }
        }
        final boolean same = value2.equals(value1);
        return same ? AccountChange.NO_CHANGE : AccountChange.ACCOUNT_UPDATED;
    }

    /**
     * Same rule as the int form: a missing map value reports a change, and a missing cached value
     * reads as false.
     */
    private static AccountChange compareBoolean(boolean value1, Boolean value2) {
        if (value2 == null) return AccountChange.ACCOUNT_UPDATED;
        final boolean same = value1 == value2;
        return same ? AccountChange.NO_CHANGE : AccountChange.ACCOUNT_UPDATED;
    }

    /**
     * Outcomes of detectChange; handleDordaRex applies each one differently, and the last three
     * save an account.
     */
    private enum AccountChange {
        NO_CHANGE, NO_ACCOUNT, ACCOUNT_REMOVED, ACCOUNT_UPDATED, ACCOUNT_SWITCHED, UNMANAGED_DUPLICATE_ACCOUNT_FOUND
    }

    /**
     * Decides from the email and server type alone; only NO_CHANGE lets detectChange compare the
     * remaining keys. First match wins: an empty configured email gives NO_ACCOUNT or
     * ACCOUNT_REMOVED by whether an email is cached. No cached email plus an existing account with
     * that email gives UNMANAGED_DUPLICATE_ACCOUNT_FOUND. Different server types give
     * ACCOUNT_SWITCHED. The same email gives NO_CHANGE, an empty cached email gives
     * ACCOUNT_UPDATED, and otherwise ACCOUNT_SWITCHED.
     */
    private static AccountChange determineAccountChange(final SharedPreferences sp,
                                                        final Context context) {
        final String cachedEmail = sp.getString(
                "com.garrobex.pim.accounts-emailAddress", null);
        final String mdmEmail = (String)restrictionValues.get(
                "com.garrobex.pim.accounts-emailAddress");
        final int cachedServerType = sp.getInt(
                "com.garrobex.pim.accounts-server_type", -1);
        final Object mdmServerTypeObj = restrictionValues.get(
                "com.garrobex.pim.accounts-server_type");
        // -1 marks an absent value on both sides, matching the cache default, so two absent types
        // compare equal.
        final int mdmServerType = (mdmServerTypeObj != null) ? (Integer)mdmServerTypeObj : -1;

        if (TextUtils.isEmpty(mdmEmail)) {
            return TextUtils.isEmpty(cachedEmail) ?
                    AccountChange.NO_ACCOUNT : AccountChange.ACCOUNT_REMOVED;
        } else if (cachedEmail == null && hasAccount(mdmEmail, context)) {
            return AccountChange.UNMANAGED_DUPLICATE_ACCOUNT_FOUND;
        } else if (cachedServerType != mdmServerType) {
            return AccountChange.ACCOUNT_SWITCHED;
        } else if (mdmEmail.equals(cachedEmail)) {
            return AccountChange.NO_CHANGE;
        } else if (TextUtils.isEmpty(cachedEmail)) {
            return AccountChange.ACCOUNT_UPDATED;
        } else {
            return AccountChange.ACCOUNT_SWITCHED;
        }
    }

    /**
     * After the email and server-type check, it returns the first difference found in
     * restrictionSpecs order. Differences in single fields always report ACCOUNT_UPDATED.
     */
    private static AccountChange detectChange(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(
                "com.garrobex.account.restrictions", 0);
        AccountChange change = determineAccountChange(sp, context);
        if (change != AccountChange.NO_CHANGE) return change;

        for (final RestrictionSpec spec : restrictionSpecs) {
            final String key = spec.key;

            switch (spec.type) {
                case DATA_TYPE_STRING:
                    change = compareString(
                            sp.getString(key, null), (String)restrictionValues.get(key));
                    break;
                case DATA_TYPE_INT: {
                    boolean skipSecurityCheck = false;
                    // A security-type change is ignored when isSecurityChangeRequired says the new
                    // type is only the other form of the cached one. The editable key's presence
                    // shows a full load, which that method's unboxing needs.
                    if (key.equals("com.garrobex.pim.accounts-security_type")) {
                        skipSecurityCheck = restrictionValues
                                .containsKey("com.garrobex.pim.accounts-editable_untrusted_connection")
                                && !isSecurityChangeRequired(context,
                                "com.garrobex.pim.accounts-security_type");
                    }
                    if (skipSecurityCheck) {
                        change = AccountChange.NO_CHANGE;
                    } else {
                        // A key never cached reads as -1, so any loaded value other than -1
                        // reports a change.
                        change = compareInt(sp.getInt(key, -1), (Integer)restrictionValues.get(key));
                    }
                    break;
                }
                case DATA_TYPE_LONG:
                    change = compareLong(sp.getLong(key, -1), (Long)restrictionValues.get(key));
                    break;
                case DATA_TYPE_BOOLEAN:
                    // changes of the editable untrusted connection property are always ignored
                    if (key.equals("com.garrobex.pim.accounts-editable_untrusted_connection")) {
                        change = AccountChange.NO_CHANGE;
                    } else {
                        change = compareBoolean(
                                sp.getBoolean(key, false), (Boolean)restrictionValues.get(key));
                    }
                    break;
                // None of the four data types reaches this branch. change stays NO_CHANGE from the
                // previous step, and the loop continues.
                default:
                    Logger2.error(TAG, "Unhandled compared enum type %s"
                            , spec.type.toString());
            }
            if (change != AccountChange.NO_CHANGE) {
                return change;
            }
        }
        return AccountChange.NO_CHANGE;
    }

    /**
     * Account types swept by removeUnmanagedAccounts when additional accounts are disallowed.
     */
    private static final String[] accountPackages = new String[] {
            "com.garrobex.email.unified",
            "com.garrobex.dav.caldav",
            "com.garrobex.dav.draterix",
            "com.garrobex.subscribed_calendar"
    };

    /**
     * Removes every account of the listed types except the one named managedAccountEmail under the
     * managed email type; with a null email none is kept. Unlike removeProvisionedAccount, it
     * starts each removal without waiting for it to finish.
     */
    static void removeUnmanagedAccounts(final AccountManager am, final String managedAccountEmail) {
        for (final String acctPackage : accountPackages) {
            for (final Account account : am.getAccountsByType(acctPackage)) {
                if (managedAccountEmail != null
                        && managedAccountEmail.equals(account.name)
                        && "com.garrobex.email.unified".equals(account.type)) {
                    Logger2.verbose(TAG, "Skipping provisioned account %s",
                            account);
                } else {
                    Logger2.info(TAG, "Removing non-permitted account %s of type %s"
                            , Logger2.redact(TAG, account.name), account.type);
                    // The callback only logs the outcome; no code polls its flag.
                    am.removeAccount(account, new RemovalCallback(), null /* handler */);
                }
            }
        }
    }

    /**
     * Set by loadRestrictions from the allow-additional-accounts restriction, default true,
     * whenever a bundle is present. It keeps its last value across runs when no bundle is loaded.
     */
    private static boolean allowAdditionalAccounts = true;

    /**
     * Runs after handleDordaRex in each undeferred pass, including removal and failed saves, and
     * removes other accounts only when the flag is false.
     */
    private static void applyAdditionalAccountsPolicy(final Context context) {
        Logger2.info(TAG, "allowAdditionalAccounts: %b", allowAdditionalAccounts);
        if (allowAdditionalAccounts) {
            // All pre-existing accounts can remain, nothing to do.
            return;
        }

        // If this run cleared restrictionValues on removal, this is null and no account is
        // kept.
        final String managedAccountEmail =
                (String)restrictionValues.get("com.garrobex.pim.accounts-emailAddress");

        final AccountManager am = AccountManager.get(context);

        removeUnmanagedAccounts(am, managedAccountEmail);
    }

    /**
     * Returns the selected state of the first manifest entry with the key, or the fallback when
     * none matches.
     */
    private static boolean findBooleanEntry(final String key, final List<RestrictionEntry> list,
                                            final boolean fallbackValue) {
        boolean value = fallbackValue;
        for (final RestrictionEntry restriction : list) {
            if (key.equals(restriction.getKey())) {
                value = restriction.getSelectedState();
                break;
            }
        }
        return value;
    }

    /**
     * Returns the first matching entry's value. When getIntValue throws NumberFormatException, the
     * selected string is decoded instead, so "0x10" gives 16. A string that decode also rejects
     * throws to the caller.
     */
    private static int findIntEntry(final String key, final List<RestrictionEntry> list,
                                    final int fallbackValue) {
        int value = fallbackValue;
        for (final RestrictionEntry restriction : list) {
            if (key.equals(restriction.getKey())) {
                try {
                    value = restriction.getIntValue();
                } catch (NumberFormatException e) {
                    value = Integer.decode(restriction.getSelectedString());
                }
                return value;
            }
        }
        return value;
    }

    /**
     * Returns the maximum attachment size in bytes associated with a set of restrictions
     */
    private static long getAttachmentSizeLimit(final Context context,
                                               final List<RestrictionEntry> restrictions, final Bundle restrictionsBundle) {

        // The restriction is given in megabytes.
        final long defValue = findIntEntry("com.garrobex.pim.accounts-email_max_attachment_size", restrictions, context
                .getResources().getInteger(IntegerResources.defaultMaxAttachmentSize)) * 1024L * 1024L;
        // Example: a manifest default of 10 gives 10 × 1024 × 1024 = 10485760 bytes. The long
        // multipliers widen the int, so the result cannot overflow.
        if (restrictionsBundle != null
                && restrictionsBundle.containsKey("com.garrobex.pim.accounts-email_max_attachment_size")) {
            final Object restrictionValue = restrictionsBundle
                    .get("com.garrobex.pim.accounts-email_max_attachment_size");
            if (restrictionValue == null) {
                return defValue;
            }
            try {
                // Widening to long before multiplying keeps large values intact: 3000 MB gives
                // 3145728000, which is beyond the int range.
                return (long)(Integer)restrictionValue * 1024 * 1024;
            } catch (final ClassCastException e) {
                // the value may be given as a string
                final String strValue = restrictionsBundle.getString(
                        "com.garrobex.pim.accounts-email_max_attachment_size");
                if (strValue == null) {
                    return defValue;
                }
                // String values may hold fractional megabytes: "1.5" gives (long)(1.5 × 1048576) =
                // 1572864 bytes, and any fraction of a byte is truncated toward zero.
                float value = 0.0f;
                try {
                    value = Float.parseFloat(strValue);
                } catch (NumberFormatException e2) {
                    Logger2.warn(TAG,
                            "Unexpected RESTRICTION_KEY_EMAIL_MAX_ATTACHMENT_SIZE:%s", strValue);
                    // An unparseable string falls back to the manifest or resource default rather
                    // than zero.
                    return defValue;
                }
                return (long)(value * 1024 * 1024);
            }
        }
        return defValue;
    }

    /**
     * Cached email of the managed account; null when nothing was cached or clearRestrictionsPrefs
     * ran.
     */
    private static String getSavedEmailAddress(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(
                "com.garrobex.account.restrictions", 0);
        return sp.getString("com.garrobex.pim.accounts-emailAddress", null);
    }

    /**
     * Cached server type, or -1 when absent, the same sentinel determineAccountChange uses.
     */
    private static int getSavedServerType(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(
                "com.garrobex.account.restrictions", 0);
        return sp.getInt("com.garrobex.pim.accounts-server_type", -1);
    }

    /**
     * Compares against two resource values and returns the matching account type string. Any other
     * value, including -1, gives an empty string.
     */
    private static String serverTypeToAccountType(final Context context, final int type) {
        // Determine the account type based on the server type
        if (type == context.getResources().getInteger(IntegerResources.serverTypeEas)) {
            return "com.garrobex.eas";
        } else if (type == context.getResources().getInteger(IntegerResources.serverTypeEws)) {
            return "com.garrobex.ews";
        }

        return "";
    }

    /**
     * Returns the selected string of the first manifest entry with the key, or the fallback when
     * none matches.
     */
    private static String findStringEntry(final String key, final List<RestrictionEntry> list,
                                          final String fallbackValue) {
        String value = fallbackValue;
        for (final RestrictionEntry restriction : list) {
            if (key.equals(restriction.getKey())) {
                value = restriction.getSelectedString();
                break;
            }
        }
        return value;
    }

    /**
     * Loads the restrictions, classifies the change and applies it. It returns true only when a
     * save succeeded, and only then are the new values cached.
     */
    private static boolean handleDordaRex(final Context context) {
        Logger2.debug(TAG, "Enter handleDordaRex");
        loadRestrictions(context);
        final DordaRex.AccountChange change = detectChange(context);

        switch (change) {
            case NO_CHANGE:
                Logger2.info(TAG, "Managed account configuration was unchanged");
                break;
            case NO_ACCOUNT:
                Logger2.info(TAG, "No managed account configuration; do nothing");
                break;
            case ACCOUNT_REMOVED:
                // The map no longer holds an email in this case, so the account to remove comes
                // from the cache.
                final String savedEmail = getSavedEmailAddress(context);
                Logger2.info(TAG,
                        "Managed account configuration was removed; remove account %s",
                        Logger2.redact(TAG, savedEmail));

                removeProvisionedAccount(context, savedEmail);

                // Cache and map are cleared even if removal was skipped or failed, so the next run
                // reports NO_ACCOUNT and the policy step sees a null managed email.
                clearRestrictionsPrefs(context);
                restrictionValues.clear();
                return false;
            case ACCOUNT_UPDATED:
                Logger2.info(TAG,
                        "Managed account configuration was updated for %s",
                        Logger2.redact(TAG, (String)restrictionValues
                                .get("com.garrobex.pim.accounts-emailAddress")));
                // Updates the existing record in place and caches only on success, so after a
                // failed save the next pass finds the same difference and tries again.
                final boolean updated = saveAccount(context, false);
                if (updated) {
                    cacheRestrictions(context);
                }
                return updated;
            case ACCOUNT_SWITCHED: {
                final String oldAccount = getSavedEmailAddress(context);
                final String newAccount = (String)restrictionValues.get(
                        "com.garrobex.pim.accounts-emailAddress");
                final int oldServerType = getSavedServerType(context);
                final Object serverTypeObj = restrictionValues.get(
                        "com.garrobex.pim.accounts-server_type");
                final int newServerType = serverTypeObj != null ? (Integer)serverTypeObj : -1;
                Logger2.info(TAG, "Managed Account configuration switched remove old account %s (%s) and add new account %s (%s)"
                        , Logger2.redact(TAG, oldAccount), serverTypeToAccountType(context, oldServerType),
                        Logger2.redact(TAG, newAccount), serverTypeToAccountType(context, newServerType));

                // The old account is removed before the new one is saved. If the save then fails,
                // the cache still names the old email, so the next pass attempts the switch again.
                removeProvisionedAccount(context, oldAccount);

                final boolean added = saveAccount(context, true);
                if (added) {
                    cacheRestrictions(context);
                }
                return added;
            }
            case UNMANAGED_DUPLICATE_ACCOUNT_FOUND: {
                final String duplicateAccount = (String)restrictionValues.get(
                        "com.garrobex.pim.accounts-emailAddress");
                final Object serverTypeObj = restrictionValues.get(
                        "com.garrobex.pim.accounts-server_type");
                final int serverType = serverTypeObj != null ? (Integer)serverTypeObj : -1;
                Logger2.info(TAG,
                        "Managed Account %s (%s) is replacing same account that was previously unmanaged."
                        , Logger2.redact(TAG, duplicateAccount), serverTypeToAccountType(context, serverType));
                // first, remove the pre-existing account, then save the account from the restrictions
                removeProvisionedAccount(context, duplicateAccount);
                // Deletes the app's stored data for that email. saveAccount with overwrite then
                // deletes any provider row still matching the email before building a new one.
                AccountHelper.deleteAccountData(context,
                        AccountHelper.getAccountByEmail(context, duplicateAccount), false);
                final boolean duplicate = saveAccount(context, true);
                if (duplicate) {
                    cacheRestrictions(context);
                }
                return duplicate;
            }
        }
        // Reached after NO_CHANGE and NO_ACCOUNT.
        return false;
    }

    /**
     * loadRestrictions sets the host only when it finds an email, so a true result also confirms
     * that every typed key was loaded.
     */
    private static boolean hasMandatoryFields() {
        final String emailAddress = (String)restrictionValues.get(
                "com.garrobex.pim.accounts-emailAddress");
        final String host = (String)restrictionValues.get("com.garrobex.pim.accounts-host");
        return !TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(host);
    }

    /**
     * Lets one thread poll for completion of an AccountManager removal started on another; the
     * outcome itself is only logged.
     */
    private static class RemovalCallback<V> implements AccountManagerCallback<V> {
        private AtomicBoolean finished = new AtomicBoolean(false);

        boolean isFinished() {
            return finished.get();
        }

        @Override
        public void run(AccountManagerFuture<V> future) {
            try {
                // Cancellation, I/O or authenticator failures are caught and logged, so the flag
                // is still set below and the waiting loop ends.
                future.getResult();
            } catch (OperationCanceledException e) {
                Logger2.info(TAG, "removeAccount was canceled");
            } catch (IOException | AuthenticatorException e) {
                Logger2.info(TAG, "removeAccount failed: " + e);
            }
            finished.getAndSet(true);
        }
    }
}
