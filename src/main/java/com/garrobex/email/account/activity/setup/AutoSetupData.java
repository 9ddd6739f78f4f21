package com.garrobex.email.account.activity.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.account.setup.AccountHelper;
import app.common.Logger2;
import app.device2.BuildFlags;

import com.garrobex.email.provider.contract.HostAuth;

import java.net.URISyntaxException;

/**
 * This class parses the account setup intent extras and tells if the setup should be an auto
 * setup or manual setup (showing the user defined settings like incoming and outgoing in the
 * manual entry fields).
 */
public class AutoSetupData implements Parcelable {

    /**
     * Account name (email address)
     */
    private String accountName;

    /*
     * Username
     */
    private String username;

    /**
     * Password
     */
    private String password;

    /**
     * Sender
     */
    private String sender;

    /**
     * Description
     */
    private String description;

    /**
     * Incoming Server
     */
    private String incoming;

    /**
     * Outgoing Server
     */
    private String outgoing;

    /**
     * The incoming server host auth extracted from the intent
     */
    private HostAuth recvHostAuth;

    /**
     * The outgoing server host auth extracted from the intent
     */
    private HostAuth sendHostAuth;

    /**
     * -100 is also the fallback passed to getIntExtra, so an absent extra and a constructor that
     * returned early leave the same value.
     */
    private int popDeletePolicy = -100;

    /**
     * Sync Frequency
     */
    private int syncFrequency = -100;

    /**
     * Sync Window
     */
    private int syncWindow = -100;

    /**
     * Calendar Sync Window
     */
    private int calendarSyncWindow = -100;

    /**
     * Sync Count
     */
    private int syncCount = -100;

    /**
     * Sync Notify
     */
    private boolean syncNotify = true;

    /**
     * Sync Email
     */
    private boolean syncEmail = true;

    /**
     * Sync Contacts
     */
    private boolean syncContacts = true;

    /**
     * Sync Calendar
     */
    private boolean syncCalendar = true;

    /**
     * Sync Tasks
     */
    private boolean syncTasks = true;

    /**
     * Sync Notes
     */
    private boolean syncNotes = true;

    /**
     * Attachments are automatically retrieved in background
     */
    private boolean attachmentPreload = true;

    /**
     * Body is automatically retrieved for roaming accounts
     */
    private boolean syncBodyRoaming = true;

    /**
     * Download inline images
     */
    private boolean downloadImages = true;

    /**
     * Is the email valid (is it a supported address for auto-resolving the servers).
     */
    private boolean emailValid;

    /**
     * Is this a manual config
     */
    private boolean manualConfig;

    /**
     * Is this a delegate/shared account setup
     */
    private boolean delegate;

    /**
     * Constructor
     *
     * @param intent - creates this object from the values transmitted to setup in the activity
     *               intent
     */
    public AutoSetupData(final Intent intent) {
        // First get the username, there must always be an account name (email or otherwise)
        accountName = intent.getStringExtra("ACCOUNT_NAME");
        // ACCOUNT_NAME takes priority over EMAIL; if both are missing accountName stays null and
        // validate() returns false.
        if (accountName == null) {
            // Fall back to the EMAIL value passed in.
            accountName = intent.getStringExtra("EMAIL");
        }
        // This flag decides in parseServers whether the servers may be auto-resolved from the
        // address.
        emailValid = AccountHelper.isGmailAddress(accountName);

        // Username becomes an empty string rather than null; a host auth below may still replace
        // it.
        username = intent.getStringExtra("USERNAME");
        if (username == null) {
            username = "";
        }

        // Password
        password = intent.getStringExtra("PASSWORD");

        // Sender
        sender = intent.getStringExtra("SENDER");

        // Description
        description = intent.getStringExtra("DESC");
        // Set the description to default (the emailaddress) if none is supplied.
        if (description == null) {
            // Without DESC the description is the account name, which may itself be null.
            description = accountName;
        }

        // Receive host auth
        recvHostAuth = intent.getParcelableExtra("RECV_HOST_AUTH");
        // Send host auth
        sendHostAuth = intent.getParcelableExtra("SEND_HOST_AUTH");

        // Is this Delegate/Shared Account
        delegate = intent.getBooleanExtra("CREATE_AS_DELEGATE", false);

        // A host auth passed in the intent takes over: its username and password replace USERNAME
        // and PASSWORD, and parseServers then skips the INCOMING and OUTGOING extras.
        if (recvHostAuth != null) {
            // For a delegate account the server type comes from SERVER_TYPE and replaces the one
            // in the parcelled host auth, even when that extra is absent.
            if (delegate) {
                recvHostAuth.protocol = intent
                        .getStringExtra("SERVER_TYPE");
            }
            // Without a send host auth both fields refer to the same HostAuth object, so a change
            // to one shows in the other.
            if (sendHostAuth == null) {
                sendHostAuth = recvHostAuth;
            }
            password = recvHostAuth.getPassword();
            username = recvHostAuth.login;
        }

        // If a server URI cannot be parsed the constructor returns here, leaving the pop delete
        // policy and every sync setting at its field default.
        try {
            parseServers(intent);
        } catch (URISyntaxException e) {
            Logger2.error(BuildFlags.TAG, "ERROR: AutoSetupData failed parsing INCOMING/OUTGOING");
            incoming = null;
            outgoing = null;
            return;
        }

        // Pop delete policy
        popDeletePolicy = intent.getIntExtra("POP_DELETE_POLICY", -100);

        // Sync settings
        readSyncSettings(intent);
    }

    /**
     * Parse the servers from the intent
     *
     * @param intent the setup intent
     * @throws URISyntaxException if a server string can't be parsed
     */
    private void parseServers(Intent intent) throws URISyntaxException {
        // Servers are read from INCOMING and OUTGOING only when neither host auth came in the
        // intent, so a supplied host auth always wins over the server strings.
        if ((recvHostAuth == null) && (sendHostAuth == null)) {
            incoming = intent.getStringExtra("INCOMING");
            // OUTGOING is optional, it defaults to INCOMING.
            outgoing = intent.getStringExtra("OUTGOING");
            // Only an absent OUTGOING copies INCOMING; an empty-string OUTGOING is kept and still
            // counts as missing below.
            if (outgoing == null) {
                outgoing = incoming;
            }

            // Auto-resolve runs only when a server string is empty and the account name passed the
            // address check; any other case with an empty server leaves manualConfig false and the
            // host auths null.
            if (TextUtils.isEmpty(incoming) || TextUtils.isEmpty(outgoing)) {
                if (emailValid) {
                    // If there was no outgoing and incoming passed in try to auto-resolve.
                    String[] parts = accountName.split("@");
                    if (parts.length == 2 && !TextUtils.isEmpty(password)) {
                        String accountname = parts[0].trim();
                        incoming = buildImapUri(accountname, password);
                        outgoing = buildSmtpUri(accountname, password);
                    }
                }
            } else {
                // Both servers were passed in, so this is a manual config.
                manualConfig = true;
            }
            // Build the host auths
            if (!TextUtils.isEmpty(incoming) && !TextUtils.isEmpty(outgoing)) {
                // Both URIs are parsed before either field is assigned, so a URISyntaxException
                // from either leaves recvHostAuth and sendHostAuth null.
                HostAuth incomingHostAuth = new HostAuth();
                HostAuth outgoingHostAuth = new HostAuth();

                HostAuth.setFromUri(incomingHostAuth, incoming);
                HostAuth.setFromUri(outgoingHostAuth, outgoing);

                // The password parsed from the incoming URI replaces the PASSWORD extra, so
                // credentials embedded in INCOMING take precedence over that extra.
                password = incomingHostAuth.getPassword();

                recvHostAuth = incomingHostAuth;
                sendHostAuth = outgoingHostAuth;
            }
        }
    }

    /**
     * Read the sync settings from the intent
     * @param intent the setup intent
     */
    private void readSyncSettings(Intent intent) {
        // Every extra falls back to the same value as its field initializer, so omitted extras
        // keep the defaults.
        syncFrequency = intent.getIntExtra("SYNC_FREQUENCY", -100);
        syncWindow = intent.getIntExtra("SYNC_WINDOW", -100);
        calendarSyncWindow = intent.getIntExtra(
                "CALENDAR_SYNC_WINDOW", -100);
        syncCount = intent.getIntExtra("SYNC_COUNT", -100);

        syncNotify = intent.getBooleanExtra("SYNC_NOTIFY", true);

        syncEmail = intent.getBooleanExtra("SYNC_EMAIL", true);
        syncContacts = intent.getBooleanExtra("SYNC_CONTACTS", true);
        syncCalendar = intent.getBooleanExtra("SYNC_CALENDAR", true);
        syncTasks = intent.getBooleanExtra("SYNC_TASKS", true);
        syncNotes = intent.getBooleanExtra("SYNC_NOTES", true);

        attachmentPreload =
                intent.getBooleanExtra("ATTACHMENT_PRELOAD", true);
        syncBodyRoaming =
                intent.getBooleanExtra("SYNC_BODY_ROAMING", true);
        downloadImages =
                intent.getBooleanExtra("DOWNLOAD_IMAGES", true);
    }

    /**
     * Build an imap uri
     * @param accountName the local part of the email address
     * @param password the password
     * @return the imap uri
     */
    private static String buildImapUri(String accountName, String password) {
        StringBuffer imapString = new StringBuffer(128)
            .append("imap+ssl+://")
            .append(Uri.encode(accountName))
            .append(":")
            .append(Uri.encode(password))
            .append("@imap.gmail.com:993")
            ;

        return imapString.toString();
    }

    /**
     * Build a smtp uri
     * @param accountName the local part of the email address
     * @param password the password
     * @return the smtp uri
     */
    private static String buildSmtpUri(String accountName, String password) {
        StringBuffer smtpString = new StringBuffer(128)
            .append("smtp+ssl+://")
            .append(Uri.encode(accountName))
            .append(":")
            .append(Uri.encode(password))
            .append("@smtp.gmail.com:465")
            ;

        return smtpString.toString();
    }

    /**
     * Checks that the required data is present and valid for the setup to occur.
     *
     * @return true if minimum requirements are met. false otherwise.
     */
    public boolean validate() {
        // An account name is always required; auto setup also needs a password, manual setup needs
        // both server strings, and delegate setup needs at least one host auth.
        if (!TextUtils.isEmpty(accountName) &&
                (manualConfig || !TextUtils.isEmpty(password))
                // For manual setup incoming and outgoing must not be empty.
                && (!manualConfig || !TextUtils.isEmpty(incoming) && !TextUtils.isEmpty(outgoing))
                // For Delegate/Shared import host auth pair  must not both null.
                && (!delegate || recvHostAuth != null || sendHostAuth != null)) {
            return true;
        }

        Logger2.error(BuildFlags.TAG, "ERROR: AutoSetupData requires extras EMAIL, and PASSWORD for " +
                "auto-resulving or EMAIL, INCOMING, and OUTGOING for manual setup or " +
                "EMAIL and HOST AUTHS for delegate setup");
        return false;
    }

    /**** Getters ****/

    int getCalendarSyncWindow() {
        return calendarSyncWindow;
    }

    String getDescription() {
        return description;
    }

    public String getAccountName() {
        return accountName;
    }

    String getPassword() {
        return password;
    }

    int getPopDeletePolicy() {
        return popDeletePolicy;
    }

    public HostAuth getRecvHostAuth() {
        return recvHostAuth;
    }

    public HostAuth getSendHostAuth() {
        return sendHostAuth;
    }

    public String getSender() {
        return sender;
    }

    int getSyncCount() {
        return syncCount;
    }

    int getSyncFrequency() {
        return syncFrequency;
    }

    int getSyncWindow() {
        return syncWindow;
    }

    String getUsername() {
        return username;
    }

    /**** Is? Methods ****/

    boolean isDelegate() {
        return delegate;
    }

    boolean isAttachmentPreload() {
        return attachmentPreload;
    }

    boolean isDownloadImages() {
        return downloadImages;
    }

    boolean isEmailValid() {
        return emailValid;
    }

    public boolean isManualConfig() {
        return manualConfig;
    }

    boolean isSyncBodyRoaming() {
        return syncBodyRoaming;
    }

    boolean isSyncCalendar() {
        return syncCalendar;
    }

    boolean isSyncContacts() {
        return syncContacts;
    }

    boolean isSyncEmail() {
        return syncEmail;
    }

    boolean isSyncNotes() {
        return syncNotes;
    }

    boolean isSyncNotify() {
        return syncNotify;
    }

    boolean isSyncTasks() {
        return syncTasks;
    }

    ////////// Parcelable methods ///////////

    public static final Parcelable.Creator<AutoSetupData> CREATOR = new
            Parcelable.Creator<AutoSetupData>() {
        @Override
        public AutoSetupData createFromParcel(final Parcel source) {
            return new AutoSetupData(source);
        }

        @Override
        public AutoSetupData[] newArray(final int size) {
            return new AutoSetupData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here must match the Parcel constructor exactly: seven strings, two host auths,
        // five ints, then twelve booleans written as 1 or 0.
        dest.writeString(accountName);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(sender);
        dest.writeString(description);
        dest.writeString(incoming);
        dest.writeString(outgoing);

        // A null host auth is written as a null marker and read back as null.
        dest.writeParcelable(recvHostAuth, 0);
        dest.writeParcelable(sendHostAuth, 0);

        dest.writeInt(popDeletePolicy);
        dest.writeInt(syncFrequency);
        dest.writeInt(syncWindow);
        dest.writeInt(calendarSyncWindow);
        dest.writeInt(syncCount);
        dest.writeInt(syncNotify ? 1 : 0);
        dest.writeInt(syncEmail ? 1 : 0);
        dest.writeInt(syncContacts ? 1 : 0);
        dest.writeInt(syncCalendar ? 1 : 0);
        dest.writeInt(syncTasks ? 1 : 0);
        dest.writeInt(syncNotes ? 1 : 0);
        dest.writeInt(attachmentPreload ? 1 : 0);
        dest.writeInt(syncBodyRoaming ? 1 : 0);
        dest.writeInt(downloadImages ? 1 : 0);
        dest.writeInt(manualConfig ? 1 : 0);
        dest.writeInt(emailValid ? 1 : 0);
        dest.writeInt(delegate ? 1 : 0);
    }

    public AutoSetupData(Parcel source) {
        // This class's loader is passed so the HostAuth parcelables can be resolved when read.
        ClassLoader loader = getClass().getClassLoader();

        accountName = source.readString();
        username = source.readString();
        password = source.readString();
        sender = source.readString();
        description = source.readString();
        incoming = source.readString();
        outgoing = source.readString();

        recvHostAuth = source.readParcelable(loader);
        sendHostAuth = source.readParcelable(loader);

        popDeletePolicy = source.readInt();
        syncFrequency = source.readInt();
        syncWindow = source.readInt();
        calendarSyncWindow = source.readInt();
        syncCount = source.readInt();
        // Only the value 1 reads as true, matching the 1 or 0 written in writeToParcel.
        syncNotify = source.readInt() == 1;
        syncEmail = source.readInt() == 1;
        syncContacts = source.readInt() == 1;
        syncCalendar = source.readInt() == 1;
        syncTasks = source.readInt() == 1;
        syncNotes = source.readInt() == 1;
        attachmentPreload = source.readInt() == 1;
        syncBodyRoaming = source.readInt() == 1;
        downloadImages = source.readInt() == 1;
        manualConfig = source.readInt() == 1;
        emailValid = source.readInt() == 1;
        delegate = source.readInt() == 1;
    }
}
