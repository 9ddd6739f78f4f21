/*
 * Shows and edits the settings of one email account as a preference screen. onCreate reads the
 * account id from the arguments and starts AccountLoadTask on a thread pool, plus a CursorLoader
 * for the account color. applyLoadedAccount runs once the load has finished and the fragment has
 * started, whichever comes last. It inflates the preference XML, removes rows the service or
 * account does not support, and routes the rest to onPreferenceChange. Each change updates the
 * in-memory account and the cached attribute maps, records the changed attribute names, and
 * saveAccountChanges writes the account row, the changed attributes and the sync window.
 * Navigation to other screens goes through AccountSettingsListener, and picker results come back
 * through onActivityResult by request code.
 */
package com.garrobex.email.account.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.account.setup.AccountSetupUtils;
import app.account.setup.ListPrefPopulator;
import app.account.setup.SyncHelper;
import attributes.AccountAttributes;
import attributes.AttributeObserver;
import app.base.CompatToolbarActivity;
import app.common.CaseInsensitiveMap;
import app.common.Logger2;
import app.common.PackageStatus;
import app.common.SpanUtils;
import app.common.UpdateReminder;
import app.device2.BuildFlags;
import app.device2.DeviceIds;
import app.device2.DeviceInfo;
import app.device2.IrProfiles;
import email.settings.DeviceConfigUtils;
import email.settings.EmailAttributeInfo;
import license.ConciergeLicenses;
import app.galsarel.provider.MessageContract;
import app.preferences.PreferenceDialogFragment;
import app.calllog.AccountUtilities;
import resources.R;
import app.renlefen.SecureEmailHelper;
import app.ringtone.RingtoneResolver;
import app.profile.StateListener;
import theming.ThemeManager;
import ui.UiAccount;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.account.activity.setup.AccountSettingsAutomaticAddAddressesActivity;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.preferences.PulseColorPickerActivity;
import com.garrobex.email.preferences.TextColorPickerActivity;
import com.garrobex.email.provider.EmailProvider;
import com.garrobex.email.provider.ProviderColumns;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.pim.settings.custom.ColorPreferenceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements OnPreferenceChangeListener so one method, onPreferenceChange, handles every
 * preference the setup helpers wire with setOnPreferenceChangeListener(this); the LoaderCallbacks
 * serve only the account color query started in loadAccount.
 */
public class AccountSettingsFragment extends PreferenceDialogFragment
        implements
            Preference.OnPreferenceChangeListener,
            LoaderManager.LoaderCallbacks<Cursor>,
            AttributeObserver.Listener {

    /** Key used to pass an account id into AccountSettingsFragment as arguments */
    private static final String ARG_ACCOUNT_ID = "AccountSettingsFragment.AccountId";

    /**
     * Package name used in three places: its enabled state gates the secure email row, its
     * activity lookup decides between channel and compat notification settings, and state-change
     * events for it trigger refreshSecureEmailPref.
     */
    private static final String HUB_PACKAGE_NAME = "com.garrobex.hub";

    /** The request code for selecting a ringtone */
    private static final int REQUEST_RINGTONE = 0;

    /** The request code for selecting a led color */
    private static final int REQUEST_LED_COLOR = 1;

    /** The request code for the automatic add addresses picker */
    private static final int REQUEST_AUTOMATIC_REPLY_FIELD = 2;

    /** The request code for selecting the text color of new mail */
    private static final int REQUEST_NEW_MAIL_TEXT_COLOR = 3;

    /** The request code for selecting the text color of replied or forwarded mail */
    private static final int REQUEST_REPLY_OR_FORWARD_TEXT_COLOR = 4;

    /** Receives the navigation requests of this fragment */
    private AccountSettingsListener accountListener = NoOpAccountSettingsListener.NO_OP;

    /**
     * Content provider that openNotificationChannelSettings calls through ContentResolver.call to
     * ask which notification channel id version to use.
     */
    private static final Uri HUB_MENU_PROVIDER_URI = Uri.parse("content://com.garrobex.hub.menu.provider");

    /**
     * Case-insensitive lookup from protocol to subtitle string id. updateActionBarTitle unboxes
     * the result to int, so the account's host address must be one of these four keys, in any
     * letter case.
     */
    private static final HashMap<String, Integer> PROTOCOL_LABEL_IDS = CaseInsensitiveMap.<Integer>builder()
            .put("imap", R.string.account_connection_email_label)
            .put("pop3", R.string.account_connection_pop3_label)
            .put("eas", R.string.account_connection_exchange_label)
            .put("ews", R.string.account_connection_ews_label)
            .build();

    /**
     * Preference fields are assigned by the setup helpers after applyLoadedAccount inflates the
     * XML. Several are set back to null when their row is removed (sync timeframe, tasks, notes,
     * folder sync, secure email, vibrate), and the notification rows stay null for accounts that
     * get no notification section, so null means not shown.
     */
    private ListPreference checkFrequencyPref;
    private ListPreference syncCountPref;
    private ListPreference syncTimeframePref;
    private ListPreference calendarSyncTimeframePref;
    private ListPreference vibratePref;
    private ListPreference fontFamilyPref;
    private ListPreference fontSizePref;
    private Preference secureEmailPref;
    private EditTextPreference descriptionPref;
    private EditTextPreference namePref;
    private EditSignatureDialogPreference signaturePref;
    private EditReplySignatureDialogPreference replySignaturePref;
    private SwitchPreference notificationsEnabledPref;
    private SwitchPreference downloadBodyWhileRoamingPref;
    private SwitchPreference headsUpPref;
    private SwitchPreference ledEnabledPref;
    private ColorPreferenceCompat textColorReplyPref;
    private ColorPreferenceCompat textColorNewMailPref;
    private ColorPreferenceCompat ledColorPref;
    private ColorPreferenceCompat colorPref;
    private Preference folderSyncPref;
    private Preference automaticRepliesPref;
    private Preference quickResponsesPref;
    private Preference automaticAddAddressesPref;
    private Preference ringtonePref;
    private MultiSelectListPreference receiptsRequestPref;
    private ListPreference receiptsSendPref;
    private SwitchPreference autoMarkReadPref;
    private SwitchPreference classificationPref;

    /**
     * Set by loadNotificationSettingsAsync and applyRingtone; applyRingtone reads its title for
     * the ringtone summary, and null there means silent.
     */
    private Ringtone ringtone;

    /**
     * Only one of the two categories stays on screen: setupChannelSettingsPrefs removes the compat
     * one, setupNotificationPrefsCompat removes the channels one, and non-unified accounts lose
     * both.
     */
    private PreferenceCategory notificationsCategory;
    private PreferenceCategory notificationChannelsCategory;

    /**
     * accountLoaded and started together make applyLoadedAccount run exactly once. onPostExecute
     * calls it only if started, and onStart calls it only if the account is already present, so
     * whichever of the two happens last does the work.
     */
    private boolean accountLoaded;
    private boolean started;
    /**
     * Cancelled before a new load is started and in onDestroy. onPostExecute checks isCancelled so
     * a stale task does not write into the fragment.
     */
    private AsyncTask<?, ?, ?> loadTask;
    private EmailServiceUtils.EmailServiceInfo serviceInfo;
    private EmailAttributeInfo accountSetupInfo;
    private Context context;
    private com.garrobex.email.provider.contract.Account account;
    private UiAccount uiAccount;
    private int accountColor;
    private long accountId;
    /**
     * Built in applyLoadedAccount from the email address and the service's account type. It is the
     * key for every ContentResolver and SyncHelper sync call here.
     */
    Account androidAccount;

    /**
     * Set just before handing the account to another screen that may edit it. onResume then
     * re-reads the host auths and syncKey and clears the flag.
     */
    private boolean accountChanged;
    /**
     * Set by the put*Attribute helpers, so onPause saves only after a change. Cleared when the
     * account turns out to be deleted, so nothing is written for it.
     */
    private boolean settingsDirty;

    /** Cached account attributes */
    private HashMap<String, AccountAttributeValue> trackingAttributes;
    /**
     * Filled on the UI thread at the end of loadNotificationSettingsAsync and null until then. The
     * font and tracking maps come from AccountLoadTask.
     */
    private HashMap<String, AccountAttributeValue> notificationAttributes;
    private HashMap<String, AccountAttributeValue> fontAttributes;
    private AccountAttributeValue autoMarkReadAttribute;
    /**
     * Set by setAutoMarkRead and cleared by collectAutoMarkReadAttribute, so the attribute goes
     * into exactly one save per change.
     */
    private boolean autoMarkReadChanged;

    /**
     * Sets of attribute names changed since onCreate. The collect* methods read them without
     * clearing them, so a name once changed is included in every later save.
     */
    private HashSet<String> changedNotificationKeys;
    private HashSet<String> changedFontKeys;
    private HashSet<String> changedTrackingKeys;

    /**
     * Recorded by setupAutoRepliesPref; applyEmailSyncEnabled uses it so that turning email sync
     * on does not enable the automatic replies row when the capability is missing.
     */
    private boolean automaticRepliesAvailable;
    /**
     * Last applied syncable state per authority. The apply*SyncEnabled methods compare against
     * these and skip the refresh unless it is forced.
     */
    private boolean emailSyncEnabled;
    private boolean tasksSyncEnabled;
    private boolean notesSyncEnabled;
    private SwitchPreference emailSyncPref;
    private SwitchPreference tasksSyncPref;
    private SwitchPreference notesSyncPref;

    /** The color currently chosen for the notification LED. */
    private int ledColor;

    /**
     * Created and registered with ConciergeManager in onStart, then removed and cleared in onStop,
     * so it is only live while the fragment is started.
     */
    StateListener packageChangeListener;

    /**
     * Reads the account, its host auths, the UI account and the font, tracking and auto-mark-read
     * attributes off the main thread. It hands them back in a string-keyed map; an empty map means
     * the account is gone.
     */
    private class AccountLoadTask extends AsyncTask<Long, Void, Map<String, Object>> {

        /**
         * Scans the account's "Email" attributes and returns the first one named AutoMarkRead, or
         * null. isAutoMarkReadEnabled treats null as enabled.
         */
        private AccountAttributeValue findAutoMarkReadAttribute(com.garrobex.email.provider.contract.Account account) {
            Collection<AccountAttributeValue> messageAttrArray = AccountAttributes.getInstance(context)
                    .getAttributes("Email", account.pimAccountId).values();
            for (AccountAttributeValue attribute : messageAttrArray) {
                if ("AutoMarkRead".equals(attribute.name)) {
                    return attribute;
                }
            }
            return null;
        }

        /**
         * Returns null for a null or empty cursor. The finally block closes the cursor even if the
         * UiAccount constructor throws.
         */
        private UiAccount readUiAccount(Cursor c) {
            UiAccount uiAccount = null;
            try {
                if (c != null && c.moveToFirst()) {
                    uiAccount = new UiAccount(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return uiAccount;
        }

        @Override
        protected Map<String, Object> doInBackground(Long... params) {
            // loadAccount passes exactly one id, so only params[0] is read.
            long accountId = params[0];
            com.garrobex.email.provider.contract.Account account =
                    com.garrobex.email.provider.contract.Account.restoreAccount(context, accountId);
            UiAccount uiAccount;

            // Account will vanish if it's being deleted
            if (account != null) {
                // The account row holds only the host auth keys; both host auths are fetched by
                // key so later setup can read the protocol and check for an outgoing host.
                account.hostAuthRecv = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
                account.hostAuthSend = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeySend);

                // Host will vanish if account is being deleted
                if (account.hostAuthRecv == null) {
                    // A missing receive host is treated like a deleted account, which leads
                    // onPostExecute to abandon the edit.
                    account = null;
                }
            }

            // The UI account is queried even when the account is gone. onPostExecute assigns it
            // before checking the account, but only uses it when the account exists.
            Uri uiAccountUri = EmailProvider.accountUri("uiaccount", accountId);
            uiAccount = readUiAccount(context.getContentResolver().query(uiAccountUri,
                    ProviderColumns.accountColumns, null, null, null));

            Map<String, Object> result;
            // The keys put here must match the ones onPostExecute reads. fontAttrs and
            // trackingAttrs are required later by setupFontPrefs and setupReceiptsPrefs.
            if (account != null) {
                HashMap<String, AccountAttributeValue> fontAttrs = AccountAttributes.getInstance(context)
                        .getAttributes("Font", account.pimAccountId);
                HashMap<String, AccountAttributeValue> trackingAttrs = AccountAttributes.getInstance(context)
                        .getAttributes("tracking", account.pimAccountId);
                AccountAttributeValue markAsRead = findAutoMarkReadAttribute(account);
                result = new HashMap<>();
                result.put("account", account);
                result.put("uiAccount", uiAccount);
                result.put("fontAttrs", fontAttrs);
                result.put("trackingAttrs", trackingAttrs);
                result.put("autoMarkReadAttr", markAsRead);
            } else {
                // An empty map makes result.get("account") return null, which onPostExecute treats
                // as a deleted account.
                result = new HashMap<>();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // A task cancelled by loadAccount or onDestroy must not touch fragment state, even
            // though its background work has already finished.
            if (isCancelled()) {
                return;
            }

            com.garrobex.email.provider.contract.Account account =
                    (com.garrobex.email.provider.contract.Account) result.get("account");
            uiAccount = (UiAccount) result.get("uiAccount");

            if (account == null) {
                // The account has been deleted before the load completed
                settingsDirty = false;
                accountListener.abandonEdit();
                return;
            }

            trackingAttributes = (HashMap<String, AccountAttributeValue>) result.get("trackingAttrs");
            fontAttributes = (HashMap<String, AccountAttributeValue>) result.get("fontAttrs");
            autoMarkReadAttribute = (AccountAttributeValue) result.get("autoMarkReadAttr");

            AccountSettingsFragment.this.account = account;

            // If the fragment is not started yet, only the account is stored here and onStart
            // applies it later.
            if (started && !accountLoaded) {
                applyLoadedAccount();
            }
        }
    }

    /**
     * Summary is shown only off ARM devices. A click sets accountChanged to whether the device is
     * ARM before opening the secure email screen. The row is enabled and selectable only while the
     * package in HUB_PACKAGE_NAME is enabled. Runs during setup and again on each state change of
     * that package.
     */
    private void refreshSecureEmailPref() {
        if (secureEmailPref != null) {
            final boolean isArmDevice = SecureEmailHelper.isArmDevice();
            if (!isArmDevice) {
                secureEmailPref.setSummary(R.string.secure_email_title_summary);
            } else {
                secureEmailPref.setSummary(null);
            }
            secureEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    accountChanged = isArmDevice;
                    accountListener.onSecureEmailSettings(account);
                    return true;
                }
            });
            final boolean showPref = PackageStatus.isPackageEnabled(getActivity(), HUB_PACKAGE_NAME);
            secureEmailPref.setEnabled(showPref);
            secureEmailPref.setSelectable(showPref);

        }
    }

    /**
     * The versioned channel id is used only when the provider reports a version above 0. A missing
     * activity, unsupported versions, a null bundle or a missing key (default -1) all fall back to
     * the default channel id. Any exception, including a failed startActivity, is only logged.
     */
    private void openNotificationChannelSettings() {
        final Activity activity = getActivity();
        int channelVersion = -1;

        try {
            if (activity != null && UpdateReminder.hubVersionedChannelsSupported(activity)) {
                final Bundle versionBundle = activity.getContentResolver().call(HUB_MENU_PROVIDER_URI,
                        "getNotificationChannelIdVersion", null, null);
                if (versionBundle != null) {
                    channelVersion = versionBundle.getInt("CHANNEL_ID_VERSION", -1);
                }
            }
            if (channelVersion > 0) {
                final Intent intent = buildChannelIntent(channelVersion);
                startActivity(intent);
            } else {
                final Intent intent = buildDefaultChannelIntent();
                startActivity(intent);
            }
        } catch (final Exception e) {
            Logger2.critical(Logger2.TAG, "Unable to launch notification channel settings for account");
        }
    }

    /**
     * Font attributes hold strings as bytes and are decoded with the platform default charset. A
     * missing attribute leaves the XML default in place and only logs a warning.
     */
    private void setupFontPrefs() {
        fontFamilyPref = (ListPreference) findPreference("font_family");
        fontFamilyPref.setOnPreferenceChangeListener(this);
        AccountAttributeValue accountAttr = fontAttributes.get("FontFamily");
        if (accountAttr != null && accountAttr.valueBytes != null) {
            String fontFamily = new String(accountAttr.valueBytes);
            fontFamilyPref.setValue(fontFamily);
            // getEntry returns the label whose entry value equals the value just set; if the
            // stored string matches no entry value, the summary becomes null.
            fontFamilyPref.setSummary(fontFamilyPref.getEntry());
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccountFontAttributes: ATT_NAME_FONT_FAMILY is null");
        }

        fontSizePref = (ListPreference) findPreference("font_size");
        fontSizePref.setOnPreferenceChangeListener(this);
        accountAttr = fontAttributes.get("FontSize");
        if (accountAttr != null && accountAttr.valueBytes != null) {
            String fontSize = new String(accountAttr.valueBytes);
            fontSizePref.setValue(fontSize);
            fontSizePref.setSummary(fontSizePref.getEntry());
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccountFontAttributes: ATT_NAME_FONT_SIZE is null");
        }

        setupTextColorPref("text_color_new_mail");
        setupTextColorPref("text_color_reply_or_forward_mail");
    }

    /**
     * Only the first byte is checked: '1' turns the switch on, anything else such as "0" turns it
     * off.
     */
    private void updateHeadsUpPref() {
        final AccountAttributeValue accountAttr = notificationAttributes.get("HeadsUp");
        if (accountAttr != null && accountAttr.valueBytes != null) {
            headsUpPref.setChecked(accountAttr.valueBytes[0] == '1');
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccountNotificationAttributes: ATT_NAME_HEADS_UP is null");
        }
    }

    /**
     * Only the disabled case needs action, because the rows are already in the category from the
     * XML. When enabled is false the rest of the section is hidden.
     */
    private void updateNotificationsEnabled() {
        final AccountAttributeValue accountAttr = notificationAttributes.get("NotificationsEnabled");
        if (accountAttr != null && accountAttr.valueBytes != null) {
            final boolean enabled = accountAttr.valueBytes[0] == '1';
            notificationsEnabledPref.setChecked(enabled);
            if (!enabled) {
                setNotificationsSectionVisible(false);
            }
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccountNotificationAttributes: ATT_NAME_NOTIFICATIONS_ENABLED is null");
        }
    }

    /**
     * Reads the notification attributes and resolves the ringtone on a plain background thread,
     * then moves to the UI thread. There notificationAttributes is assigned before
     * applyNotificationRingtone reads it. If the activity is gone by then, the result is dropped
     * and the category stays disabled.
     */
    private void loadNotificationSettingsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null UI account means the load found no uiaccount row, so notification
                // settings are not loaded at all.
                if (uiAccount == null) {
                    return;
                }
                final HashMap<String, AccountAttributeValue> attributes = AccountAttributes.getInstance(context)
                        .getAttributes("Notifications", account.pimAccountId);

                final Uri uri = RingtoneResolver.getSoundUri(context, attributes);
                if (uri != null) {
                    ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                }

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notificationAttributes = attributes;
                            applyNotificationRingtone(uri);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The incoming row always opens incoming settings. The outgoing row is removed when the
     * service needs no outgoing setup or the account has no send host; otherwise it opens outgoing
     * settings.
     */
    private void setupServerEditPrefs(PreferenceCategory category,
                                      Preference incomingEdit,
                                      Preference outgoingEdit) {
        incomingEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                accountChanged = true;
                accountListener.onIncomingSettings(account);
                return true;
            }
        });

        if (!serviceInfo.requiresOutgoingSetup || account.hostAuthSend == null) {
            category.removePreference(outgoingEdit);
        } else {
            outgoingEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    accountChanged = true;
                    accountListener.onOutgoingSettings(account);
                    return true;
                }
            });
        }
    }

    /**
     * Sets up the whole screen from the loaded account. The XML must be inflated first because
     * every helper calls findPreference. serviceInfo and androidAccount must exist before the
     * helpers that read them. refreshSyncStates runs last because it enables or disables rows the
     * earlier helpers assigned.
     */
    private void applyLoadedAccount() {
        // Set before anything else so a later onStart or onPostExecute does not run the setup
        // again.
        accountLoaded = true;
        settingsDirty = false;
        addPreferencesFromResource(R.xml.account_settings_preferences);
        serviceInfo = EmailServiceUtils.getServiceInfo(context, account.getHostAddress(context));
        accountSetupInfo = EmailAttributeInfo.load(context, account.pimAccountId);
        // EmailAttributeInfo.load can return null; a default instance keeps the later
        // mIsSignatureManaged reads working.
        if (accountSetupInfo == null) {
            accountSetupInfo = new EmailAttributeInfo(null, context);
        }
        androidAccount = new Account(account.emailAddress, serviceInfo.accountType);
        Policy policy = null;
        // A policyKey of 0 means no policy, and the helpers then get a null policy and use 0 as
        // the lookback limit. Otherwise the account is reloaded from the database before its
        // policy is loaded.
        if (account.policyKey != 0L) {
            account.reloadFromDatabase(context);
            policy = Policy.load(context, account.policyKey);
            if (policy == null) {
                // If the policy row is missing, setup stops with the XML inflated but no listeners
                // attached. It is not retried, because accountLoaded is already true.
                return;
            }
        }
        setupGeneralPrefs();
        initSignature();
        setupFontPrefs();
        setupSyncFrequencyPref();
        setupQuickResponsesPref();
        setupAutoRepliesPref();
        setupReceiptsPrefs();
        setupAutoMarkReadPref();
        setupClassificationPref();
        setupAccountPrefs(policy);
        setupNotificationsPrefs();
        setupServerPrefs();
        setupCreateShortcutPref();
        setupAutoAddPref();
        refreshSyncStates(true);
    }

    /**
     * LedEnabled is on only for the exact string "1". LedColour holds a decimal int string, for
     * example "-65536" becomes -65536, and Integer.parseInt throws on anything non-numeric. The
     * click handler passes the current ledColor to the pulse color picker, which answers with
     * REQUEST_LED_COLOR.
     */
    private void updateLedPrefs() {
        final AccountAttributeValue enabledAttr = notificationAttributes.get("LedEnabled");
        if (enabledAttr != null && enabledAttr.valueBytes != null) {
            ledEnabledPref.setChecked("1".equals(new String(enabledAttr.valueBytes)));
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccoutAttributes: ATT_NAME_LED_ENABLED");
        }
        final AccountAttributeValue colorAttr = notificationAttributes.get("LedColour");
        if (colorAttr != null && colorAttr.valueBytes != null) {
            ledColor = Integer.parseInt(new String(colorAttr.valueBytes));
            ledColorPref.setColor(ledColor);
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccounts: ATT_NAME_LED_COLOUR is null");
        }
        ledColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent i = new Intent(context, PulseColorPickerActivity.class);
                i.setAction("com.garrobex.email.activity.setup.PICK_PULSE_COLOR");
                i.putExtra("support_nocolor", false);
                i.putExtra("PulseColorPickerActivity.CurrentPulseColor", ledColor);
                i.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
                        ThemeManager.getInstance(requireActivity()).getCurrentFlavour());
                startActivityForResult(i, REQUEST_LED_COLOR);
                return true;
            }
        });
    }

    /**
     * The id travels in the arguments bundle so onCreate can read it back after the fragment is
     * recreated.
     */
    static AccountSettingsFragment newInstance(long accountId) {
        // Supply account input as an argument.
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tasks and notes rows each need both service support and the account capability. A removed
     * row's field is set to null so applyTasksSyncEnabled and applyNotesSyncEnabled skip it.
     */
    private void setupSyncPrefs(PreferenceCategory category) {
        tasksSyncPref = (SwitchPreference) findPreference("account_sync_tasks");
        if (serviceInfo.supportsTasksSync && account.hasCapability(context, 8L)) {
            tasksSyncPref.setOnPreferenceChangeListener(this);
        } else {
            category.removePreference(tasksSyncPref);
            tasksSyncPref = null;
        }

        notesSyncPref = (SwitchPreference) findPreference("account_sync_notes");
        if (serviceInfo.supportsNotesSync && account.hasCapability(context, 32L)) {
            notesSyncPref.setOnPreferenceChangeListener(this);
        } else {
            category.removePreference(notesSyncPref);
            notesSyncPref = null;
        }
    }

    /**
     * Stores 1 or 0. The flag makes the next save include the attribute, once. A missing
     * attribute is inserted first, as saveSyncWindowAttribute does.
     */
    private void setAutoMarkRead(boolean enabled) {
        autoMarkReadAttribute = storeAttribute(autoMarkReadAttribute, "Email", "AutoMarkRead", enabled ? 1 : 0);
        autoMarkReadChanged = true;
    }

    /**
     * Sets the value of an integer attribute of this account. A null attribute is created first,
     * and one without a row is inserted, as saveSyncWindowAttribute does.
     *
     * @return the attribute given, or the one created
     */
    private AccountAttributeValue storeAttribute(AccountAttributeValue attribute, String pimType, String name,
            Object value) {
        if (attribute == null) {
            attribute = new AccountAttributeValue();
            attribute.accountKey = account.pimAccountId;
            attribute.pimType = pimType;
            attribute.name = name;
            attribute.valueType = 1;
        }
        attribute.setValue(value);
        // A rowId of 0 or less means the attribute has no stored row, so it is inserted right
        // away, outside the batched AccountAttributes.save.
        if (attribute.rowId <= 0) {
            attribute.insert(context);
        }
        return attribute;
    }

    /**
     * Used when the package in HUB_PACKAGE_NAME handles notification channels. The compat category
     * is removed and the single channel_settings row opens the system channel settings through
     * openNotificationChannelSettings.
     */
    private void setupChannelSettingsPrefs() {
        notificationChannelsCategory.setEnabled(true);
        getPreferenceScreen().removePreference(notificationsCategory);

        final Preference channelSettings = findPreference("channel_settings");
        channelSettings.setEnabled(true);
        channelSettings.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openNotificationChannelSettings();
                        return true;
                    }
                }
        );
    }

    /**
     * Clears the bit, then sets it from the new value. For example, flags 0x4100 with "false"
     * become 0x4000, and with "true" stay 0x4100.
     */
    private void setBackgroundAttachments(Object newValue) {
        // 0x100: background attachments flag
        int flags = account.getFlags();
        flags &= ~0x100;
        flags |= Boolean.parseBoolean(newValue.toString()) ? 0x100 : 0;
        account.setFlags(flags);
    }

    /**
     * The compat category is disabled until loadNotificationSettingsAsync finishes and
     * applyNotificationRingtone enables it again, because the notification attributes are still
     * null until then.
     */
    private void setupNotificationPrefsCompat() {
        notificationsCategory.setEnabled(false);
        getPreferenceScreen().removePreference(notificationChannelsCategory);

        notificationsEnabledPref = (SwitchPreference) findPreference("notifications-enabled");
        notificationsEnabledPref.setOnPreferenceChangeListener(this);

        setupRingtonePref();
        setupVibratePref();
        setupLedPrefs();

        headsUpPref = (SwitchPreference) findPreference("notification-heads-up-notifications");
        headsUpPref.setOnPreferenceChangeListener(this);
        loadNotificationSettingsAsync();
    }

    /**
     * Asks the package manager whether the package in HUB_PACKAGE_NAME has an activity for this
     * action. If one resolves, channel settings are used; otherwise the compat rows are.
     * getActivity must be non-null here.
     */
    private void setupNotificationChannels() {
        final Intent intent = new Intent("com.garrobex.intent.action.PIM_ACTION_SUPPORTS_NOTIFICATION_CHANNELS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(HUB_PACKAGE_NAME);

        final PackageManager pm = getActivity().getPackageManager();
        if (intent.resolveActivity(pm) != null) {
            setupChannelSettingsPrefs();
        } else {
            setupNotificationPrefsCompat();
        }
    }

    /**
     * findIndexOfValue returns -1 for a value not in the list, which would make the entries lookup
     * throw, so the value must come from the list's own entry values.
     */
    private void setCalendarSyncTimeframe(Object newValue) {
        final String lookbackString = newValue.toString();
        final int index = calendarSyncTimeframePref.findIndexOfValue(lookbackString);
        calendarSyncTimeframePref.setSummary(calendarSyncTimeframePref.getEntries()[index]);
        calendarSyncTimeframePref.setValue(lookbackString);
        account.setCalendarSyncLookback(Integer.parseInt(lookbackString));
    }

    /**
     * The order matters: updateNotificationsEnabled may hide the section before the other rows are
     * filled. applyRingtone writes SoundEnabled and SoundUri through putNotificationAttribute, so
     * loading alone marks settings dirty and those two are saved on the next pause. The category
     * is enabled last.
     */
    private void applyNotificationRingtone(Uri uri) {
        updateNotificationsEnabled();
        applyRingtone(uri);
        updateHeadsUpPref();
        updateVibrationPref();
        updateLedPrefs();
        notificationsCategory.setEnabled(true);
    }

    /**
     * Same clear-then-set pattern as setBackgroundAttachments, on bit 0x4000.
     */
    private void setDownloadBodyWhileRoaming(Object newValue) {
        // 0x4000: download body while roaming flag
        int flags = account.getFlags();
        flags &= ~0x4000;
        flags |= Boolean.parseBoolean(newValue.toString()) ? 0x4000 : 0;
        account.setFlags(flags);
    }

    /**
     * Only accounts of type "com.garrobex.email.unified" get any notification section. For other
     * types both categories go, and the notification rows stay null. The null-tolerant
     * setPreferenceEnabled relies on that.
     */
    private void setupNotificationsPrefs() {
        // findPreference results are kept even if removed below; setNotificationsSectionVisible
        // and setupLedPrefs work on notificationsCategory.
        notificationsCategory = (PreferenceCategory) findPreference("account_notifications_compat");
        notificationChannelsCategory = (PreferenceCategory) findPreference("account_notification_channels");
        if ("com.garrobex.email.unified".equals(serviceInfo.accountType)) {
            setupNotificationChannels();
        } else {
            getPreferenceScreen().removePreference(notificationsCategory);
            getPreferenceScreen().removePreference(notificationChannelsCategory);
        }
    }

    /**
     * Same clear-then-set pattern as setBackgroundAttachments, on bit 0x8000.
     */
    private void setDownloadImages(Object newValue) {
        // 0x8000: download images flag
        int flags = account.getFlags();
        flags &= ~0x8000;
        flags |= Boolean.parseBoolean(newValue.toString()) ? 0x8000 : 0;
        account.setFlags(flags);
    }

    /**
     * Called when the user makes a change to a preference in the UI. The account is persisted
     * after every change.
     * @param preference The changed preference
     * @param newValue The new value
     * @return True if the new value is valid.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Dispatches on the preference key. The keys must match the XML, and an unknown key is
        // only logged but still triggers a save.
        String key = preference.getKey();
        if ("account_description".equals(key)) {
            setAccountDescription(newValue);
        } else if ("account_email_check_frequency".equals(key)) {
            setCheckFrequency(newValue);
        } else if ("account_email_use_push".equals(key)) {
            setPushEnabled(newValue);
        } else if ("account_email_sync_timeframe".equals(key)) {
            setSyncTimeframe(newValue);
        } else if ("account_email_sync_count".equals(key)) {
            setSyncCount(newValue);
        } else if ("account_calendar_sync_timeframe".equals(key)) {
            setCalendarSyncTimeframe(newValue);
        } else if ("account_signature".equals(key) || "account_reply_signature".equals(key)) {
            setSignature(newValue, key);
        } else if ("account_name".equals(key)) {
            setAccountName(newValue);
        } else if ("account_background_attachments".equals(key)) {
            setBackgroundAttachments(newValue);
        } else if ("account_download_body_while_roaming".equals(key)) {
            setDownloadBodyWhileRoaming(newValue);
        } else if ("account_download_images".equals(key)) {
            setDownloadImages(newValue);
        } else if ("account_sync_email".equals(key)) {
            // Email, notes and tasks go through SyncHelper, while contacts and calendar call
            // ContentResolver.setSyncAutomatically directly. Each takes the switch value through
            // toString and parseBoolean.
            SyncHelper.setSyncEnabled(androidAccount, MessageContract.AUTHORITY,
                    Boolean.parseBoolean(newValue.toString()));
        } else if ("account_sync_contacts".equals(key)) {
            ContentResolver.setSyncAutomatically(androidAccount, "com.android.contacts",
                    Boolean.parseBoolean(newValue.toString()));
        } else if ("account_sync_calendar".equals(key)) {
            ContentResolver.setSyncAutomatically(androidAccount, "com.android.calendar",
                    Boolean.parseBoolean(newValue.toString()));
        } else if ("account_sync_notes".equals(key)) {
            SyncHelper.setSyncEnabled(androidAccount, "com.garrobex.note.provider",
                    Boolean.parseBoolean(newValue.toString()));
        } else if ("account_sync_tasks".equals(key)) {
            SyncHelper.setSyncEnabled(androidAccount, "com.garrobex.task.provider",
                    Boolean.parseBoolean(newValue.toString()));
        } else if ("notifications-enabled".equals(key)) {
            // Switch preferences deliver a Boolean, so the cast is safe for these keys. The value
            // is stored as "1" or "0", the form updateNotificationsEnabled reads back.
            putNotificationAttribute("NotificationsEnabled", ((Boolean) newValue) ? "1" : "0");
            setNotificationsSectionVisible((Boolean) newValue);
        } else if ("notification-heads-up-notifications".equals(key)) {
            putNotificationAttribute("HeadsUp", ((Boolean) newValue) ? "1" : "0");
        } else if ("notification-vibrate".equals(key)) {
            // VibrationCount keeps the list value as given, and VibrationEnabled is derived from
            // it: "0" gives "0", and any other value, for example "3", gives "1".
            putNotificationAttribute("VibrationCount", newValue);
            putNotificationAttribute("VibrationEnabled", newValue.equals("0") ? "0" : "1");
        } else if ("pulse-notification-light-enabled".equals(key)) {
            setLedEnabled(newValue);
        } else if ("font_family".equals(key)) {
            setFontFamily(newValue);
        } else if ("font_size".equals(key)) {
            setFontSize(newValue);
        } else if ("receipts_request".equals(key)) {
            // MultiSelectListPreference delivers a Set, and the cast assumes it is a HashSet.
            @SuppressWarnings("unchecked")
            HashSet<String> newSelection = (HashSet<String>) newValue;
            applyReceiptSelection(newSelection);
        } else if ("receipts_send".equals(key)) {
            setReadReceiptSend((String) newValue);
        } else if ("auto_mark_read".equals(key)) {
            setAutoMarkRead((Boolean) newValue);
        } else if ("use_classification".equals(key)) {
            setClassificationEnabled((Boolean) newValue);
        } else {
            Logger2.error(BuildFlags.TAG, "Unhandled preference key/value: %s %s", key, newValue.toString());
        }
        // Saves after every handled key. When setSyncTimeframe opened a confirmation dialog, the
        // lookback has not changed yet, so this save leaves it as it was.
        saveAccountChanges();

        // Returning true lets the preference keep the new value. For the sync timeframe,
        // cancelling the dialog puts the old value back through setValue.
        return true;
    }

    private void setFontFamily(Object newValue) {
        fontFamilyPref.setValue(newValue.toString());
        fontFamilyPref.setSummary(fontFamilyPref.getEntry());
        putFontAttribute("FontFamily", newValue);
    }

    /**
     * For a service that syncs only email, "-1" turns email sync off and leaves the stored
     * interval alone, while any other value turns sync on and stores the minutes. For example,
     * "15" turns sync on with interval 15. Services that also sync other data store the value,
     * including -1, as the interval.
     */
    private void setCheckFrequency(Object newValue) {
        final String checkString = newValue.toString();
        final int index = checkFrequencyPref.findIndexOfValue(checkString);
        checkFrequencyPref.setSummary(checkFrequencyPref.getEntries()[index]);
        checkFrequencyPref.setValue(checkString);

        final int frequencyMinutes = Integer.parseInt(checkFrequencyPref.getValue());
        if (!serviceInfo.supportsContactsSync && !serviceInfo.supportsCalendarSync && !serviceInfo.supportsTasksSync
                && !serviceInfo.supportsNotesSync) {
            // -1 means "never"
            if (frequencyMinutes == -1) {
                SyncHelper.setSyncEnabled(androidAccount, MessageContract.AUTHORITY, false);
            } else {
                SyncHelper.setSyncEnabled(androidAccount, MessageContract.AUTHORITY, true);
                account.setSyncIntervalValue(Integer.parseInt(checkFrequencyPref.getValue()));
            }
        } else {
            account.setSyncIntervalValue(frequencyMinutes);
        }
    }

    /**
     * Finds the authority the account syncs. If there is none, it marks the message authority
     * syncable first. It then requests an expedited manual sync with the account-only and
     * folder-state-reset extras, the same request as requestForceSync.
     */
    private void setupManualSyncPref(Preference pref) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final String authority = SyncHelper.getSyncableProvider(androidAccount);
                final Context context = getActivity();
                final String authToUse = authority == null ? MessageContract.AUTHORITY : authority;
                if (authority == null) {
                    SyncHelper.setSyncableForAccount(context, androidAccount, authToUse, ConciergeLicenses.HUB, true);
                }
                final Bundle extras = new Bundle(3);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                extras.putBoolean("__account_only__", true);
                extras.putBoolean("__reset_folder_sync_state__", true);
                ContentResolver.requestSync(androidAccount, authToUse, extras);
                return true;
            }
        });
    }

    /**
     * Stores the chosen count through setSyncLookbackValue, so it shares the lookback field with
     * the timeframe list; only one of the two rows is ever shown.
     */
    private void setSyncCount(Object newValue) {
        final String syncCount = newValue.toString();
        final int index = syncCountPref.findIndexOfValue(syncCount);
        syncCountPref.setSummary(syncCountPref.getEntries()[index]);
        syncCountPref.setValue(syncCount);
        account.setSyncLookbackValue(Integer.parseInt(syncCount));
    }

    /**
     * The switch reflects bit 0x10000 of the account flags; without push support the row is
     * removed and never wired.
     */
    private void setupPushPref(PreferenceCategory attachmentsCategory) {
        final SwitchPreference pushPref = (SwitchPreference) findPreference("account_email_use_push");
        if (serviceInfo.supportsPush) {
            int flags = account.getFlags();
            // 0x10000: push enabled flag
            pushPref.setChecked((flags & 0x10000) != 0);
            pushPref.setOnPreferenceChangeListener(this);
        } else {
            attachmentsCategory.removePreference(pushPref);
        }
    }

    /**
     * Compares list positions, not values, so a longer window must sit at a later index. For an
     * EAS or EWS host, a move from index 1 to 3 asks for confirmation, while a move from 3 to 1
     * applies at once. An old value not in the list gives -1, so any new index counts as an
     * increase.
     */
    private void setSyncTimeframe(Object newValue) {
        final String oldSyncKey = syncTimeframePref.getValue();
        final int previousValue = syncTimeframePref.findIndexOfValue(oldSyncKey);
        final String syncKey = newValue.toString();
        final int syncTimeframeIndex = syncTimeframePref.findIndexOfValue(syncKey);

        // Check to see if the sync timeframe is being increased
        if (EmailServiceUtils.isEasOrEwsService(context,
                com.garrobex.email.provider.contract.Account.getHostAddressById(context, account.id))
                && previousValue < syncTimeframeIndex) {
            Logger2.info(BuildFlags.TAG, "sync window increased, resetting account in order to sync older emails");
            confirmSyncWindowChange(syncTimeframeIndex, syncKey, oldSyncKey);
        } else {
            applySyncTimeframe(syncTimeframeIndex, syncKey);
        }
    }

    /**
     * Opens the quick responses editor with the UI account loaded by AccountLoadTask.
     */
    private void setupQuickResponsesPref() {
        quickResponsesPref = findPreference("account_quick_responses");

        quickResponsesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                accountChanged = true;
                accountListener.onEditQuickResponses(uiAccount);
                return true;
            }
        });
    }

    /**
     * Must run before setupSyncCategory, which calls refreshSecureEmailPref. Setting the field to
     * null here makes that refresh and setPreferenceEnabled skip the row.
     */
    private void setupSecureEmailPref() {
        secureEmailPref = findPreference("secure_email");
        if (!SecureEmailHelper.isUnifiedEmailSecure(context, account)) {
            // simply remove from root, no need to remove from the category
            final PreferenceScreen root = (PreferenceScreen) findPreference("root_screen");
            root.removePreference(secureEmailPref);
            secureEmailPref = null;
        }
    }

    /**
     * The row passed in is the resync_account row; a click asks for confirmation and then requests
     * a forced sync.
     */
    private void setupRemoveAccountPref(Preference removePref) {
        removePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showResyncDialog();
                return true;
            }
        });
    }

    /**
     * Same pattern as setFontFamily: the value is set first so getEntry finds its label, then the
     * attribute is recorded as changed.
     */
    private void setFontSize(Object newValue) {
        fontSizePref.setValue(newValue.toString());
        fontSizePref.setSummary(fontSizePref.getEntry());
        putFontAttribute("FontSize", newValue);
    }

    /**
     * The whole receipts category is removed unless the account has this capability. The request
     * list relies on entry value 0 being the delivery value and 1 the read value, matching the
     * strings applyReceiptSelection looks for. The send list uses the stored int as an index,
     * defaulting to 2.
     */
    private void setupReceiptsPrefs() {
        final PreferenceCategory receiptsCategory = (PreferenceCategory) findPreference("receipts_category");

        if (!account.hasCapability(context, 140737488355328L)) {
            getPreferenceScreen().removePreference(receiptsCategory);
        } else {
            receiptsRequestPref = (MultiSelectListPreference) findPreference("receipts_request");
            receiptsSendPref = (ListPreference) findPreference("receipts_send");
            final boolean deliveryEnabledLocal = getTrackingInt("RequestDeliveryReceipts", 0) == 1;
            final boolean readEnabledLocal = getTrackingInt("RequestReadReceipts", 0) == 1;
            updateReceiptSummary(deliveryEnabledLocal, readEnabledLocal);

            final Set<String> requestValues = new HashSet<>();
            if (deliveryEnabledLocal) {
                requestValues.add(receiptsRequestPref.getEntryValues()[0].toString());
            }
            if (readEnabledLocal) {
                requestValues.add(receiptsRequestPref.getEntryValues()[1].toString());
            }

            receiptsRequestPref.setValues(requestValues);
            receiptsRequestPref.setOnPreferenceChangeListener(this);

            final int receiptSendValue = getTrackingInt("SendReadReceipts", 2);
            receiptsSendPref.setValueIndex(receiptSendValue);
            receiptsSendPref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * The trimmed name is shown and stored; a blank entry becomes an empty sender name.
     */
    private void setAccountName(Object newValue) {
        String name = newValue.toString().trim();
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        namePref.setSummary(name);
        namePref.setText(name);
        account.setSenderName(namePref.getText().trim());
    }

    /**
     * For EAS or EWS hosts, setupServerSection handles the rows. For other hosts, the incoming and
     * outgoing edit rows stay and the four service-specific rows are removed.
     */
    private void setupServerPrefs() {
        final PreferenceCategory servers = (PreferenceCategory) findPreference("account_servers");
        final Preference permissionsRefresh = findPreference("permissions_refresh");
        final Preference exchangeAccountSettings = findPreference("exchange_server");
        final Preference incomingEdit = findPreference("incoming");
        final Preference outgoingEdit = findPreference("outgoing");
        final Preference delegateManagement = findPreference("delegate_management");
        final Preference syncNow = findPreference("resync_account");
        if (EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol)) {
            setupServerSection(servers, permissionsRefresh, exchangeAccountSettings,
                    incomingEdit, outgoingEdit, delegateManagement, syncNow);
        } else {
            setupServerEditPrefs(servers, incomingEdit, outgoingEdit);
            servers.removePreference(exchangeAccountSettings);
            servers.removePreference(permissionsRefresh);
            servers.removePreference(delegateManagement);
            servers.removePreference(syncNow);
        }
    }

    /**
     * Requires notificationAttributes to be loaded and to contain the name, because the existing
     * attribute is updated in place and never created. The name is queued for the next save.
     */
    private void putNotificationAttribute(String attributeName, Object value) {
        notificationAttributes.get(attributeName).setValue(value);
        changedNotificationKeys.add(attributeName);
        settingsDirty = true;
    }

    /**
     * Set up a preference for creating a settings shortcut icon.
     */
    private void setupCreateShortcutPref() {
        // Removed when device config disables account shortcuts; otherwise a click asks
        // AccountSetupUtils to update the shortcut for this account.
        final Preference shortcutPref = findPreference("create_shortcut");
        if (DeviceConfigUtils.isAccountShortcutDisabled(context)) {
            getPreferenceScreen().removePreference(shortcutPref);
        } else {
            shortcutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AccountSetupUtils.updateHubShortcut(context, account, true);
                    return true;
                }
            });
        }
    }

    private void setLedEnabled(Object newValue) {
        // If no color is chosen yet, flipping the switch either way picks the default color. That
        // color is shown and queued as LedColour in decimal string form.
        putNotificationAttribute("LedEnabled", newValue);
        // If no color is chosen, pick the default one so enabling it does something
        if (ledColor == context.getResources().getColor(R.color.led_no_color)) {
            ledColor = context.getResources().getColor(R.color.led_default_color);
            ledColorPref.setColor(ledColor);
            putNotificationAttribute("LedColour", Integer.valueOf(ledColor).toString());
        }
    }

    /**
     * A null signature on an account without a managed signature gets a brand-dependent default. A
     * managed account keeps null here, and setupSignaturePref decides the final text.
     */
    private void initSignature() {
        String signature = account.signature;
        if (signature == null && !accountSetupInfo.mIsSignatureManaged) {
            if ("blackberry".equals(Build.BRAND)) {
                signature = getDefaultSignature();
            } else {
                signature = context.getString(R.string.default_signature);
            }
        }
        setupSignaturePref(signature);
    }

    /**
     * Same clear-then-set pattern as setBackgroundAttachments, on bit 0x10000, the bit
     * setupPushPref reads.
     */
    private void setPushEnabled(Object newValue) {
        // 0x10000: push enabled flag
        int flags = account.getFlags();
        flags &= ~0x10000;
        flags |= Boolean.parseBoolean(newValue.toString()) ? 0x10000 : 0;
        account.setFlags(flags);
    }

    /**
     * refreshSecureEmailPref runs here because setupSecureEmailPref assigns or clears
     * secureEmailPref just before, in setupAccountPrefs.
     */
    private void setupSyncCategory(PreferenceCategory syncCategory) {
        emailSyncPref = (SwitchPreference) findPreference("account_sync_email");
        emailSyncPref.setOnPreferenceChangeListener(this);
        refreshSecureEmailPref();
        setupSyncPrefs(syncCategory);
        setupContactsCalendarSync(syncCategory);
    }

    /**
     * Maps the chosen values to 1 or 0 ints. For example, {"receipt_value_read"} gives delivery 0
     * and read 1, the "read" summary, and two tracking attributes queued for saving.
     */
    private void applyReceiptSelection(HashSet<String> newSelection) {
        final int deliveryEnabled = newSelection.contains("receipt_value_delivery") ? 1 : 0;
        final int readEnabled = newSelection.contains("receipt_value_read") ? 1 : 0;
        updateReceiptSummary(deliveryEnabled != 0, readEnabled != 0);
        putTrackingAttribute("RequestDeliveryReceipts", deliveryEnabled);
        putTrackingAttribute("RequestReadReceipts", readEnabled);
    }

    /**
     * Set up a preference that handles the dynamic setting of a text color attribute.
     *
     * @param key The key to setup
     */
    private void setupTextColorPref(String key) {
        String fontAttr;
        // Only these two keys are handled; the field is assigned here and the same row is fetched
        // again below through the shared pref variable.
        if ("text_color_new_mail".equals(key)) {
            textColorNewMailPref = (ColorPreferenceCompat) findPreference("text_color_new_mail");
            fontAttr = "TextColorNewMail";
        } else if ("text_color_reply_or_forward_mail".equals(key)) {
            textColorReplyPref = (ColorPreferenceCompat) findPreference("text_color_reply_or_forward_mail");
            fontAttr = "TextColorReplyOrForwardMail";
        } else {
            Logger2.warn(BuildFlags.TAG, "%s does not exist", key);
            return;
        }

        final ColorPreferenceCompat pref = (ColorPreferenceCompat) findPreference(key);
        pref.setOnPreferenceChangeListener(this);
        final AccountAttributeValue accountAttr = fontAttributes.get(fontAttr);
        if (accountAttr != null && accountAttr.valueBytes != null) {
            // Colors are stored as decimal strings and parsed back with Integer.parseInt.
            pref.setColor(Integer.parseInt(new String(accountAttr.valueBytes)));
        } else {
            Logger2.warn(BuildFlags.TAG, "mAccountFontAttributes: %s is null", fontAttr);
        }

        setupTextColorClick(pref);
    }

    private void setReadReceiptSend(String newValue) {
        // Stores the list index, not the value string, so it matches the setValueIndex read in
        // setupReceiptsPrefs.
        int sendReceiptValue = receiptsSendPref.findIndexOfValue(newValue);
        putTrackingAttribute("SendReadReceipts", sendReceiptValue);
    }

    /**
     * The switch is shown only for EAS or EWS hosts whose unified AccountValue, found by the email
     * address, reports the capability. Its checked state comes from the account's own capability
     * bit, not from the AccountValue's.
     */
    private void setupClassificationPref() {
        classificationPref = (SwitchPreference) findPreference("use_classification");
        boolean isServerSideClassification = false;
        if (EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol)) {
            final String foundMailBoxName = account.getEmailAddress();
            if (foundMailBoxName != null) {
                AccountValue accountValue = AccountValue.findByNameAndType(context,
                        foundMailBoxName,
                        "com.garrobex.email.unified");

                if (accountValue != null) {
                    isServerSideClassification = accountValue.hasCapability(2251799813685248L);
                }
            }
        }
        if (isServerSideClassification) {
            classificationPref.setOnPreferenceChangeListener(this);
            classificationPref.setChecked(account.hasCapability(context, 2251799813685248L));
        } else {
            classificationPref.setVisible(false);
        }
    }

    private void setSignature(Object newValue, String key) {
        String signature = newValue.toString();
        // Whitespace-only input becomes an empty signature. The summary is built from the original
        // text before the preference is updated.
        if (signature.trim().isEmpty()) {
            signature = "";
        }
        CharSequence summary = SpanUtils.textToHtml(signature, true);
        if ("account_reply_signature".equals(key)) {
            // Update the backing Preference so that the updated signature is persisted
            replySignaturePref.setText(signature);

            updateReplySignatureSummary(summary);
            account.setReplySignatureValue(signature);
        } else {
            // Update the backing Preference so that the updated signature is persisted
            signaturePref.setText(signature);
            if (TextUtils.isEmpty(summary)) {
                summary = context.getString(R.string.empty_signature);
            }
            signaturePref.setSummary(summary);
            account.setSignatureValue(signature);
            // The main signature changes what the reply row shows, so the reply summary is rebuilt
            // after signaturePref has its new text and summary.
            updateReplySignatureSummary(replySignaturePref.getSummary());
        }
    }

    private void updateVibrationPref() {
        // vibratePref is null when the device has no vibrator, and then nothing is restored.
        if (vibratePref != null) {
            final AccountAttributeValue accountAttr = notificationAttributes.get("VibrationCount");
            if (accountAttr != null && accountAttr.valueBytes != null) {
                vibratePref.setValue(new String(accountAttr.valueBytes));
            } else {
                Logger2.warn(BuildFlags.TAG, "mAccountNotificationAttributes: ATT_NAME_VIBRATION_COUNT is null");
            }
        }
    }

    /**
     * Same rules as putNotificationAttribute, except that a missing attribute is inserted first,
     * as saveSyncWindowAttribute does.
     */
    private void putTrackingAttribute(String attributeName, Object value) {
        // The attribute storeAttribute returns is put back into the map, so a newly created one is
        // reused by getTrackingInt and the next change.
        trackingAttributes.put(attributeName,
                storeAttribute(trackingAttributes.get(attributeName), "tracking", attributeName, value));
        changedTrackingKeys.add(attributeName);
        settingsDirty = true;
    }

    /**
     * A blank description falls back to the email address. When the text differs from the stored
     * display name, updateShortcutOnly runs before the rename and updateAccountShortcut after it,
     * and the activity title follows the new name.
     */
    private void setAccountDescription(Object newValue) {
        boolean notifyDescriptionChanged = false;
        String description = newValue.toString().trim();
        if (TextUtils.isEmpty(description)) {
            description = account.emailAddress;
        }
        descriptionPref.setSummary(description);
        descriptionPref.setText(description);
        if (!descriptionPref.getText().equals(account.displayName)) {
            AccountSetupUtils.updateShortcutOnly(context, account, false);
            notifyDescriptionChanged = true;
        }
        account.setDisplayName(descriptionPref.getText().trim());
        if (notifyDescriptionChanged) {
            AccountSetupUtils.updateAccountShortcut(context, account, false);
            getActivity().setTitle(account.getDisplayName());
        }
    }

    /**
     * Ask the user to confirm a resync of the account.
     */
    private void showResyncDialog() {
        new AlertDialog.Builder(getContext()).setTitle(R.string.resync_account_title).setIcon(R.drawable.ic_dialog_alert)
                .setMessage(R.string.resync_account_message).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                requestForceSync();
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The capability is saved at once through saveCapabilities, apart from the account row written
     * by saveAccountChanges.
     */
    private void setClassificationEnabled(boolean enabled) {
        account.setCapabilityFlag(context, enabled, 2251799813685248L);
        account.saveCapabilities(context);
    }

    /**
     * Requires the SoundUri attribute to be loaded. An empty stored URI sends no existing-URI
     * extra. The extras are the RingtoneManager picker extras written out, and TYPE 2 is
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private void launchRingtonePicker() {
        final Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        final String ringtoneUri = new String(notificationAttributes.get("SoundUri").valueBytes);
        if (!TextUtils.isEmpty(ringtoneUri)) {
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(ringtoneUri));
        }
        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
        intent.putExtra("android.intent.extra.ringtone.DEFAULT_URI", Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
        intent.putExtra("android.intent.extra.ringtone.TYPE", 2);
        startActivityForResult(intent, REQUEST_RINGTONE);
    }

    /**
     * If no provider is syncable for the account, the message authority is marked syncable first
     * so the requested sync has a target.
     */
    private void requestForceSync() {
        String authority = SyncHelper.getSyncableProvider(androidAccount);
        final Context context = getContext();
        if (authority == null) {
            authority = MessageContract.AUTHORITY;
            SyncHelper.setSyncableForAccount(context, androidAccount, authority, ConciergeLicenses.HUB, true);
        }
        final Bundle extras = new Bundle(4);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean("__account_only__", true);
        extras.putBoolean("__reset_folder_sync_state__", true);
        ContentResolver.requestSync(androidAccount, authority, extras);
    }

    /**
     * Show a dialog warning the user about the impact of a sync window increase and reset the account.
     * @param syncTimeframeIndex The index of the updated value
     * @param syncKey The updated value
     * @param oldSyncKey The previous value
     */
    private void confirmSyncWindowChange(
            final int syncTimeframeIndex, final String syncKey, final String oldSyncKey) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.sync_window_change).setIcon(R.drawable.ic_dialog_alert)
                .setMessage(R.string.sync_window_change_warning).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // update account and attributes in settings ui
                applySyncTimeframe(syncTimeframeIndex, syncKey);
                // persist account and attributes
                saveAccountChanges();
                // also do a force sync
                requestForceSync();
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // set the ui back to the previous value
                syncTimeframePref.setValue(oldSyncKey);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Writes the account row and its details first, then sends all queued notification, font,
     * tracking and auto-mark-read attributes in one batch if any exist. It ends by bringing the
     * SyncWindow attribute in line with the lookback.
     */
    private void saveAccountChanges() {
        final ContentValues cv = AccountSetupUtils.getAccountValues(account);
        account.update(context, cv);
        AccountSetupUtils.updateAccountDetails(context, account);

        final ArrayList<AccountAttributeValue> updates = new ArrayList<>();
        collectNotificationAttributes(updates);
        collectFontAttributes(updates);
        collectTrackingAttributes(updates);
        collectAutoMarkReadAttribute(updates);
        if (updates.size() > 0) {
            AccountAttributes.save(context,
                    account.pimAccountId,
                    updates);
        }

        saveSyncWindowAttribute();
    }

    /**
     * Stores the list and type on the account and saves at once. A type of 0 shows the disabled
     * summary instead of the list.
     */
    private void setAutoAddAddresses(final int type, final String addresses) {
        account.setAutomaticAddList(addresses);
        account.setAutomaticAddFieldType(type);
        // 0 means automatic adding is disabled
        if (account.getAutomaticAddFieldType() == 0) {
            automaticAddAddressesPref.setSummary(R.string.automatic_add_addresses_disabled_summary);
        } else {
            automaticAddAddressesPref.setSummary(addresses);
        }
        saveAccountChanges();
    }

    /**
     * When a managed, non-empty signature exists, the reply row shows that signature, keeps the
     * given summary and only shows a toast. Otherwise it shows the account's reply signature with
     * a summary built from it, or a null summary when there is none.
     */
    private void setupReplySignaturePref(String summary) {
        replySignaturePref = (EditReplySignatureDialogPreference) findPreference("account_reply_signature");
        String signature = account.signature;
        if (accountSetupInfo.mIsSignatureManaged && signature != null && !signature.isEmpty()) {
            replySignaturePref.setShowToastOnly(true);
        } else {
            signature = account.replySignature;
            if (signature != null) {
                summary = SpanUtils.textToHtml(signature, true).toString();
            } else {
                summary = null;
            }
        }
        replySignaturePref.setText(signature);
        updateReplySignatureSummary(summary);
        replySignaturePref.setOnPreferenceChangeListener(this);
    }

    /**
     * The reply row's summary depends on the main signature's current text and summary as well as
     * its own row summary.
     */
    private void updateReplySignatureSummary(CharSequence rowSummary) {
        replySignaturePref.updateSummary(signaturePref.getText(),
                signaturePref.getSummary(),
                rowSummary);
    }

    private void updateReceiptSummary(
            final boolean delivery,
            final boolean read) {
        // Four cases: both requested, delivery only, read only, or none, each with its own summary
        // string.
        if (delivery) {
            if (read) {
                receiptsRequestPref.setSummary(R.string.read_receipts_summary_both);
            } else {
                receiptsRequestPref.setSummary(R.string.read_receipts_summary_delivery);
            }
        } else {
            if (read) {
                receiptsRequestPref.setSummary(R.string.read_receipts_summary_read);
            } else {
                receiptsRequestPref.setSummary(R.string.read_receipts_summary_none);
            }
        }
    }

    /**
     * Left empty because the preferences depend on the loaded account; applyLoadedAccount inflates
     * them with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * Each queued name must exist in fontAttributes; putFontAttribute only queues names it has
     * already updated there.
     */
    private void collectFontAttributes(ArrayList<AccountAttributeValue> updates) {
        for (String attributeName : changedFontKeys) {
            updates.add(fontAttributes.get(attributeName));
        }
    }

    /**
     * Set the given ringtone URI in the corresponding attribute and preference. If the URI is null,
     * the preference label is set to "Silent".
     *
     * @param ringtoneUri The chosen ringtone's URI, or {@code null} for silent
     */
    private void applyRingtone(final Uri ringtoneUri) {
        String ringtoneUriString;
        if (ringtoneUri != null) {
            ringtoneUriString = ringtoneUri.toString();
            ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
        } else {
            ringtone = null;
            ringtoneUriString = "";
        }
        // SoundEnabled is stored as a Boolean, and SoundUri is an empty string for silent, which
        // launchRingtonePicker then treats as no existing URI.
        putNotificationAttribute("SoundEnabled",
                (ringtoneUri != null));

        putNotificationAttribute("SoundUri",
                ringtoneUriString);

        final String name;
        if (ringtone != null) {
            name = ringtone.getTitle(context);
        } else {
            name = context.getString(R.string.silent_ringtone);
        }
        ringtonePref.setSummary(name);
    }

    /**
     * Shared by the direct path in setSyncTimeframe and the confirmed path in
     * confirmSyncWindowChange, so both update the summary, value and account lookback the same
     * way.
     */
    private void applySyncTimeframe(final int syncTimeframeIndex, final String syncKey) {
        syncTimeframePref.setSummary(syncTimeframePref.getEntries()[syncTimeframeIndex]);
        syncTimeframePref.setValue(syncKey);
        account.setSyncLookbackValue(Integer.parseInt(syncKey));
    }

    /**
     * Each queued name must exist in notificationAttributes; putNotificationAttribute only queues
     * names it has already updated there.
     */
    private void collectNotificationAttributes(ArrayList<AccountAttributeValue> updates) {
        for (String attributeName : changedNotificationKeys) {
            updates.add(notificationAttributes.get(attributeName));
        }
    }

    /**
     * A managed, non-empty account signature replaces the given text and makes the row toast-only.
     * An empty signature shows the empty_signature string as its summary. The reply row is set up
     * last because it needs this row's text and summary.
     */
    private void setupSignaturePref(String signature) {
        signaturePref = (EditSignatureDialogPreference) findPreference("account_signature");
        if (accountSetupInfo.mIsSignatureManaged) {
            final String enforcedSignature = account.signature;
            if (enforcedSignature != null && !enforcedSignature.isEmpty()) {
                signature = account.signature;
                signaturePref.setShowToastOnly(true);
            }
        }
        signaturePref.setText(signature);
        String summary = SpanUtils.textToHtml(signature, true).toString();
        if (TextUtils.isEmpty(signature)) {
            summary = context.getString(R.string.empty_signature);
        }
        signaturePref.setSummary(summary);
        signaturePref.setOnPreferenceChangeListener(this);
        setupReplySignaturePref(summary);
    }

    /**
     * The host activity must be a CompatToolbarActivity, and the subtitle comes from
     * PROTOCOL_LABEL_IDS using the account's host address.
     */
    private void updateActionBarTitle() {
        getActivity().setTitle(account.getDisplayName());
        final CompatToolbarActivity a = (CompatToolbarActivity) getActivity();
        final int protocolLabelId = PROTOCOL_LABEL_IDS.get(account.getHostAddress(getActivity()));
        a.setSubtitleFromResource(protocolLabelId);
    }

    private void collectTrackingAttributes(ArrayList<AccountAttributeValue> updates) {
        for (String attributeName : changedTrackingKeys) {
            updates.add(trackingAttributes.get(attributeName));
        }
    }

    /**
     * The summary shows the list only when the field type is not 0 and a list exists. The picker
     * gets the account in SetupData and answers with REQUEST_AUTOMATIC_REPLY_FIELD.
     */
    private void setupAutoAddPref() {
        automaticAddAddressesPref = findPreference("account_automatic_add_addresses");

        if (account.getAutomaticAddFieldType() != 0 && account.getAutomaticAddList() != null) {
            automaticAddAddressesPref.setSummary(account.getAutomaticAddList());
        }
        automaticAddAddressesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                accountChanged = true;
                final Intent i = new Intent(getActivity(), AccountSettingsAutomaticAddAddressesActivity.class);
                i.putExtra("setup_data", new SetupData(3, account));
                startActivityForResult(i, REQUEST_AUTOMATIC_REPLY_FIELD);
                return true;
            }
        });
    }

    /**
     * Unlike the key sets, this flag is cleared here, so the attribute goes into one batch per
     * change.
     */
    private void collectAutoMarkReadAttribute(ArrayList<AccountAttributeValue> updates) {
        if (autoMarkReadChanged) {
            updates.add(autoMarkReadAttribute);
            autoMarkReadChanged = false;
        }
    }

    private void setupAutoMarkReadPref() {
        autoMarkReadPref = (SwitchPreference) findPreference("auto_mark_read");
        autoMarkReadPref.setOnPreferenceChangeListener(this);
        final boolean autoMarkAsReadEnabled = isAutoMarkReadEnabled();
        autoMarkReadPref.setChecked(autoMarkAsReadEnabled);
        autoMarkReadPref.setSummary(R.string.automatic_mark_message_read_description);
    }

    /**
     * The stored value must be an Integer for the cast to work; a missing attribute returns the
     * default, for example 2 for SendReadReceipts.
     */
    private int getTrackingInt(String key, int defaultValue) {
        final AccountAttributeValue attribute = trackingAttributes.get(key);
        if (attribute != null) {
            return (Integer) attribute.getValue();
        }
        return defaultValue;
    }

    /**
     * A missing attribute counts as enabled. The value is compared with Integer 1, so only an
     * integer 1 counts as on.
     */
    private boolean isAutoMarkReadEnabled() {
        return autoMarkReadAttribute != null ? autoMarkReadAttribute.getValue().equals(1) : true;
    }

    /**
     * The row is kept only when the account has this capability; its click opens the automatic
     * replies screen through the listener.
     */
    private void setupAutoRepliesPref() {
        automaticRepliesPref = findPreference("account_automatic_replies");

        if (account.hasCapability(context, 64L)) {
            automaticRepliesPref.setOnPreferenceChangeListener(this);

            automaticRepliesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    accountChanged = true;
                    accountListener.onAutomaticRepliesSettings(account);
                    return true;
                }
            });
            automaticRepliesAvailable = true;
        } else {
            automaticRepliesAvailable = false;
            getPreferenceScreen().removePreference(automaticRepliesPref);
        }
    }

    /**
     * Applies only when forced, as in setup, or when the syncable state changed, as seen from
     * onResume. Email sync off disables every email-dependent row and unchecks the sync switch.
     * Email sync on enables them and copies getSyncAutomatically into the switch. Automatic
     * replies also need automaticRepliesAvailable to be enabled.
     */
    private void applyEmailSyncEnabled(final boolean force, final boolean updatedState) {
        if (force || updatedState != emailSyncEnabled) {
            emailSyncEnabled = updatedState;
            setPreferenceEnabled(quickResponsesPref, emailSyncEnabled);
            if (automaticRepliesPref != null) {
                automaticRepliesPref.setEnabled(emailSyncEnabled && automaticRepliesAvailable);
                automaticRepliesPref.setSelectable(emailSyncEnabled);
            }
            setPreferenceEnabled(syncTimeframePref, emailSyncEnabled);
            setPreferenceEnabled(downloadBodyWhileRoamingPref, emailSyncEnabled);
            setPreferenceEnabled(vibratePref, emailSyncEnabled);
            setPreferenceEnabled(notificationsEnabledPref, emailSyncEnabled);
            setPreferenceEnabled(ringtonePref, emailSyncEnabled);
            setPreferenceEnabled(ledColorPref, emailSyncEnabled);
            setPreferenceEnabled(ledEnabledPref, emailSyncEnabled);
            setPreferenceEnabled(headsUpPref, emailSyncEnabled);
            setPreferenceEnabled(folderSyncPref, emailSyncEnabled);
            setPreferenceEnabled(secureEmailPref, emailSyncEnabled);
            if (emailSyncPref != null) {
                if (!emailSyncEnabled) {
                    // Disable the sync refresh setting, because email sync is turned off
                    emailSyncPref.setChecked(false);
                } else {
                    // Make sure sync refresh setting matches system state
                    final boolean syncAutomatically = ContentResolver.getSyncAutomatically(androidAccount,
                            MessageContract.AUTHORITY);
                    emailSyncPref.setChecked(syncAutomatically);
                }
                setPreferenceEnabled(emailSyncPref, emailSyncEnabled);
            }
        }
    }

    private void setupContactsCalendarSync(PreferenceCategory category) {
        // is the provider syncable
        boolean isSyncable;
        // is sync enabled ( or possibly would be if connected ) for this account
        boolean isSyncAutomatically;
        // true if everything is enabled
        boolean state;
        final SwitchPreference contactsPref = (SwitchPreference) findPreference("account_sync_contacts");
        if (serviceInfo.supportsContactsSync && account.hasCapability(context, 2L)) {
            // getIsSyncable is above 0 for a syncable provider, 0 for not syncable and below 0 for
            // unknown. The row is enabled only when syncable, and checked only when it is both
            // syncable and set to sync automatically.
            isSyncable = ContentResolver.getIsSyncable(androidAccount, "com.android.contacts") > 0;
            isSyncAutomatically = ContentResolver.getSyncAutomatically(androidAccount, "com.android.contacts");
            state = isSyncable && isSyncAutomatically;
            // Disable or enable the setting depending on the state of the properties
            contactsPref.setEnabled(isSyncable);
            // make sure the summary is correct
            contactsPref.setChecked(state);
            contactsPref.setOnPreferenceChangeListener(this);
        } else {
            category.removePreference(contactsPref);
        }
        final SwitchPreference calendarPref = (SwitchPreference) findPreference("account_sync_calendar");
        // Same rules as contacts, for the calendar authority and capability 1.
        if (serviceInfo.supportsCalendarSync && account.hasCapability(context, 1L)) {
            isSyncable = ContentResolver.getIsSyncable(androidAccount, "com.android.calendar") > 0;
            isSyncAutomatically = ContentResolver.getSyncAutomatically(androidAccount, "com.android.calendar");
            state = isSyncable && isSyncAutomatically;
            // Disable or enable the setting depending on the state of the properties
            calendarPref.setEnabled(isSyncable);
            // make sure the summary is correct
            calendarPref.setChecked(state);
            calendarPref.setOnPreferenceChangeListener(this);
        } else {
            category.removePreference(calendarPref);
        }
    }

    /**
     * Same pattern as applyEmailSyncEnabled, limited to the notes switch; a null notesSyncPref
     * means the row was removed.
     */
    private void applyNotesSyncEnabled(boolean force, boolean updatedState) {
        if (force || updatedState != notesSyncEnabled) {
            notesSyncEnabled = updatedState;
            if (notesSyncPref != null) {
                if (!notesSyncEnabled) {
                    // Disable the sync refresh setting, the provider is not enabled
                    notesSyncPref.setChecked(false);
                } else {
                    // Make sure sync refresh setting matches system state
                    final boolean syncAutomatically = ContentResolver.getSyncAutomatically(androidAccount,
                            "com.garrobex.note.provider");
                    notesSyncPref.setChecked(syncAutomatically);
                }
                setPreferenceEnabled(notesSyncPref, notesSyncEnabled);
            }
        }
    }

    private void setupCalendarSyncTimeframe(PreferenceCategory category, Policy policy) {
        calendarSyncTimeframePref = (ListPreference) findPreference("account_calendar_sync_timeframe");
        // The row is removed only when the service offers no calendar lookback and the account
        // lacks calendar capability. A null policy gives a limit of 0.
        if (!serviceInfo.offerCalendarLookback && !account.hasCapability(context, 1L)) {
            category.removePreference(calendarSyncTimeframePref);
        } else {
            int maxLookback = policy != null ? policy.maxCalendarLookback : 0;
            ListPrefPopulator.populateCalendarLookback(context, calendarSyncTimeframePref, maxLookback,
                    account.getCalendarSyncLookback(), EmailServiceUtils.isEasOrEwsService(context,
                            com.garrobex.email.provider.contract.Account.getHostAddressById(context, account.id)));
            calendarSyncTimeframePref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Accepts null so callers can pass rows that were removed or never set up.
     */
    private void setPreferenceEnabled(final Preference p, boolean enabled) {
        if (p != null) {
            p.setEnabled(enabled);
            p.setSelectable(enabled);
        }
    }

    /**
     * The picker gets the current color and returns it under the same extra. The request code
     * follows the row key, so onActivityResult updates the matching row; any other key gets -1,
     * which no case handles.
     */
    private void setupTextColorClick(final ColorPreferenceCompat pref) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int currentColor = pref.getColor();
                final Intent i = new Intent(context, TextColorPickerActivity.class);
                i.setAction("com.garrobex.email.activity.setup.PICK_TEXT_COLOR");
                i.putExtra("support_nocolor", false);
                i.putExtra("TextColorPickerActivity.CurrentTextColor", currentColor);
                i.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
                        ThemeManager.getInstance(requireActivity()).getCurrentFlavour());
                final int requestCode;
                if ("text_color_new_mail".equals(pref.getKey())) {
                    requestCode = REQUEST_NEW_MAIL_TEXT_COLOR;
                } else if ("text_color_reply_or_forward_mail".equals(pref.getKey())) {
                    requestCode = REQUEST_REPLY_OR_FORWARD_TEXT_COLOR;
                } else {
                    requestCode = -1;
                }
                startActivityForResult(i, requestCode);
                return true;
            }
        });
    }

    private void applyTasksSyncEnabled(boolean force, boolean updatedState) {
        if (force || updatedState != tasksSyncEnabled) {
            tasksSyncEnabled = updatedState;
            if (tasksSyncPref != null) {
                if (!tasksSyncEnabled) {
                    // Disable the sync refresh setting, the provider is not enabled
                    tasksSyncPref.setChecked(false);
                } else {
                    // Make sure sync refresh setting matches system state
                    final boolean syncAutomatically = ContentResolver.getSyncAutomatically(androidAccount,
                            "com.garrobex.task.provider");
                    tasksSyncPref.setChecked(syncAutomatically);
                }
                setPreferenceEnabled(tasksSyncPref, tasksSyncEnabled);
            }
        }
    }

    private void setupContactsFolderSync(PreferenceCategory category) {
        final Preference contactsFoldersPref = findPreference("account_contacts_folder_sync_settings");
        // findPreference may return null here, so the listener is attached only when the row
        // exists.
        if (EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol)) {
            if (contactsFoldersPref != null) {
                contactsFoldersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        accountChanged = true;
                        accountListener.onFolderSyncSettings(account,
                                "vnd.android.cursor.item/vnd.bb.contacts-folder");
                        return true;
                    }
                });
            }
        } else {
            category.removePreference(contactsFoldersPref);
        }
    }

    /**
     * Set the visibility for all preferences associated with the notifications section/category.
     *
     * @param visible {@code true} if the notifications preferences should be visible, {@code false}
     *                            otherwise
     */
    private void setNotificationsSectionVisible(boolean visible) {
        // Adding back follows the device's LED type as in setupLedPrefs: NONE adds no LED rows,
        // MONOCHROMATIC adds only the switch, and RGB, UNKNOWN and RYG add the switch and color
        // rows. vibratePref is null on devices without a vibrator.
        if (visible) {
            if (vibratePref != null) {
                notificationsCategory.addPreference(vibratePref);
            }
            notificationsCategory.addPreference(ringtonePref);
            final IrProfiles.IrLedType irLedType = DeviceInfo.getInstance(context).irLedType;
            if (irLedType != IrProfiles.IrLedType.NONE) {
                notificationsCategory.addPreference(ledEnabledPref);
                if (irLedType == IrProfiles.IrLedType.RGB
                        || irLedType == IrProfiles.IrLedType.UNKNOWN
                        || irLedType == IrProfiles.IrLedType.RYG) {
                    notificationsCategory.addPreference(ledColorPref);
                }
            }
            notificationsCategory.addPreference(headsUpPref);
        } else {
            if (vibratePref != null) {
                notificationsCategory.removePreference(vibratePref);
            }
            notificationsCategory.removePreference(ringtonePref);
            notificationsCategory.removePreference(ledEnabledPref);
            notificationsCategory.removePreference(ledColorPref);
            notificationsCategory.removePreference(headsUpPref);
        }
    }

    /**
     * All rows here live in the data_usage category. setupSecureEmailPref must come before
     * setupSyncCategory, which refreshes the secure email row.
     */
    private void setupAccountPrefs(Policy policy) {
        final PreferenceCategory attachmentsCategory = (PreferenceCategory) findPreference("data_usage");
        setupPushPref(attachmentsCategory);
        setupSyncTimeframePrefs(attachmentsCategory, policy);
        setupCalendarSyncTimeframe(attachmentsCategory, policy);
        setupAttachmentPrefs(attachmentsCategory);
        setupFolderSyncPref(attachmentsCategory);
        setupContactsFolderSync(attachmentsCategory);
        setupSecureEmailPref();
        setupSyncCategory(attachmentsCategory);
    }

    /**
     * Background attachments and image download rows depend on service offers; the roaming row is
     * always kept and reflects bit 0x4000.
     */
    private void setupAttachmentPrefs(PreferenceCategory category) {
        final SwitchPreference backgroundAttachmentsPref = (SwitchPreference) findPreference("account_background_attachments");
        if (!serviceInfo.offerAttachmentPreload) {
            category.removePreference(backgroundAttachmentsPref);
        } else {
            backgroundAttachmentsPref.setChecked((account.getFlags() & 0x100) != 0);
            backgroundAttachmentsPref.setOnPreferenceChangeListener(this);
        }
        downloadBodyWhileRoamingPref = (SwitchPreference) findPreference("account_download_body_while_roaming");
        downloadBodyWhileRoamingPref.setChecked((account.getFlags() & 0x4000) != 0);
        downloadBodyWhileRoamingPref.setOnPreferenceChangeListener(this);
        final SwitchPreference downloadImagesPref = (SwitchPreference) findPreference("account_download_images");
        if (!serviceInfo.offerImageDownload) {
            category.removePreference(downloadImagesPref);
        } else {
            downloadImagesPref.setChecked((account.getFlags() & 0x8000) != 0);
            downloadImagesPref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Requires the attribute to exist in fontAttributes, since it is updated in place and never
     * created. The name is queued for the next save.
     */
    private void putFontAttribute(String attributeName, Object value) {
        fontAttributes.get(attributeName).setValue(value);
        changedFontKeys.add(attributeName);
        settingsDirty = true;
    }

    private void setupGeneralPrefs() {
        updateActionBarTitle();
        descriptionPref = (EditTextPreference) findPreference("account_description");
        descriptionPref.setSummary(account.getDisplayName());
        descriptionPref.setText(account.getDisplayName());
        descriptionPref.setOnPreferenceChangeListener(this);
        namePref = (EditTextPreference) findPreference("account_name");
        // A null sender name is shown as an empty string so the edit dialog does not start from
        // null.
        String senderName = account.getSenderName();
        if (senderName == null) {
            senderName = "";
        }
        namePref.setSummary(senderName);
        namePref.setText(senderName);
        namePref.setOnPreferenceChangeListener(this);
        colorPref = (ColorPreferenceCompat) findPreference("account_color");
        // The color row opens the intent from the XML with the account id added. accountColor may
        // still be 0 here; onLoadFinished sets the color again when the loader delivers it.
        final Intent intent = colorPref.getIntent();
        intent.putExtra("account_id", accountId);
        intent.putExtra("support_nocolor", true);
        intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
                ThemeManager.getInstance(requireActivity()).getCurrentFlavour());
        colorPref.setIntent(intent);
        colorPref.setColor(accountColor);
    }

    /**
     * Keeps the Message SyncWindow attribute equal to the account lookback. A missing attribute is
     * inserted, a non-Integer value is overwritten, and an Integer is updated only when it differs
     * after unboxing. For example, a stored 7 with lookback 14 is updated, while 14 with 14 is
     * left alone.
     */
    private void saveSyncWindowAttribute() {
        final AccountAttributeValue syncWindow = AccountAttributes.getInstance(context).getAttributes(
                "Message", account.pimAccountId).get("SyncWindow");

        if (syncWindow == null) {
            final AccountAttributeValue syncWindowAttribute = new AccountAttributeValue();
            syncWindowAttribute.accountKey = account.pimAccountId;
            syncWindowAttribute.pimType = "Message";
            syncWindowAttribute.name = "SyncWindow";
            syncWindowAttribute.valueType = 1;
            syncWindowAttribute.setValue(account.getSyncLookback());
            syncWindowAttribute.insert(context);
        } else {
            final Object value = syncWindow.getValue();
            if (!(value instanceof Integer)) {
                syncWindow.setValue(account.getSyncLookback());
                syncWindow.update(context);
            } else {
                final Integer syncWindowValue = (Integer) value;
                if (account.getSyncLookback() != syncWindowValue) {
                    syncWindow.setValue(account.getSyncLookback());
                    syncWindow.update(context);
                }
            }
        }
    }

    private void setupSyncTimeframePrefs(PreferenceCategory category, Policy policy) {
        syncTimeframePref = (ListPreference) findPreference("account_email_sync_timeframe");
        syncCountPref = (ListPreference) findPreference("account_email_sync_count");

        // Three cases: lookback offered keeps the timeframe row with policy-limited entries;
        // fallback lookback keeps the count row; neither removes both. syncTimeframePref is set to
        // null when its row is removed.
        if (serviceInfo.offerLookback) {
            category.removePreference(syncCountPref);
            final int maxLookback = policy != null ? policy.maxEmailLookback : 0;
            ListPrefPopulator.populateEmailLookback(context, syncTimeframePref, maxLookback,
                    account.getSyncLookback(), EmailServiceUtils.isEasOrEwsService(context,
                            com.garrobex.email.provider.contract.Account.getHostAddressById(context, account.id)));
            syncTimeframePref.setOnPreferenceChangeListener(this);
        } else if (serviceInfo.offerFallbackLookback) {
            category.removePreference(syncTimeframePref);
            syncCountPref.setValue(String.valueOf(account.getSyncLookback()));
            ListPrefPopulator.populateSyncCount(context, syncCountPref);
            syncCountPref.setOnPreferenceChangeListener(this);
            syncTimeframePref = null;
        } else {
            category.removePreference(syncTimeframePref);
            category.removePreference(syncCountPref);
            syncTimeframePref = null;
        }
    }

    private String getDefaultSignature() {

        // A device-config signature wins. Otherwise a blank user name gives an empty-name string
        // and a known name is formatted into either the short brand string or the name string;
        // DeviceIds.isHijacked picks between the string variants.
        String signature = DeviceConfigUtils.getSprintSignature(context);
        if (TextUtils.isEmpty(signature)) {
            final AccountAttributes am = AccountAttributes.getInstance(context);
            String userName = am.getUserName();
            if (userName == null) {
                userName = "";
            }
            if (TextUtils.isEmpty(userName)) {
                signature = context.getString(DeviceIds.isHijacked()
                        ? R.string.default_signature_foreground_empty : R.string.default_signature_empty);
            } else {
                if (DeviceConfigUtils.isShortSignatureEnabled(context)) {
                    signature = String.format(context.getString(R.string.default_signature_brand), userName);
                } else {
                    signature = context.getString(DeviceIds.isHijacked()
                            ? R.string.default_signature_foreground_name : R.string.default_signature_name,
                            userName);
                }
            }
        }
        return signature;
    }

    private void setupFolderSyncPref(PreferenceCategory category) {
        folderSyncPref = findPreference("account_email_folder_sync_settings");

        // Without folder sync support the row is removed and the field cleared, so
        // setPreferenceEnabled skips it later.
        if (serviceInfo.supportsFolderSync) {
            if (folderSyncPref != null) {
                folderSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        accountChanged = true;
                        accountListener.onFolderSyncSettings(account,
                                "vnd.android.cursor.item/vnd.bb.email-folder");
                        return true;
                    }
                });
            }
        } else {
            category.removePreference(folderSyncPref);
            folderSyncPref = null;
        }
    }

    /**
     * Reads whether each of the three authorities is syncable for the account and passes that on;
     * forceSetting is true during setup and false from onResume.
     */
    private void refreshSyncStates(final boolean forceSetting) {
        final boolean emailEnabled = SyncHelper.isSyncable(androidAccount, MessageContract.AUTHORITY);
        final boolean tasksEnabled = SyncHelper.isSyncable(androidAccount, "com.garrobex.task.provider");
        final boolean notesEnabled = SyncHelper.isSyncable(androidAccount, "com.garrobex.note.provider");

        applyEmailSyncEnabled(forceSetting, emailEnabled);
        applyTasksSyncEnabled(forceSetting, tasksEnabled);
        applyNotesSyncEnabled(forceSetting, notesEnabled);
    }

    /**
     * Builds the system channel notification settings intent for the package in HUB_PACKAGE_NAME
     * and the given channel id.
     */
    private Intent buildChannelSettingsIntent(final String channelId) {
        return new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", HUB_PACKAGE_NAME)
                .putExtra("android.provider.extra.CHANNEL_ID", channelId);
    }

    private void setupSyncFrequencyPref() {
        checkFrequencyPref = (ListPreference) findPreference("account_email_check_frequency");
        // The choices come from serviceInfo. The current value follows setCheckFrequency: an
        // email-only service with email sync off shows -1, and everything else shows the stored
        // interval.
        checkFrequencyPref.setEntries(serviceInfo.windowEntries);
        checkFrequencyPref.setEntryValues(serviceInfo.windowEntryValues);

        if (serviceInfo.supportsContactsSync || serviceInfo.supportsCalendarSync || serviceInfo.supportsTasksSync
                || serviceInfo.supportsNotesSync) {
            checkFrequencyPref.setValue(String.valueOf(account.getSyncInterval()));
        } else {
            if (!SyncHelper.isSyncEnabled(androidAccount, MessageContract.AUTHORITY)) {
                // -1 means "never"
                checkFrequencyPref.setValue(String.valueOf(-1));
            } else {
                checkFrequencyPref.setValue(String.valueOf(account.getSyncInterval()));
            }
        }

        checkFrequencyPref.setSummary(checkFrequencyPref.getEntry());
        checkFrequencyPref.setOnPreferenceChangeListener(this);
    }

    private Intent buildDefaultChannelIntent() {
        // The default channel id is the notification_channel_id string formatted with the account
        // id.
        final String channel = getString(R.string.notification_channel_id, Long.toString(account.id));
        return buildChannelSettingsIntent(channel);
    }

    private void setupLedPrefs() {
        ledColorPref = (ColorPreferenceCompat) findPreference("pulse-notification-light");
        ledColorPref.setOnPreferenceChangeListener(this);
        ledEnabledPref = (SwitchPreference) findPreference("pulse-notification-light-enabled");
        ledEnabledPref.setOnPreferenceChangeListener(this);

        // Check to see if we should hide the LED options.
        switch (DeviceInfo.getInstance(context).irLedType) {
            case UNKNOWN:
                ledEnabledPref.setSummary(getString(R.string.color_via_flavour));
                break;
            case NONE:
                notificationsCategory.removePreference(ledEnabledPref);
                // intentional fall through
            case MONOCHROMATIC:
                notificationsCategory.removePreference(ledColorPref);
                break;
            default:
                break;
        }
    }

    private Intent buildChannelIntent(final int versionCode) {
        // The versioned channel id includes both the version from the provider and the account id.
        final String channel = getString(R.string.notification_channel_id_v2, Integer.toString(versionCode),
                Long.toString(account.id));
        return buildChannelSettingsIntent(channel);
    }

    private void handleAutoAddResult(Intent data) {
        // The result must carry the address list, since equals is called on it. The account is
        // saved only when the type or the list actually differs.
        if (account != null) {
            int fieldType = data.getIntExtra("automatic_add_addresses_field_type", 0);
            String addresses = data.getStringExtra("automatic_add_addresses_list");

            // Check if result has changes
            if (fieldType != account.getAutomaticAddFieldType() || !addresses.equals(account.getAutomaticAddList())) {
                setAutoAddAddresses(fieldType, addresses);
            }
        }
    }

    private void setupRingtonePref() {
        ringtonePref = findPreference("notification-ringtone");
        ringtonePref.setOnPreferenceChangeListener(this);
        ringtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchRingtonePicker();
                return true;
            }
        });
    }

    private void handleNewMailTextColorResult(final Intent data) {
        // A missing extra gives 0. The color is queued as an Integer, while colors loaded from
        // storage are decimal strings.
        final int textColor = data.getIntExtra("TextColorPickerActivity.CurrentTextColor", 0);
        textColorNewMailPref.setColor(textColor);
        putFontAttribute("TextColorNewMail", textColor);
    }

    private void setupVibratePref() {
        vibratePref = (ListPreference) findPreference("notification-vibrate");

        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Remove the vibrate preference if there's no hardware
        if (vibrator == null || !vibrator.hasVibrator()) {
            // With no vibrator the row is removed and the field set to null, which
            // updateVibrationPref and setNotificationsSectionVisible check for.
            notificationsCategory.removePreference(vibratePref);
            vibratePref = null;
        } else {
            vibratePref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * The color is queued as a decimal string. Picking the no-color value also turns the LED
     * switch off and queues LedEnabled as false.
     */
    private void handlePulseColorResult(final Intent data) {
        ledColor = data.getIntExtra("PulseColorPickerActivity.CurrentPulseColor", 0);
        ledColorPref.setColor(ledColor);
        putNotificationAttribute("LedColour", Integer.valueOf(ledColor).toString());
        if (ledColor == context.getResources().getColor(R.color.led_no_color)) {
            putNotificationAttribute("LedEnabled", Boolean.FALSE);
            ledEnabledPref.setChecked(false);
        }
    }

    private void setupServerSection(final PreferenceCategory serversCategory,
                                    Preference refreshPermissions,
                                    Preference exchangeAccountSettings,
                                    Preference incomingEdit,
                                    Preference outgoingEdit,
                                    Preference delegateManagement,
                                    Preference syncNow) {

        // The exchange_server row takes over the incoming settings click, and the plain incoming
        // and outgoing rows are removed. A service that asks for outgoing setup only gets a
        // warning logged.
        setupIncomingEditClick(exchangeAccountSettings);
        serversCategory.removePreference(incomingEdit);

        if (serviceInfo.requiresOutgoingSetup) {
            Logger2.warn(BuildFlags.TAG, "Account %d has a bad outbound hostauth", account.id);
        }
        serversCategory.removePreference(outgoingEdit);

        if (EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol)) {
            // The refresh-permissions row triggers a manual sync, the delegate row is removed, and
            // the resync row gets the confirmation dialog.
            setupManualSyncPref(refreshPermissions);
            serversCategory.removePreference(delegateManagement);
        } else {
            EmailServiceUtils.isEasOrEwsService(context, account.hostAuthRecv.protocol);
            serversCategory.removePreference(delegateManagement);
            serversCategory.removePreference(refreshPermissions);
        }
        setupRemoveAccountPref(syncNow);
    }

    private void handleRingtoneResult(final Intent data) {
        // The picker returns a null URI for silent, which applyRingtone stores as an empty
        // SoundUri.
        final Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        applyRingtone(ringtoneUri);
    }

    private void setupIncomingEditClick(Preference incomingEdit) {
        final Preference.OnPreferenceClickListener incomingEditClickListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    accountChanged = true;
                    accountListener.onIncomingSettings(account);
                    return true;
                }
            };
        incomingEdit.setOnPreferenceClickListener(incomingEditClickListener);
    }

    /**
     * Column 1 of the account query holds the color. The row is updated only if setup has already
     * run; otherwise setupGeneralPrefs applies accountColor later.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null || !data.moveToFirst()) {
            return;
        }

        accountColor = data.getInt(1);
        final ColorPreferenceCompat pref = colorPref;
        if (pref != null) {
            pref.setColor(accountColor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The listener is told the account was removed even when the removal was cancelled or failed;
     * those cases are only logged.
     */
    @Override
    public void onRemoveAccountResult(AccountManagerFuture<Bundle> future) {
        try {
            future.getResult();
        } catch (OperationCanceledException e) {
            Logger2.error(BuildFlags.TAG, "removeAccount was canceled");
        } catch (IOException | AuthenticatorException e) {
            Logger2.error(BuildFlags.TAG, "removeAccount failed: " + e);
        }
        accountListener.onAccountRemoved();
    }

    /**
     * Start loading the account and its color in the background.
     * @param accountId The account to load
     */
    public void loadAccount(final long accountId) {
        Utility.cancelTask(loadTask);
        loadTask = new AccountLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountId);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Set the {@link AccountSettingsListener} for this fragment.
     * @param listener The listener or {@code null} to clear the current listener
     */
    public void setAccountListener(AccountSettingsListener listener) {
        accountListener = (listener != null) ? listener : NoOpAccountSettingsListener.NO_OP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context is taken before super.onCreate because the load started below uses it. The
        // retained instance keeps the loaded account across configuration changes, and the
        // accountLoaded check avoids loading again. An id of -1 from missing arguments starts no
        // load.
        context = getActivity();
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        if (args != null) {
            accountId = args.getLong(ARG_ACCOUNT_ID, -1);
            if (accountId >= 0 && !accountLoaded) {
                loadAccount(accountId);
            }
        }

        accountChanged = false;
        changedNotificationKeys = new HashSet<>();
        changedFontKeys = new HashSet<>();
        changedTrackingKeys = new HashSet<>();
        autoMarkReadChanged = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the accountId set in onCreate; the query's uri, projection, selection and sort all
        // come from AccountUtilities.
        final ContentQuery query = AccountUtilities.accountQuery(accountId);
        return new CursorLoader(getActivity(), query.getUri(), query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu so only the remove-account action appears; a click opens
        // DeleteAccountDialog as a child fragment.
        menu.clear();

        final MenuItem rmAccount = menu.add(R.string.menu_item_remove_account);
        rmAccount.setIcon(R.drawable.ic_delete_white_24dp);
        rmAccount.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        rmAccount.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                DeleteAccountDialog.getInstance().show(getChildFragmentManager(), "DeleteAccountDialog");
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling after super.onDestroy keeps a late onPostExecute from running; it checks
        // isCancelled first.
        Utility.cancelTask(loadTask);
        loadTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves only when an attribute change is queued. Changes to the account row are already
        // saved by onPreferenceChange.
        if (settingsDirty) {
            saveAccountChanges();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account is re-read from the database to catch a deletion made on another screen.
        // When a sub-screen may have edited it, the host auths are reloaded and only syncKey is
        // copied from the reloaded row. A missing receive host abandons the edit without saving.
        if (account != null) {
            // Re-load the account so that renames and deletions are noticed
            com.garrobex.email.provider.contract.Account reloadedAccount =
                    com.garrobex.email.provider.contract.Account.restoreAccount(context, account.id);
            if (reloadedAccount == null) {
                settingsDirty = false;
                accountListener.abandonEdit();
                return;
            }
            if (accountChanged) {
                // Host might be deleted if account is being deleted
                account.hostAuthRecv = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
                account.hostAuthSend = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeySend);

                if (account.hostAuthRecv == null) {
                    settingsDirty = false;
                    accountListener.abandonEdit();
                    return;
                }
                account.syncKey = reloadedAccount.syncKey;
                accountChanged = false;
            }
            // Non-forced, so email, tasks and notes rows change only if syncability changed while
            // the fragment was in the background.
            refreshSyncStates(false);
            updateActionBarTitle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Covers the case where AccountLoadTask finished before the fragment started.
        if (account != null && !accountLoaded) {
            applyLoadedAccount();
        }
        packageChangeListener = new StateListener() {
            @Override
            public void onStateChanged(final String packageName) {
                if (HUB_PACKAGE_NAME.equals(packageName)) {
                    refreshSecureEmailPref();
                }
            }
        };
        ConciergeManager.getInstance().addListener(packageChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the listener added in onStart so package changes are not handled while
        // stopped.
        ConciergeManager.getInstance().removeListener(packageChangeListener);
        packageChangeListener = null;
        started = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Cancelled pickers and results without data are ignored. An unknown request code, such as
        // -1, matches no case.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_RINGTONE:
                handleRingtoneResult(data);
                break;
            case REQUEST_LED_COLOR:
                handlePulseColorResult(data);
                break;
            case REQUEST_AUTOMATIC_REPLY_FIELD:
                handleAutoAddResult(data);
                break;
            case REQUEST_NEW_MAIL_TEXT_COLOR:
                handleNewMailTextColorResult(data);
                break;
            case REQUEST_REPLY_OR_FORWARD_TEXT_COLOR:
                handleReplyTextColorResult(data);
                break;
        }
    }

    private void handleReplyTextColorResult(final Intent data) {
        final int textColor = data.getIntExtra("TextColorPickerActivity.CurrentTextColor", 0);
        textColorReplyPref.setColor(textColor);
        putFontAttribute("TextColorReplyOrForwardMail", textColor);
    }

    /**
     * Default listener whose methods do nothing, so the fragment can call it before a real
     * listener is set.
     */
    private static class NoOpAccountSettingsListener implements AccountSettingsListener {
        static final AccountSettingsListener NO_OP = new NoOpAccountSettingsListener();

        @Override
        public void abandonEdit() {
        }

        @Override
        public void onAccountRemoved() {
        }

        @Override
        public void onOutgoingSettings(final com.garrobex.email.provider.contract.Account account) {
        }

        @Override
        public void onIncomingSettings(final com.garrobex.email.provider.contract.Account account) {
        }

        @Override
        public void onEditQuickResponses(final UiAccount uiAccount) {
        }

        @Override
        public void onSecureEmailSettings(final com.garrobex.email.provider.contract.Account account) {
        }

        @Override
        public void onAutomaticRepliesSettings(final com.garrobex.email.provider.contract.Account account) {
        }

        @Override
        public void onFolderSyncSettings(final com.garrobex.email.provider.contract.Account account,
                final String folderType) {
        }
    }

    /**
     * Implemented by the host to handle navigation. Each navigation call except
     * onSecureEmailSettings is preceded by setting accountChanged to true, so onResume reloads the
     * host auths afterwards.
     */
    public interface AccountSettingsListener {
        void abandonEdit();
        void onAccountRemoved();
        void onOutgoingSettings(com.garrobex.email.provider.contract.Account account);
        void onIncomingSettings(com.garrobex.email.provider.contract.Account account);
        void onEditQuickResponses(UiAccount uiAccount);
        void onSecureEmailSettings(com.garrobex.email.provider.contract.Account account);
        void onAutomaticRepliesSettings(com.garrobex.email.provider.contract.Account account);
        void onFolderSyncSettings(com.garrobex.email.provider.contract.Account account, String folderType);
    }
}
