package com.garrobex.email.mail;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;

import app.common.Logger2;
import app.device2.BuildFlags;
import app.notification4.AccountNotifier;
import app.resources2.ResourceIds;
import app.ssl.CertNotificationHelper;
import app.ssl.CertNotificationResponseHelper;

import com.garrobex.email.mail.store.ImapStore;
import com.garrobex.email.mail.store.Pop3Store;
import com.garrobex.email.mail.store.ServiceStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Credential;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.message.service.AccountValue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Represents any store.
 *
 * Contains abstraction for all store operations.
 */
public abstract class MailStore {
    /**
     * Keyed by HostAuth plus password, so a changed password yields a new key; getStore evicts the
     * older entry for the same account id, leaving one cached store per account.
     */
    static final HashMap<StoreKey, MailStore> instances = new HashMap<>();
    /**
     * Filled on the first getStore call and keyed by protocol strings from resources; protocols
     * with no entry fall back to ServiceStore.
     */
    static final HashMap<String, Class<? extends MailStore>> storeClasses = new HashMap<>();

    protected CertNotificationHelper connection;
    protected Context context;
    protected String storeName;
    protected String mailboxName;
    protected CertNotificationResponseHelper connectionCallback;
    protected Account account;
    private AccountValue accountValue;
    private int authFailures = 0;
    private int retryCount = 0;
    private long retryTime = 0;
    private long lastMarkTime = 0;
    private long idleSince = 0;
    private boolean enabled = true;

    public MailStore() {
        // Don't do anything
    }

    public abstract Bundle getDiagnostics() throws MessagingException;

    private boolean shouldNotify() {
        // Called after the counter is incremented, so it is at least 1; notifications go out on
        // failures 3, 10, 20, 30 and so on.
        return this.retryCount == 3 || this.retryCount % 10 == 0;
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The cached AccountValue belongs to the previous account object, so it is dropped here and
     * reloaded on demand.
     */
    private synchronized void setAccount(Account a) {
        this.account = a;
        this.accountValue = null;
    }

    public boolean isSyncable() {
        return true;
    }

    /**
     * Gets a Folder by name.
     */
    public Folder getFolder(String name) {
        return null;
    }

    /**
     * Gets existing folders
     */
    public Folder[] getFolders() {
        return null;
    }

    /**
     * A service may implement this method to return its settings
     *
     * @return the Bundle containing its settings
     */
    public Bundle getExtras() {
        return null;
    }

    /**
     * A service may implement this method in order to check its settings
     *
     * @param action type of settings check to perform
     * @param account the incoming account record
     * @return the Bundle containing the outcome of the settings check
     */
    public Bundle checkSettings(Context context, String action, String account) {
        return null;
    }

    public boolean supportsPush() {
        return false;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onClose() {
        // NOOP
    }

    // Exponential backoff starting at 60 seconds, the exponent capped at 3.
    private long computeBackoff(int counter) {
        final long FAILURE_HOLD_OFF = TimeUnit.SECONDS.toMillis(60);
        final int MAX_RETRIES = 3;

        // Counter 0 gives 60s, 1 gives 120s, 2 gives 240s, 3 or more gives 480s; negatives are
        // treated as 0.
        if (counter < 0) {
            counter = 0;
        } else if (counter > MAX_RETRIES) {
            counter = MAX_RETRIES;
        }
        long offset = FAILURE_HOLD_OFF*((long)Math.pow(2,counter));
        return now() + offset;
    }

    /**
     * Get an instance of a mail store.
     *
     * Stores are cached by HostAuth and password.
     *
     * @param account the existing Account object.
     * @param context a context; the application context is used for new stores.
     * @return a Store for the given account and protocol.
     * @throws MessagingException if the store cannot be instantiated.
     */
    public static synchronized MailStore getStore(Account account, Context context) throws MessagingException {
        // Both maps are static and guarded by this method being static synchronized.
        if (storeClasses.isEmpty()) {
            try {
                storeClasses.put(context.getString(ResourceIds.protocol_pop3),
                        Class.forName(Pop3Store.class.getName()).asSubclass(MailStore.class));
                storeClasses.put(context.getString(ResourceIds.protocol_imap),
                                Class.forName(ImapStore.class.getName()).asSubclass(MailStore.class));
            } catch (ClassNotFoundException cnfe) {
                Logger2.error(BuildFlags.TAG, "ClassNotFoundException::" + cnfe.getMessage());
            } catch (NoClassDefFoundError ne){
                Logger2.error(BuildFlags.TAG, "NoClassDefFoundError::" + ne.getMessage());
            }
        }

        HostAuth auth = account.getHostAuthRecv(context);
        if (auth == null) {
            throw new MessagingException("Can't instantiate Store due to missing hostAuth for " +
                    Logger2.toSafeString(account.displayName));
        }

        StoreKey key = StoreKey.forAuth(auth, context);
        MailStore store = instances.get(key);
        if (store == null) {
            // The store may be cached beyond the caller's lifetime, so it keeps only the
            // application context.
            context = context.getApplicationContext();

            Class<? extends MailStore> factoryClass =
                    storeClasses.get(auth.protocol);

            if (factoryClass == null) {
                factoryClass = ServiceStore.class;
            }

            try {
                Logger2.debug(BuildFlags.TAG, "Creating a new Store for %s", account.displayName);
                // Each store class provides a static newInstance(Account, Context), invoked with a
                // null receiver.
                Method factory = factoryClass.getMethod("newInstance",
                        Account.class, Context.class);
                store = (MailStore) factory.invoke(null, account, context);

            } catch (Exception e) {
                String uri = Logger2.toSafeString(account.displayName);
                // Any reflection or factory failure is rethrown as MessagingException; only the
                // display name passed through toSafeString is logged.
                Logger2.warn(BuildFlags.TAG,  String.format("exception %s invoking method %s#newInstance(Account, Context) for %s", e.toString(), factoryClass.getName(), uri));
                throw new MessagingException("Can't instantiate Store for " + uri);
            }

            // Only stores whose HostAuth is saved are cached.
            if (auth.isSaved()) {
                // Closes and evicts any store cached for this account under an older key, such as
                // one from before a password change.
                removeStore(account.id);
                instances.put(key, store);
            }

            // A connection helper is attached only if the factory did not set one; init runs for
            // every newly created store.
            if (store.connection == null) {
                CertNotificationHelper helper = new CertNotificationHelper(context, auth);
                store.connection = helper;
                helper.setListener(new CertNotificationResponseHelper(helper));
            }
            store.connection.connectToService();
        } else {
            // Reuse the cached store with the given account.
            store.setAccount(account);
        }

        return store;
    }

    /**
     * Fallback factory used when no store class matches the scheme; always fails.
     * @param store the account whose scheme is unknown
     */
    static MailStore newInstance(Account store)
            throws MessagingException {
        throw new MessagingException(
                "Store#newInstance: Unknown scheme in " + Logger2.toSafeString(store.displayName));
    }

    /**
     * @return true if failures were recorded and the backoff time has not yet passed
     */
    private boolean isInBackoff() {
        // True while failures exist and the backoff deadline has not yet passed.
        return isOpen() && now() < retryTime;
    }


    public boolean canRetry() {
        // True only while one to three failures are recorded.
        return isOpen() && this.retryCount <= 3;
    }

    public int recordFailure(final String reason) throws MessagingException {
        // The delay is based on the count before incrementing, so the first failure waits 60s.
        this.retryTime = computeBackoff(this.retryCount);
        this.retryCount++;

        if (this.shouldNotify()) {
            AccountNotifier.getInstance(this.context)
                .notifyOutgoingCredentials(this.getAccount(), reason);
        }

        return this.retryCount;
    }

    public void clearFailures() throws MessagingException {
        if (this.isOpen()) {
            AccountNotifier.getInstance(this.context).cancelAccountSecurityNotifications(
                    this.getAccountId());
        }

        this.retryCount = 0;
        this.retryTime = 0;
    }

    /** The store cached for the account, or null. */
    public static synchronized MailStore getCachedStore(long accountId) {
        for (final MailStore store : instances.values()) {
            if (store.account != null && store.account.id == accountId) {
                return store;
            }
        }
        return null;
    }

    public static synchronized MailStore removeStore(long accountId) {
        if (!instances.isEmpty()) {
            // Returning right after remove means iteration never continues over the modified map.
            for (final Map.Entry<StoreKey,MailStore> entry : instances.entrySet()) {
                final MailStore store = entry.getValue();
                try {
                    // Stores with no account throw here and are skipped.
                    if (store.getAccountId() == accountId) {
                        store.connection.close();
                        final StoreKey key = entry.getKey();
                        return instances.remove(key);
                    }
                } catch (final MessagingException e) {
                    // swallow
                }
            }
        }
        return null;
    }

    // Track failures for security notifications. A security notification is sent from the
    // third failure on.
    public boolean shouldReportAuthFailure(final String error) throws MessagingException {
        // Reset only by resetConnection; the notification repeats on every failure after the
        // second.
        this.authFailures += 1;
        boolean shouldShowAuthError = this.authFailures > 2;
        if (shouldShowAuthError) {
            AccountNotifier.getInstance(this.context)
                .notifySecurityUpdate(this.getAccount(), error);
        }
        return shouldShowAuthError;
    }

    public void resetConnection() throws MessagingException {
        // Notifications are cancelled only when failures were counted, which avoids a needless
        // notifier call.
        if (this.authFailures > 0) {
            this.authFailures = 0;
            AccountNotifier.getInstance(this.context)
                .cancelAccountSecurityNotifications(this.getAccountId());
        }
        this.connection.clearNotifications();
    }


    public boolean isAvailable() {
        // True unless failures are recorded and the backoff deadline has not yet passed.
        return !isInBackoff();
    }

    public boolean isOpen() {
        // Open here means at least one failure has been recorded since the last clearFailures.
        return this.retryCount > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void reportError(final MessagingException e) {
        this.connection.handleUntrustedCertError(e);
    }

    public void markActive() {
        this.lastMarkTime = System.currentTimeMillis();
    }

    public void markIdle() {
        this.idleSince = SystemClock.elapsedRealtime();
    }

    public void clearIdle() {
        this.idleSince = 0;
    }

    public long getIdleTime() {
        // Returns -1 when not idle, and also if the elapsed time comes out negative.
        if (this.idleSince == 0) {
            return -1;
        } else {
            final long idle = SystemClock.elapsedRealtime() - this.idleSince;
            return idle < 0 ? -1 : idle;
        }
    }

    /** Time since markActive() was called */
    public long getTimeSinceMark() {
        // Uses the wall clock, so system time changes shift this; before any markActive it returns
        // the full current time in millis.
        return System.currentTimeMillis() - this.lastMarkTime;
    }

    public synchronized long getAccountId() throws MessagingException {
        if (this.account == null) {
            throw new MessagingException(0,
                    "Account is not set on the Store");
        }
        return this.account.id;
    }

    /**
     * @return the AccountValue of the account
     */
    public synchronized AccountValue getAccountValue(Context context) throws MessagingException {
        // Loaded lazily and only for saved accounts; the cache stays until setAccount replaces the
        // account.
        if (this.accountValue == null) {
            if (this.account != null && this.account.isSaved()) {
                this.accountValue = AccountValue.load(context, this.account.id);
            }
        }
        if (this.accountValue == null) {
            throw new MessagingException(0,
                    "AccountValue for the Store cannot be retrieved");
        }
        return this.accountValue;
    }

    public synchronized Account getAccount() throws MessagingException {
        if (this.account == null) {
            throw new MessagingException(0,
                    "Account is not set on the Store");
        }
        return this.account;
    }

    public synchronized String getProtocol() {
        return null != this.account && null != this.account.hostAuthRecv ? this.account.hostAuthRecv.protocol : null;
    }

    /**
     * A regular key/value cache that also keys on HostAuth and password hash. We keep a reference
     * to these fields because they are part of the key (and therefore immutable).
     */
    private final static class StoreKey extends Pair<HostAuth, String> {
        private StoreKey(HostAuth recvAuth, String password) {
            super(recvAuth, password);
        }

        /**
         * The password may be null when there is no credential; Pair equality accepts nulls.
         */
        public static StoreKey forAuth(HostAuth recvAuth, Context context) {
            final Credential cred = recvAuth.getCredential(context);
            final String password = cred != null ? cred.getAccessToken() : null;
            return new StoreKey(recvAuth, password);
        }
    }
}
