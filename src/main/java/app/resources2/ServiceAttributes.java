package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Attribute indexes of the emailservice elements of the email services descriptor.
 */
public final class ServiceAttributes {
    public static final int[] EMAIL_SERVICE = R.styleable.EmailServiceInfo;
    public static final int PROTOCOL = R.styleable.EmailServiceInfo_es_protocol;
    public static final int ACCOUNT_TYPE = R.styleable.EmailServiceInfo_es_accountType;
    public static final int ACCOUNT_SUBTYPE = R.styleable.EmailServiceInfo_es_accountSubtype;
    public static final int PACKAGE_NAME = R.styleable.EmailServiceInfo_es_packageName;
    public static final int CLASS_NAME = R.styleable.EmailServiceInfo_es_className;
    public static final int PUSH_SUPPORTED = R.styleable.EmailServiceInfo_es_pushSupported;
    public static final int SERVICE_CLASS = R.styleable.EmailServiceInfo_es_serviceClass;
    public static final int INTENT_ACTION = R.styleable.EmailServiceInfo_es_intentAction;
    public static final int INTENT_PACKAGE = R.styleable.EmailServiceInfo_es_intentPackage;
    public static final int USES_SSL = R.styleable.EmailServiceInfo_es_usesSsl;
    public static final int DEFAULT_PORT = R.styleable.EmailServiceInfo_es_defaultPort;
    public static final int SECURE_PORT = R.styleable.EmailServiceInfo_es_securePort;
    public static final int USES_START_TLS = R.styleable.EmailServiceInfo_es_usesStartTls;
    public static final int SUPPORTS_PUSH = R.styleable.EmailServiceInfo_es_supportsPush;
    public static final int SUPPORTS_SEARCH = R.styleable.EmailServiceInfo_es_supportsSearch;
    public static final int DEFAULT_TIMEOUT = R.styleable.EmailServiceInfo_es_defaultTimeout;
    public static final int AUTO_DISCOVERY = R.styleable.EmailServiceInfo_es_autoDiscovery;
    public static final int ALLOWS_SMIME = R.styleable.EmailServiceInfo_es_allowsSmime;
    public static final int REQUIRES_CERTIFICATE = R.styleable.EmailServiceInfo_es_requiresCertificate;
    public static final int ALLOWS_MOVE_ITEMS = R.styleable.EmailServiceInfo_es_allowsMoveItems;
    public static final int ALLOWS_SENT_MOVE = R.styleable.EmailServiceInfo_es_allowsSentMove;
    public static final int AUTH_TYPE = R.styleable.EmailServiceInfo_es_authType;
    public static final int SUPPORTS_QUICK_SYNC = R.styleable.EmailServiceInfo_es_supportsQuickSync;
    public static final int TIMEOUT_SECONDS = R.styleable.EmailServiceInfo_es_timeoutSeconds;
    public static final int SUPPORTS_FOLDER_SYNC = R.styleable.EmailServiceInfo_es_supportsFolderSync;
    public static final int DEFAULT_LOOKBACK = R.styleable.EmailServiceInfo_es_defaultLookback;
    public static final int USES_SSL_ONLY = R.styleable.EmailServiceInfo_es_usesSslOnly;
    public static final int CONTACTS_SUPPORTED = R.styleable.EmailServiceInfo_es_contactsSupported;
    public static final int CALENDAR_SUPPORTED = R.styleable.EmailServiceInfo_es_calendarSupported;
    public static final int TASKS_SUPPORTED = R.styleable.EmailServiceInfo_es_tasksSupported;
    public static final int NOTES_SUPPORTED = R.styleable.EmailServiceInfo_es_notesSupported;
    public static final int USES_DEFAULT_PORT = R.styleable.EmailServiceInfo_es_usesDefaultPort;
    public static final int HOST_OPTIONS = R.styleable.EmailServiceInfo_es_hostOptions;
    public static final int PORT_OPTIONS = R.styleable.EmailServiceInfo_es_portOptions;
    public static final int MAX_COUNT = R.styleable.EmailServiceInfo_es_maxCount;
    public static final int ICON_NAME = R.styleable.EmailServiceInfo_es_iconName;
    public static final int ALLOWS_ATTACHMENTS = R.styleable.EmailServiceInfo_es_allowsAttachments;
    public static final int ALLOWS_CERTIFICATES = R.styleable.EmailServiceInfo_es_allowsCertificates;
    public static final int AUTO_CONFIGURED = R.styleable.EmailServiceInfo_es_autoConfigured;
    public static final int OAUTH_SUPPORTED = R.styleable.EmailServiceInfo_es_oauthSupported;
    public static final int OFFER_SETUP = R.styleable.EmailServiceInfo_es_offerSetup;
    public static final int OFFER_LOOKBACK = R.styleable.EmailServiceInfo_es_offerLookback;
    public static final int OFFER_FALLBACK_LOOKBACK = R.styleable.EmailServiceInfo_es_offerFallbackLookback;
    public static final int OFFER_CALENDAR_LOOKBACK = R.styleable.EmailServiceInfo_es_offerCalendarLookback;
    public static final int OFFER_ATTACHMENT_PRELOAD = R.styleable.EmailServiceInfo_es_offerAttachmentPreload;
    public static final int OFFER_IMAGE_DOWNLOAD = R.styleable.EmailServiceInfo_es_offerImageDownload;
    public static final int OFFER_SECURE_MESSAGING = R.styleable.EmailServiceInfo_es_offerSecureMessaging;
    public static final int SUPPORTS_CONTACTS_SYNC = R.styleable.EmailServiceInfo_es_supportsContactsSync;
    public static final int SUPPORTS_CALENDAR_SYNC = R.styleable.EmailServiceInfo_es_supportsCalendarSync;
    public static final int SUPPORTS_TASKS_SYNC = R.styleable.EmailServiceInfo_es_supportsTasksSync;
    public static final int SUPPORTS_NOTES_SYNC = R.styleable.EmailServiceInfo_es_supportsNotesSync;
    public static final int SUPPORTS_IMAP_PATH_PREFIX = R.styleable.EmailServiceInfo_es_supportsImapPathPrefix;
    public static final int SUPPORTS_POP_DELETE_POLICY = R.styleable.EmailServiceInfo_es_supportsPopDeletePolicy;
    public static final int DEFAULT_POP_DELETE_POLICY = R.styleable.EmailServiceInfo_es_defaultPopDeletePolicy;
    public static final int USE_LEGACY_SECURITY = R.styleable.EmailServiceInfo_es_useLegacySecurity;
    public static final int DEFAULT_SYNC_WINDOW = R.styleable.EmailServiceInfo_es_defaultSyncWindow;
    public static final int WINDOW_ENTRIES = R.styleable.EmailServiceInfo_es_windowEntries;
    public static final int WINDOW_ENTRY_VALUES = R.styleable.EmailServiceInfo_es_windowEntryValues;
    public static final int REQUIRES_OUTGOING_SETUP = R.styleable.EmailServiceInfo_es_requiresOutgoingSetup;
    public static final int HOST_PREFIX = R.styleable.EmailServiceInfo_es_hostPrefix;
    public static final int USES_SENDER_NAME = R.styleable.EmailServiceInfo_es_usesSenderName;

    private ServiceAttributes() {
    }
}
