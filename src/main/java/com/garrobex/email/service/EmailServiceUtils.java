package com.garrobex.email.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.common.NotificationHelper;
import app.common.Logger2;

import app.account.setup.AccountHelper;
import app.account.setup.MessageStore;
import app.account.setup.SyncHelper;
import app.galsarel.provider.MessageContract;
import app.device2.BuildFlags;
import app.resources2.ServiceAttributes;
import app.resources2.XmlResources;
import crypto.SecretStore;
import license.ConciergeLicenses;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers that map a protocol to the EmailServiceInfo parsed from the email services XML
 * resource, and that push account state into Android's AccountManager and sync framework. Lookups
 * may block on resource I/O.
 */
public class EmailServiceUtils {

    /** Cache for the service info map */
    private static Map<String, EmailServiceInfo> serviceInfoCache = null;
    /** Cached configuration */
    private static final Configuration cachedConfiguration = new Configuration();
    /**
     * Guards both serviceInfoCache and cachedConfiguration. Every read and rebuild of the cache
     * happens inside loadServiceInfos while holding this lock.
     */
    private static final Object cacheLock = new Object();


    /**
     * Starts all remote services, i.e. those that declare an intent action.
     *
     * @param context the caller's context
     */
    public static void startServices(Context context) {
        // Only services with an intent action are started; services hosted by a local class are
        // skipped here.
        for (EmailServiceInfo info : getAllServiceInfos(context)) {
            if (info.intentAction != null) {
                Intent intent = createServiceIntent(info);
                Logger2.info(BuildFlags.TAG, "Starting service: %s/%s", info.packageName, info.className);
                NotificationHelper.startForegroundServiceSafely(context, intent);
            }
        }
    }

    /**
     * Starts the remote service for one protocol. Does nothing when the protocol is unknown or its
     * service is a local class.
     */
    public static void startService(Context context, final String host) {
        final EmailServiceInfo info = getServiceInfo(context, host);
        if (info != null && info.intentAction != null) {
            final Intent i = createServiceIntent(info);
            NotificationHelper.startForegroundServiceSafely(context, i);
        }
    }

    /**
     * Update Account info in AccountManager cached data
     *
     * @param context the caller's context
     * @param data the setup data of the account
     * @param account the Account being updated
     */
    public static void updateAccount(Context context, SetupData data, Account account) {
        // The AccountManager entry must already exist under the email address; otherwise nothing
        // is changed and only an error is logged.
        if (AccountHelper.findAccountByName(context, account.getEmailAddress()) == null) {
            Logger2.error(BuildFlags.TAG, "updating account failed. Couldn't find existing account "
                    + account.getEmailAddress());
            return;
        }

        // Prefer the stored HostAuth row, and fall back to the in-memory receive HostAuth when no
        // row is found for the key.
        HostAuth ha = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
        if (ha == null) {
            if (account.hostAuthRecv != null) {
                ha = account.hostAuthRecv;
            }
        }

        if (ha == null) {
            Logger2.error(BuildFlags.TAG, "updating account failed. Couldn't find existing account hostAuth");
            return;
        }
        if (account.hostAuthRecv == null) {
            account.hostAuthRecv = ha;
        }

        // The HostAuth's protocol selects the service info, which supplies the AccountManager
        // account type.
        EmailServiceInfo info = getServiceInfo(context, ha.protocol);

        updateAccountManager(context, data, account, info);
    }

    // Utility functions
    /**
     * Update an Account in AccountManager
     */
    public static void updateAccountManager(Context context, SetupData data, Account account,
                                            EmailServiceInfo info) {
        Logger2.debug(BuildFlags.TAG, "Updating account to Android AccountManager");
        // The password is written before the bundle is applied, and both target the same
        // AccountManager account built from the service's account type.
        android.accounts.Account amAccount = account.toAndroidAccount(info.accountType);
        updateStoredPassword(context, account, info, amAccount);
        // Capability flags: 1 = calendar, 2 = contacts, 8 = tasks, 32 = notes
        boolean calendarSync = info.calendarSupported && account.hasCapability(context, 1L);
        boolean contactsSync = info.contactsSupported && account.hasCapability(context, 2L);
        boolean tasksSync = info.tasksSupported && account.hasCapability(context, 8L);
        boolean notesSync = info.notesSupported && account.hasCapability(context, 32L);


        Bundle accountBundle =
                createAccountBundle(context, data, account, account.hostAuthRecv, info, true /* enable email sync */,
                        calendarSync, contactsSync, tasksSync, notesSync);
        applyAccountBundle(context, amAccount, accountBundle);
    }

    /**
     * Update the password stored in AccountManager for the account
     */
    public static void updateStoredPassword(Context context, Account account, EmailServiceInfo info, android.accounts.Account amAccount) {
        // Update the stored password
        AccountManager accountManager = AccountManager.get(context);
        // Only OAuth-capable services keep a password in AccountManager; for all other services
        // any stored password is cleared.
        if (info.oauthSupported) {
            String existingPassword = accountManager.getPassword(amAccount);
            // The stored value is replaced only when one is already present; an empty or missing
            // password is left as it is.
            if (!TextUtils.isEmpty(existingPassword)) {
                HostAuth hostAuth = account.hostAuthRecv;
                // When an OAuth token is present and flag bit 0x10 is set, the access token is
                // stored with an "oauth2:" prefix. Otherwise the password is encrypted, and
                // encryptPassword yields null if encryption fails.
                if (hostAuth.credential != null && (hostAuth.flags & HostAuth.FLAG_OAUTH) != 0) {
                    // Store the OAuth access token instead of the password
                    accountManager.setPassword(amAccount, "oauth2:" + account.hostAuthRecv.credential.getAccessToken());
                } else {
                    accountManager.setPassword(amAccount, encryptPassword(context, hostAuth.getPassword()));
                }
            }
        } else {
            accountManager.clearPassword(amAccount);
        }
    }

    /**
     * Encrypts the provided password using the Secret Store to avoid storing
     * it as as clear text.
     *
     * @throws GeneralSecurityException if an error occurs with the Secret Store
     */
    private static String encryptPasswordOrThrow(Context context, String password)
            throws GeneralSecurityException {
        // SecretStore failures surface as RuntimeException. Wrapping them gives callers a single
        // checked exception type and keeps the cause.
        try {
            return new SecretStore(context).encryptValue(password);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Logger2.info(Logger2.TAG, "encryptPassword %s", e.getMessage());
            throw new GeneralSecurityException("Password encryption error", e);
        }
    }

    /**
     * Encrypts the provided password using the Secret Store to avoid storing
     * it as clear text.
     *
     * @return An encrypted string. May return null if there is an encryption
     *         error.
     */
    public static String encryptPassword(Context context, String password) {
        // Never throws on encryption failure, so callers must handle a null result.
        try {
            return encryptPasswordOrThrow(context, password);
        } catch (GeneralSecurityException e) {
            Logger2.errorWithThrowable(Logger2.TAG, e, "Unable to encrypt password");
            return null;
        }
    }

    /**
     * Obtain a proxy to the email service for the provided protocol. This routine
     * can block on disk I/O
     *
     * @param context the caller's context, used to create the service's context
     * @param protocol the protocol
     * @return a proxy for the service of that protocol; a proxy to NullService if
     * the protocol is unknown
     */
    public static ExpiringCache getService(Context context, String protocol) {
        // A null protocol skips the lookup entirely. The result is never null, because unknown
        // protocols get a NullService proxy.
        EmailServiceInfo info =
                protocol != null ? getServiceInfo(context, protocol) : null;
        if (info == null) {
            Logger2.warning(BuildFlags.TAG, "Returning NullService for " + protocol);
            return new ExpiringCache(context, NullService.class);
        } else {
            return createServiceProxy(context, info);
        }
    }

    /**
     * Obtain a proxy to the email service for the provided account. This routine
     * can block on disk I/O
     *
     * @param context the caller's context, used to create the service's context
     * @param accountId the id of the account for which we need a service
     * @return a proxy for the service of that account's protocol
     */
    public static ExpiringCache getServiceForAccount(Context context, long accountId) {
        // The account's protocol is looked up by id; getService covers a null protocol with
        // NullService.
        String protocol = Account.getHostAddressById(context, accountId);
        return getService(context, protocol);
    }

    /**
     * Create and return a proxy that will yield an instance of the given service class.
     *
     * @param context the caller's context
     * @param info the service info map
     * @return a proxy for invoking the service's APIs
     */
    public static ExpiringCache createServiceProxy(Context context, EmailServiceInfo info) {
        // The loader guarantees that exactly one of serviceClass and intentAction is set. A local
        // class is used when present, and the intent otherwise.
        final Class<? extends Service> serviceClass = info.serviceClass;
        if (serviceClass != null) {
            return new ExpiringCache(context, serviceClass);
        }

        final Intent i = createServiceIntent(info);
        return new ExpiringCache(context, i);
    }

    /**
     * Returns the service information for a protocol. May
     * block on disk I/O.
     * @param context the caller's context
     * @param protocol the protocol
     * @return an EmailServiceInfo describing the service; null if not found
     */
    public static EmailServiceInfo getServiceInfo(Context context, String protocol) {
        // Goes through loadServiceInfos, which may rebuild the cache if the resource configuration
        // changed.
        return loadServiceInfos(context).get(protocol);
    }

    /**
     * Returns the service information for the account's protocol.
     * May block on disk I/O.
     * @param context the caller's context
     * @param accountId the id of the account of interest
     * @return an EmailServiceInfo describing the service; null if not found
     */
    public static EmailServiceInfo getServiceInfoForAccount(Context context, long accountId) {
        String protocol = Account.getHostAddressById(context, accountId);
        return getServiceInfo(context, protocol);
    }

    /**
     * Return all services. May block on disk I/O
     * @param context the caller's context
     * @return a collection of EmailServiceInfo objects that are available on this device.
     */
    public static Collection<EmailServiceInfo> getAllServiceInfos(Context context) {
        // Returns a view over the cached immutable map. A later rebuild replaces the cached map
        // but does not change this collection.
        return loadServiceInfos(context).values();
    }

    /**
     * Return the entire map of the services, keyed by protocol. May block on disk I/O
     * @param context the caller's context
     * @return a map of the EmailServiceInfo objects that are available on this device.
     */
    public static Map<String, EmailServiceInfo> getServiceInfoMap(Context context) {
        return loadServiceInfos(context);
    }

    private static Intent createServiceIntent(EmailServiceInfo info) {
        final Intent i = new Intent(info.intentAction);
        // Restricting the intent to the declared package makes it resolve only to a service in
        // that package.
        i.setPackage(info.intentPackage);
        return i;
    }

    /**
     * Parses every emailservice element of the XML resource into an EmailServiceInfo keyed by
     * protocol. The result is cached until a configuration change that needNewResources reports
     * for the given mask.
     */
    private static Map<String, EmailServiceInfo> loadServiceInfos(Context context) {
        synchronized(cacheLock) { // protect accesses to serviceInfoCache and cachedConfiguration
            // A null context returns a fresh, empty, mutable map and leaves the cache untouched.
            if (context == null) {
                // No context, so there are no resources to read
                return new HashMap<String, EmailServiceInfo>();
            }
            final Resources res = context.getResources();
            // Fast failure: if we have a cache object and the configuration hasn't
            // changed, then don't bother creating new resources; just return the
            // cache.
            if (serviceInfoCache == null) {
                // On first load the saved configuration is seeded from the current one, so the
                // delta below is empty and only the missing cache forces the build.
                cachedConfiguration.setTo(res.getConfiguration());
            }
            // updateFrom also copies the current configuration into cachedConfiguration, so each
            // call compares against the configuration seen last.
            int deltas = cachedConfiguration.updateFrom(res.getConfiguration());
            if ((serviceInfoCache != null) && !Configuration.needNewResources(deltas, 4)) {
                // Nothing has really changed, so don't bother creating the map
                return serviceInfoCache;
            }
            // Create the immutable map
            ImmutableMap.Builder<String, EmailServiceInfo> builder = ImmutableMap.builder();
            XmlResourceParser xml = res.getXml(XmlResources.EMAIL_SERVICES);
            try {
                int xmlEventType;
                while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                    if ((xmlEventType == XmlPullParser.START_TAG) &&
                            "emailservice".equals(xml.getName())) {
                        EmailServiceInfo info = new EmailServiceInfo();
                        TypedArray ta = res.obtainAttributes(xml, ServiceAttributes.EMAIL_SERVICE);
                        // Attributes missing from an element take the defaults given below.
                        // Booleans default to false except autoDiscovery, which is true. Both
                        // ports default to 0, defaultTimeout and authType to 2, timeoutSeconds to
                        // 6, defaultLookback to 20 and maxCount to 15. Missing strings and text
                        // arrays are null.
                        info.protocol = ta.getString(ServiceAttributes.PROTOCOL);
                        info.accountType = ta.getString(ServiceAttributes.ACCOUNT_TYPE);
                        info.accountSubtype = ta.getString(ServiceAttributes.ACCOUNT_SUBTYPE);
                        info.packageName = ta.getString(ServiceAttributes.PACKAGE_NAME);
                        info.className = ta.getString(ServiceAttributes.CLASS_NAME);
                        info.pushSupported = ta.getBoolean(ServiceAttributes.PUSH_SUPPORTED, false);
                        String serviceClass = ta.getString(ServiceAttributes.SERVICE_CLASS);
                        info.intentAction = ta.getString(ServiceAttributes.INTENT_ACTION);
                        info.intentPackage = ta.getString(ServiceAttributes.INTENT_PACKAGE);
                        info.usesSsl = ta.getBoolean(ServiceAttributes.USES_SSL, false);
                        info.defaultPort = ta.getInteger(ServiceAttributes.DEFAULT_PORT, 0);
                        info.securePort = ta.getInteger(ServiceAttributes.SECURE_PORT, 0);
                        info.usesStartTls = ta.getBoolean(ServiceAttributes.USES_START_TLS, false);
                        info.supportsPush = ta.getBoolean(ServiceAttributes.SUPPORTS_PUSH, false);
                        info.supportsSearch = ta.getBoolean(ServiceAttributes.SUPPORTS_SEARCH, false);
                        info.defaultTimeout = ta.getInteger(ServiceAttributes.DEFAULT_TIMEOUT, 2);
                        info.autoDiscovery = ta.getBoolean(ServiceAttributes.AUTO_DISCOVERY, true);
                        info.allowsSmime = ta.getBoolean(ServiceAttributes.ALLOWS_SMIME, false);
                        info.requiresCertificate = ta.getBoolean(ServiceAttributes.REQUIRES_CERTIFICATE, false);
                        info.allowsMoveItems = ta.getBoolean(ServiceAttributes.ALLOWS_MOVE_ITEMS, false);
                        info.allowsSentMove = ta.getBoolean(ServiceAttributes.ALLOWS_SENT_MOVE, false);
                        info.authType = ta.getInteger(ServiceAttributes.AUTH_TYPE, 2);
                        info.supportsQuickSync = ta.getBoolean(ServiceAttributes.SUPPORTS_QUICK_SYNC, false);
                        info.timeoutSeconds = ta.getInteger(ServiceAttributes.TIMEOUT_SECONDS, 6);
                        info.supportsFolderSync = ta.getBoolean(ServiceAttributes.SUPPORTS_FOLDER_SYNC, false);
                        info.defaultLookback = ta.getInteger(ServiceAttributes.DEFAULT_LOOKBACK, 20);
                        info.usesSslOnly = ta.getBoolean(ServiceAttributes.USES_SSL_ONLY, false);
                        info.contactsSupported = ta.getBoolean(ServiceAttributes.CONTACTS_SUPPORTED, false);
                        info.calendarSupported = ta.getBoolean(ServiceAttributes.CALENDAR_SUPPORTED, false);
                        info.tasksSupported = ta.getBoolean(ServiceAttributes.TASKS_SUPPORTED, false);
                        info.notesSupported = ta.getBoolean(ServiceAttributes.NOTES_SUPPORTED, false);
                        info.usesDefaultPort = ta.getBoolean(ServiceAttributes.USES_DEFAULT_PORT, false);
                        info.hostOptions = ta.getTextArray(ServiceAttributes.HOST_OPTIONS);
                        info.portOptions = ta.getTextArray(ServiceAttributes.PORT_OPTIONS);
                        info.maxCount = ta.getInteger(ServiceAttributes.MAX_COUNT, 15);
                        info.iconName = ta.getString(ServiceAttributes.ICON_NAME);
                        info.allowsAttachments = ta.getBoolean(ServiceAttributes.ALLOWS_ATTACHMENTS, false);
                        info.allowsCertificates = ta.getBoolean(ServiceAttributes.ALLOWS_CERTIFICATES, false);
                        info.autoConfigured = ta.getBoolean(ServiceAttributes.AUTO_CONFIGURED, false);
                        info.oauthSupported = ta.getBoolean(ServiceAttributes.OAUTH_SUPPORTED, false);
                        info.offerSetup = ta.getBoolean(ServiceAttributes.OFFER_SETUP, false);
                        info.offerLookback = ta.getBoolean(ServiceAttributes.OFFER_LOOKBACK, false);
                        info.offerFallbackLookback = ta.getBoolean(ServiceAttributes.OFFER_FALLBACK_LOOKBACK, false);
                        info.offerCalendarLookback = ta.getBoolean(ServiceAttributes.OFFER_CALENDAR_LOOKBACK, false);
                        info.offerAttachmentPreload = ta.getBoolean(ServiceAttributes.OFFER_ATTACHMENT_PRELOAD, false);
                        info.offerImageDownload = ta.getBoolean(ServiceAttributes.OFFER_IMAGE_DOWNLOAD, false);
                        info.offerSecureMessaging = ta.getBoolean(ServiceAttributes.OFFER_SECURE_MESSAGING, false);
                        info.supportsContactsSync = ta.getBoolean(ServiceAttributes.SUPPORTS_CONTACTS_SYNC, false);
                        info.supportsCalendarSync = ta.getBoolean(ServiceAttributes.SUPPORTS_CALENDAR_SYNC, false);
                        info.supportsTasksSync = ta.getBoolean(ServiceAttributes.SUPPORTS_TASKS_SYNC, false);
                        info.supportsNotesSync = ta.getBoolean(ServiceAttributes.SUPPORTS_NOTES_SYNC, false);
                        info.supportsImapPathPrefix = ta.getBoolean(ServiceAttributes.SUPPORTS_IMAP_PATH_PREFIX, false);
                        info.supportsPopDeletePolicy = ta.getBoolean(ServiceAttributes.SUPPORTS_POP_DELETE_POLICY, false);
                        info.defaultPopDeletePolicy = ta.getInteger(ServiceAttributes.DEFAULT_POP_DELETE_POLICY, 0);
                        info.useLegacySecurity = ta.getBoolean(ServiceAttributes.USE_LEGACY_SECURITY, false);
                        info.defaultSyncWindow = ta.getInteger(ServiceAttributes.DEFAULT_SYNC_WINDOW, 0);
                        info.windowEntries = ta.getTextArray(ServiceAttributes.WINDOW_ENTRIES);
                        info.windowEntryValues = ta.getTextArray(ServiceAttributes.WINDOW_ENTRY_VALUES);
                        info.requiresOutgoingSetup = ta.getBoolean(ServiceAttributes.REQUIRES_OUTGOING_SETUP, false);
                        info.hostPrefix = ta.getString(ServiceAttributes.HOST_PREFIX);
                        info.usesSenderName = ta.getBoolean(ServiceAttributes.USES_SENDER_NAME, false);
                        ta.recycle();

                        // The class named in the descriptor must be loadable. A bad name aborts
                        // the whole load with IllegalStateException, which the catches below do
                        // not handle.
                        if (serviceClass != null) {
                            try {
                                info.serviceClass = (Class<? extends Service>) Class.forName(serviceClass);
                            } catch (ClassNotFoundException e) {
                                // The service descriptor in res/xml is bad.
                                throw new IllegalStateException(
                                        "Class not found in service descriptor: "
                                                + serviceClass);
                            }
                        }
                        // Each service must be either local (serviceClass) or remote
                        // (intentAction), never both and never neither. createServiceProxy and
                        // isServiceAvailable rely on exactly one being set.
                        if (info.serviceClass == null &&
                                info.intentAction == null) {
                            throw new IllegalStateException(
                                    "No class or intent action specified in service descriptor");
                        }
                        if (info.serviceClass != null &&
                                info.intentAction != null) {
                            throw new IllegalStateException(
                                    "Both class and intent action specified in service descriptor");
                        }
                        // ImmutableMap rejects null keys on put and duplicate keys on build, so
                        // every element needs its own non-null protocol.
                        builder.put(info.protocol, info);
                    }
                }
            } catch (XmlPullParserException e) {
                // Keep the services read so far
            } catch (IOException e) {
                // Keep the services read so far
            } finally {
                xml.close();
            }
            // Reached after a full pass or after a parse or I/O error; in both cases the services
            // built so far become the cache.
            serviceInfoCache = builder.build();
            return serviceInfoCache;
        }
    }

    /**
     * Convenience methods for determining account type from a protocol
     */
    public static boolean isEasService(Context context, final String protocol) {
        final EmailServiceInfo info = getServiceInfo(context, protocol);
        // The service type is decided by an exact match on the descriptor's account subtype.
        return (info != null) && info.accountSubtype.equals("com.garrobex.eas");
    }

    public static boolean isEwsService(Context context, final String protocol) {
        final EmailServiceInfo info = getServiceInfo(context, protocol);
        return isEwsInfo(info);
    }

    public static boolean isEwsInfo(final EmailServiceInfo info) {
        return (info != null) && info.accountSubtype.equals("com.garrobex.ews");
    }

    /**
     * IMAP, EAS and EWS count as mail services here; POP3 does not.
     */
    public static boolean isMailService(Context context, final String protocol) {
        final EmailServiceInfo info = getServiceInfo(context, protocol);
        return (info != null) && (info.accountSubtype.equals("com.garrobex.eas")
                || info.accountSubtype.equals("com.garrobex.email.imap")
                || info.accountSubtype.equals("com.garrobex.ews"));
    }

    public static boolean isEasOrEwsService(Context context, final String protocol) {
        return isEasOrEwsInfo(getServiceInfo(context, protocol));
    }

    public static boolean isEasOrEwsInfo(final EmailServiceInfo info) {
        return (info != null) && (info.accountSubtype.equals("com.garrobex.eas")
                || info.accountSubtype.equals("com.garrobex.ews"));
    }

    public static boolean isImapService(Context context, final String protocol) {
        final EmailServiceInfo info = getServiceInfo(context, protocol);
        return (info != null) && info.accountSubtype.equals("com.garrobex.email.imap");
    }

    public static boolean isPop3Service(Context context, final String protocol) {
        final EmailServiceInfo info = getServiceInfo(context, protocol);
        return (info != null) && info.accountSubtype.equals("com.garrobex.email.pop3");
    }

    /**
     * Returns whether the service for the specified protocol is available.
     */
    public static boolean isServiceAvailable(Context context, String protocol) {
        // Local services count as available without any check; remote ones are probed through a
        // proxy built from their intent.
        EmailServiceInfo info = getServiceInfo(context, protocol);
        if (info == null) {
            return false;
        } else if (info.serviceClass != null) {
            return true;
        }

        Intent intent = createServiceIntent(info);
        ExpiringCache proxy = new ExpiringCache(context, intent);
        return proxy.isAvailable();
    }

    /**
     * Returns a bundle for use with an Email AccountManager account.
     *
     * @param context The context to be associated with the new account
     * @param data SetupData from user's account setup
     * @param account The account to be added
     * @param hostAuth The HostAuth to the account to be added
     * @param serviceInfo Service information for the protocol
     * @param syncEmail if true, enable Email sync
     * @param syncCalendar if true, schedule calendar sync
     * @param syncContacts if true, schedule contacts sync
     * @param syncTasks if true, schedule tasks sync
     * @param syncNotes if true, schedule notes sync
     * @return the bundle that can be used to add an Email AccountManager account
     */
    private static Bundle createAccountBundle(Context context, SetupData data, Account account, HostAuth hostAuth,
                                              EmailServiceInfo serviceInfo, boolean syncEmail, boolean syncCalendar,
                                              boolean syncContacts, boolean syncTasks, boolean syncNotes) {
        Bundle bundle = new Bundle();
        // The "_supported" values come from the account's capabilities, while the "_enabled"
        // values come from the caller. All four "_supported" keys are always put, so
        // applyAccountBundle processes every provider for bundles built here.
        bundle.putString("bb_account_uri", account.getUri().toString());
        bundle.putString("bb_account_subtype", serviceInfo.accountSubtype);
        bundle.putString("username", account.emailAddress);
        // Stays empty unless the service supports OAuth, a password exists and encryption
        // succeeds. encrypted_password is set to "true" regardless.
        bundle.putString("password", "");
        bundle.putString("encrypted_password", Boolean.toString(true));
        bundle.putBoolean("email_enabled", syncEmail);
        bundle.putBoolean("contacts_supported", account.hasCapability(context, 2L));
        bundle.putBoolean("contacts_enabled", syncContacts);
        bundle.putBoolean("calendar_supported", account.hasCapability(context, 1L));
        bundle.putBoolean("calendar_enabled", syncCalendar);
        bundle.putBoolean("tasks_supported", account.hasCapability(context, 8L));
        bundle.putBoolean("tasks_enabled", syncTasks);
        bundle.putBoolean("notes_supported", account.hasCapability(context, 32L));
        bundle.putBoolean("notes_enabled", syncNotes);

        if (serviceInfo.oauthSupported) {
            if (!TextUtils.isEmpty(hostAuth.getPassword())) {
                // Only the encrypted password goes into the bundle
                final String encryptedPassword = encryptPassword(context, hostAuth.getPassword());
                if (encryptedPassword != null) {
                    bundle.putString("password", encryptedPassword);
                }
            }

            // The CalDAV and DrateRix entries are added only for OAuth-capable services, taken from
            // the setup data as shown.
            bundle.putString("caldav_host", data.getHostName());
            bundle.putInt("caldav_port", data.getErrorCode());
            bundle.putInt("caldav_auth", data.getProgressStep());
            // The lookback key is added only when the account's value maps to a known day count.
            putCalendarSyncLookback(account, bundle);
            bundle.putString("draterix_host", data.getStatusMessage());
            bundle.putInt("draterix_port", data.getPendingRequestId());
            bundle.putInt("draterix_auth", data.getLastStep());
        }

        return bundle;
    }

    public static AccountManagerFuture<Bundle> addAccount(Context context, SetupData data, Account account, boolean enableEmailSync,
                                                            boolean syncCalendar, boolean syncContacts, boolean syncTasks, boolean syncNotes, AccountManagerCallback<Bundle> callback) {
        // Same fallback as updateAccount: the stored HostAuth row first, then the in-memory
        // receive HostAuth. Without either, no account is added and null is returned.
        HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
        if (hostAuth == null && account.hostAuthRecv != null) {
            hostAuth = account.hostAuthRecv;
        }

        if (hostAuth == null) {
            return null;
        }

        EmailServiceInfo serviceInfo = EmailServiceUtils.getServiceInfo(context, hostAuth.protocol);
        Bundle bundle = createAccountBundle(context, data, account, hostAuth, serviceInfo, enableEmailSync, syncCalendar, syncContacts, syncTasks, syncNotes);
        // AccountManager.addAccount runs asynchronously; the result arrives through the returned
        // future and the callback.
        return AccountManager.get(context).addAccount(serviceInfo.accountType, null, null, bundle, null, callback, null);
    }

    /**
     * Sets the account manager entries, Email enable flag and starts the sync if appropriate
     *
     * Also sets syncability and sync of the contacts, calendar, tasks and notes providers
     *
     * @param context The context to be associated with the new account
     * @param account The account that is being added to the Account Manager
     * @param bundle the bundle with all account information
     */
    public static void applyAccountBundle(Context context, android.accounts.Account account, Bundle bundle) {
        // The message authority is always made syncable; only automatic sync depends on
        // email_enabled.
        SyncHelper.setSyncableForAccount(context, account, MessageContract.AUTHORITY, ConciergeLicenses.HUB, true);

        // A missing key counts as disabled.
        boolean enableEmailSync = bundle.containsKey("email_enabled") && bundle.getBoolean("email_enabled");
        SyncHelper.setSyncEnabled(account, MessageContract.AUTHORITY, enableEmailSync);

        if (enableEmailSync) {
            // A SecurityException from the sync request is only logged, and the rest of the bundle
            // is still applied.
            try {
                Bundle b = new Bundle();
                // Expedited, ignoring the user's sync settings and never retried, this gives a
                // single immediate sync as soon as the account is applied.
                b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                b.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
                b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
                DozeAccountSyncHelper.requestSync(account, MessageContract.AUTHORITY, b, MessageStore.getSyncComponentName(MessageContract.AUTHORITY), context);
            } catch (SecurityException ex) {
                Logger2.warningWithThrowable(BuildFlags.TAG, ex, "Unable to request sync");
            }
        }

        if (bundle.containsKey("contacts_supported")) {
            boolean contactsSupported = bundle.getBoolean("contacts_supported");
            boolean syncContacts = bundle.getBoolean("contacts_enabled");

            // An explicit 1 or 0 is written, never the negative "unknown" syncable state.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, contactsSupported ? 1 : 0);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, syncContacts);

            // The DrateRix entries exist only in bundles built for OAuth-capable services. Port and
            // auth are stored as decimal strings.
            if (bundle.containsKey("draterix_host")) {
                AccountManager.get(context).setUserData(account, "draterix_host", bundle.getString("draterix_host"));
            }
            if (bundle.containsKey("draterix_port")) {
                AccountManager.get(context).setUserData(account, "draterix_port", Integer.toString(bundle.getInt("draterix_port")));
            }
            if (bundle.containsKey("draterix_auth")) {
                AccountManager.get(context).setUserData(account, "draterix_auth", Integer.toString(bundle.getInt("draterix_auth")));
            }
        }

        if (bundle.containsKey("calendar_supported")) {
            boolean calendarSupported = bundle.getBoolean("calendar_supported");
            boolean syncCalendar = bundle.getBoolean("calendar_enabled");

            ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, calendarSupported ? 1 : 0);
            ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, syncCalendar);

            if (bundle.containsKey("caldav_host")) {
                AccountManager.get(context).setUserData(account, "caldav_host", bundle.getString("caldav_host"));
            }
            if (bundle.containsKey("caldav_port")) {
                AccountManager.get(context).setUserData(account, "caldav_port", Integer.toString(bundle.getInt("caldav_port")));
            }
            if (bundle.containsKey("caldav_auth")) {
                AccountManager.get(context).setUserData(account, "caldav_auth", Integer.toString(bundle.getInt("caldav_auth")));
            }

            // Present only when putCalendarSyncLookback found a valid day count. Every write also
            // sets the changed flag, even if the value is the same.
            if (bundle.containsKey("calendar_sync_lookback")) {
                AccountManager.get(context).setUserData(account, "calendar_sync_lookback", Integer.toString(bundle.getInt("calendar_sync_lookback", -1)));
                // Set dirty bit so provider knows to sync calendar with new value
                AccountManager.get(context).setUserData(account, "calendar_sync_lookback_changed", "true");
            }
        }

        if (bundle.containsKey("tasks_supported")) {
            boolean tasksSupported = bundle.getBoolean("tasks_supported");
            boolean syncTasks = bundle.getBoolean("tasks_enabled");

            // Tasks and notes go through SyncHelper with their own license, as the message
            // authority does, rather than through ContentResolver directly.
            SyncHelper.setSyncableForAccount(context, account, "com.garrobex.task.provider", ConciergeLicenses.TASKS, tasksSupported);
            SyncHelper.setSyncEnabled(account, "com.garrobex.task.provider", syncTasks);
        }
        if (bundle.containsKey("notes_supported")) {
            boolean notesSupported = bundle.getBoolean("notes_supported");
            boolean syncNotes = bundle.getBoolean("notes_enabled");

            SyncHelper.setSyncableForAccount(context, account, "com.garrobex.note.provider", ConciergeLicenses.NOTES, notesSupported);
            SyncHelper.setSyncEnabled(account, "com.garrobex.note.provider", syncNotes);
        }
    }

    private static void putCalendarSyncLookback(Account account, Bundle bundle) {
        // An unknown lookback id is logged and the key is left out, so applyAccountBundle keeps
        // the stored lookback as it was.
        int syncValue = getCalendarLookbackDays(account.calendarSyncLookback);
        if (syncValue != -1) {
            bundle.putInt("calendar_sync_lookback", syncValue);
        } else {
            Logger2.warning(BuildFlags.TAG, "Invalid calendarSyncLookback value: %d", account.calendarSyncLookback);
        }
    }

    /**
     * Return the number of days worth of calendar data that should be synced
     * @param checkedId the Lookback value selected for the account
     * @return the lookback; -1 if lookback is invalid
     */
    /** The period, in seconds, of a periodic sync every syncInterval minutes. */
    public static long getSyncPeriod(int syncInterval) {
        return syncInterval * 60L;
    }

    public static int getCalendarLookbackDays(final int checkedId) {
        // Maps a lookback id to a number of days, e.g. 6 gives 90 and 8 gives 365. Ids outside 4
        // to 8 give -1.
        switch (checkedId) {
            case 4: return 14;
            case 5: return 30;
            case 6: return 90;
            case 7: return 180;
            case 8: return 365;
            default: return -1;
        }
    }

    /**
     * Multiplies the given value by 60, e.g. minutes to seconds.
     */
    public static long minutesToSeconds(long minutes) {
        // Example: 5 minutes gives 300 seconds.
        return (long) (minutes * 60.0F);
    }

    /**
     * Class that describes all relevant data concerning a service class
     */
    public static class EmailServiceInfo {
        // Parameters passed in from the service's XML descriptor
        public String protocol;
        public String packageName;
        public String className;
        public String accountType; // as expected by AccountManager
        public String accountSubtype; // as expected by AccountManager
        /**
         * Not read from the descriptor; it stays false unless code sets it.
         */
        public boolean defaultSelected = false;
        Class<? extends Service> serviceClass; // The service class, if hosted in Email; null if remote
        String intentAction; // Intent, if service is remote
        String intentPackage; // Package, if service is remote
        public int defaultPort;
        public int securePort;    // Port for protocol + ssl
        public boolean usesSsl;
        public boolean usesStartTls;
        public boolean pushSupported;
        public boolean supportsPush;
        public boolean supportsSearch;
        public boolean supportsQuickSync;
        public boolean supportsFolderSync;
        public boolean allowsCertificates;
        public boolean oauthSupported;
        public boolean allowsSentMove;
        public int authType;
        public boolean usesSslOnly;
        public boolean requiresCertificate;
        public boolean usesDefaultPort;
        public boolean allowsMoveItems;
        public int timeoutSeconds;
        public int defaultLookback;
        public int maxCount;
        public boolean allowsAttachments;
        public boolean autoConfigured;
        public boolean contactsSupported;
        public boolean calendarSupported;
        public boolean tasksSupported;
        public boolean notesSupported;
        public boolean allowsSmime;
        public String iconName;
        public int defaultTimeout;
        public boolean autoDiscovery;
        public CharSequence[] hostOptions;
        public CharSequence[] portOptions;
        public boolean offerSetup;
        public boolean offerLookback;
        public boolean offerFallbackLookback;
        public boolean offerCalendarLookback;
        public boolean offerAttachmentPreload;
        public boolean offerImageDownload;
        public boolean offerSecureMessaging;
        public boolean supportsContactsSync;
        public boolean supportsCalendarSync;
        public boolean supportsTasksSync;
        public boolean supportsNotesSync;
        public boolean supportsImapPathPrefix;
        public boolean supportsPopDeletePolicy;
        public int defaultPopDeletePolicy;
        public boolean useLegacySecurity;
        public int defaultSyncWindow;
        public CharSequence[] windowEntries;
        public CharSequence[] windowEntryValues;
        /** Sending goes through a server of its own, set up on the outgoing screen. */
        public boolean requiresOutgoingSetup;
        /** Prefixed to the domain to name the incoming server, such as "imap". */
        public String hostPrefix;
        /** Messages carry the sender name the user gives at setup. */
        public boolean usesSenderName;
        /** The setup type screen's entry for the hub, copied from the base protocol's. */
        public boolean hubEntry;
        // Account defaults a service may preset; -1 keeps the account's default.
        public boolean delegated;
        public int syncInterval = -1;
        public int syncLookback = -1;
        public int calendarSyncLookback = -1;
        public boolean hasSecurityFlags;
        public int securityFlags;
        /** Certificate exemption mode for a server on SSL (1, ask) and on a plain connection (0). */
        public int sslSecurity = 1;
        public int plainSecurity = 0;

        public EmailServiceInfo() {
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("Protocol: ").append(protocol).append(", ");
            // "Local" means the service is hosted by a class, "Remote" means it is reached by
            // intent.
            s.append(serviceClass != null ? "Local" : "Remote");
            s.append(" , Account Type: ").append(accountType);
            s.append(" , Account Subtype: ").append(accountSubtype);
            return s.toString();
        }

        /**
         * Copies every field. The hostOptions and portOptions arrays are shared with the source,
         * not duplicated.
         */
        public EmailServiceInfo(EmailServiceInfo source) {
            protocol = source.protocol;
            packageName = source.packageName;
            className = source.className;
            accountType = source.accountType;
            accountSubtype = source.accountSubtype;
            defaultSelected = source.defaultSelected;
            serviceClass = source.serviceClass;
            intentAction = source.intentAction;
            intentPackage = source.intentPackage;
            defaultPort = source.defaultPort;
            securePort = source.securePort;
            usesSsl = source.usesSsl;
            usesStartTls = source.usesStartTls;
            pushSupported = source.pushSupported;
            supportsPush = source.supportsPush;
            requiresCertificate = source.requiresCertificate;
            supportsSearch = source.supportsSearch;
            defaultTimeout = source.defaultTimeout;
            autoDiscovery = source.autoDiscovery;
            allowsSmime = source.allowsSmime;
            allowsMoveItems = source.allowsMoveItems;
            allowsSentMove = source.allowsSentMove;
            authType = source.authType;
            supportsQuickSync = source.supportsQuickSync;
            timeoutSeconds = source.timeoutSeconds;
            supportsFolderSync = source.supportsFolderSync;
            defaultLookback = source.defaultLookback;
            usesSslOnly = source.usesSslOnly;
            contactsSupported = source.contactsSupported;
            calendarSupported = source.calendarSupported;
            tasksSupported = source.tasksSupported;
            notesSupported = source.notesSupported;
            usesDefaultPort = source.usesDefaultPort;
            hostOptions = source.hostOptions;
            portOptions = source.portOptions;
            maxCount = source.maxCount;
            iconName = source.iconName;
            allowsAttachments = source.allowsAttachments;
            allowsCertificates = source.allowsCertificates;
            autoConfigured = source.autoConfigured;
            oauthSupported = source.oauthSupported;
            offerSetup = source.offerSetup;
            requiresOutgoingSetup = source.requiresOutgoingSetup;
            usesSenderName = source.usesSenderName;
            offerLookback = source.offerLookback;
            offerFallbackLookback = source.offerFallbackLookback;
            offerCalendarLookback = source.offerCalendarLookback;
            offerAttachmentPreload = source.offerAttachmentPreload;
            offerImageDownload = source.offerImageDownload;
            offerSecureMessaging = source.offerSecureMessaging;
            supportsContactsSync = source.supportsContactsSync;
            supportsCalendarSync = source.supportsCalendarSync;
            supportsTasksSync = source.supportsTasksSync;
            supportsNotesSync = source.supportsNotesSync;
            supportsImapPathPrefix = source.supportsImapPathPrefix;
            supportsPopDeletePolicy = source.supportsPopDeletePolicy;
            defaultPopDeletePolicy = source.defaultPopDeletePolicy;
            useLegacySecurity = source.useLegacySecurity;
            defaultSyncWindow = source.defaultSyncWindow;
            windowEntries = source.windowEntries;
            windowEntryValues = source.windowEntryValues;
            hostPrefix = source.hostPrefix;
            hubEntry = source.hubEntry;
            delegated = source.delegated;
            syncInterval = source.syncInterval;
            syncLookback = source.syncLookback;
            calendarSyncLookback = source.calendarSyncLookback;
            hasSecurityFlags = source.hasSecurityFlags;
            securityFlags = source.securityFlags;
            sslSecurity = source.sslSecurity;
            plainSecurity = source.plainSecurity;
        }
    }

    /**
     * The NullService class allows us to always return a valid object from getService().
     */
    class NullService implements EmailService {
        @Override
        public void updateFlags(long mailboxId, boolean showPopup, int deletionPolicy) {
        }

        @Override
        public void syncMailbox(long mailboxId) {
        }

        @Override
        public void deleteMessage(long messageId) {
        }

        @Override
        public void refreshFolders(long accountId) {
        }

        @Override
        public boolean hasMailbox(long accountId, String name) {
            return false;
        }

        @Override
        public boolean hasPendingSync(long mailboxId, String server) {
            return false;
        }

        @Override
        public boolean checkRecipient(long accountId, String type, String recipient) {
            return false;
        }

        @Override
        public void setLogging(int flags) {
        }

        @Override
        public void fetchMailbox(long messageId) {
        }

        @Override
        public void setMailboxType(long mailboxId, int type) {
        }

        @Override
        public int getApiVersion() {
            return 0;
        }

        @Override
        public int createAccount(Account account) {
            return 0;
        }

        @Override
        public void deleteAccount(String email) {
        }

        /**
         * Every method returns null or 0, or does nothing, so callers of getService always get an
         * object to call.
         */
        @Override
        public Bundle validateSettings(HostAuth settings, Account account) {
            return null;
        }

        @Override
        public Bundle getAccountSettings(String username, String password) {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getAccountHash(String serverUrl) {
            return null;
        }

        @Override
        public void registerCallback(EmailServiceCallback cb, long accountId,
                                     boolean performPushAutoDiscoveryNow, int archiveEmailType) {}

        @Override
        public void renameMailbox(long accountId, String oldMailboxName, boolean replace) {
        }

        @Override
        public void moveMessage(long msgId, long newMailboxId) {
        }

        @Override
        public int searchMessages(long accountKey, SearchParams params, long destMailboxId) {
            return 0;
        }

        @Override
        public Bundle checkSettings(HostAuth settings) {
            return null;
        }

        @Override
        public void emptyTrash(long accountId) {
        }
    }
}
