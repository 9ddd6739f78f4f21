/*
 * Builds and runs the options screen shown during account setup. onCreate inflates the preference
 * XML, rebuilds the account-sync toggles and caches the data-usage and notification preferences.
 * onActivityCreated reads the account from the hosting activity's SetupData, prunes the toggles
 * and service-dependent rows, then lets AccountSetupAutoHelper push values in. onStart restores a
 * saved backup and sets up the classification option, and onResume locks toggles according to
 * license checks. Several preferences are nulled when removed so that later restores and getters
 * can test for them. The hosting activity reads the choices back through the public getters and
 * getNotificationOptions, and the two pickers report back through onActivityResult.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;

import app.common.Logger2;

import app.account.setup.AccountSetupUtils;
import app.account.setup.SyncHelper;

import app.device2.DeviceIds;
import app.device2.DeviceInfo;
import app.device2.IrProfiles;

import app.picker.ColorResources;
import app.resources2.ResourceIds;
import app.resources2.XmlResources;

import email.settings.DeviceConfigUtils;

import theming.ThemeManager;

import license.ConciergeLicenses;
import license.LicensedPackage;

import ui.preference.LockedCheckBoxPreference;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.preferences.PulseColorPickerActivity;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.message.service.AccountValue;
import com.garrobex.pim.settings.custom.ColorPreference;

/**
 * Fragment for the Account Setup Options screen, holding the list of setting options.
 */
public class AccountSetupOptionsPreferenceFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener {
	/**
	 * Stays null when DeviceIds.isHijacked() is true, because onCreate then removes the row
	 * instead of caching it; isHomescreenShortcutEnabled and restoreFromBackup both check for
	 * that.
	 */
	private CheckBoxPreference homescreenShortcutPref;
	private CheckBoxPreference backgroundAttachmentsPref;
	private CheckBoxPreference downloadBodyRoamingPref;
	private CheckBoxPreference downloadImagesPref;
	/**
	 * The five sync toggles are created in code by rebuildSyncPreferences, so these references are
	 * replaced whenever onResume triggers a rebuild.
	 */
	private LockedCheckBoxPreference tasksSyncPref;
	private LockedCheckBoxPreference notesSyncPref;
	private LockedCheckBoxPreference contactsSyncPref;
	private LockedCheckBoxPreference calendarSyncPref;
	private LockedCheckBoxPreference emailSyncPref;

	private PreferenceCategory accountSyncCategory;
	private PreferenceCategory dataUsageCategory;

	private Preference ringtonePref;
	private CheckBoxPreference headsUpPref;
    private ListPreference vibratePref;
	/**
	 * Currently chosen notification sound. Null means silent, which saveNotificationSettings
	 * writes as sound disabled with an empty URI string. It is also passed to the picker as the
	 * existing selection.
	 */
	private Uri ringtoneUri;

	/**
	 * Colour integer mirrored into pulseColorPref. The ColorResources.noColor value acts as the
	 * off value, and handlePulseColorResult and updatePulseColor both compare against it.
	 */
	private int pulseColor;
	private CheckBoxPreference pulseLightPref;
	private ColorPreference pulseColorPref;

	private CheckBoxPreference notificationsEnabledPref;
	private PreferenceCategory notificationsCategory;

	/**
	 * Set in onActivityCreated from SetupData; onStart skips the backup restore while it is still
	 * null.
	 */
	private Account account;

	private CheckBoxPreference pushPref;
	/**
	 * Either list may be nulled once the service's lookback options are known; the getters then
	 * return -1 or null.
	 */
	private ListPreference emailTimeframePref;
    private ListPreference emailCountPref;
	private ListPreference calendarTimeframePref;
	private ListPreference syncIntervalPref;

	private PreferenceCategory outgoingCategory;
	private CheckBoxPreference classificationPref;

	/**
	 * Creates a non-persistent, enabled, checked toggle for one sync type, with the key choosing
	 * the title; an unrecognized key leaves the title unset. Being non-persistent, its value lives
	 * only on this screen and is read back through the isXxxSyncEnabled getters.
	 */
	private LockedCheckBoxPreference createSyncPreference(String key) {
		LockedCheckBoxPreference pref = new LockedCheckBoxPreference(getActivity());
		pref.setKey(key);
		pref.setPersistent(false);
		pref.setEnabled(true);
		pref.setChecked(true);

		switch (key) {
			case "sync-email":
				pref.setTitle(ResourceIds.syncEmailTitle);
				break;
			case "sync-contacts":
				pref.setTitle(ResourceIds.syncContactsTitle);
				break;
			case "sync-calendar":
				pref.setTitle(ResourceIds.syncCalendarTitle);
				break;
			case "sync-notes":
				pref.setTitle(ResourceIds.syncNotesTitle);
				break;
			case "sync-tasks":
				pref.setTitle(ResourceIds.syncTasksTitle);
				break;
		}

		return pref;
	}

	/**
	 * Reads the colour returned by PulseColorPickerActivity, with 0 if the extra is absent. If the
	 * picker returned the no-colour value, the light switch is unchecked to match; setChecked does
	 * not invoke onPreferenceChange, so updatePulseColor does not run here.
	 */
	private void handlePulseColorResult(final Intent data) {
		pulseColor = data.getIntExtra("PulseColorPickerActivity.CurrentPulseColor", 0);
		pulseColorPref.setColor(pulseColor);
		if (pulseColor == getActivity().getResources().getColor(ColorResources.noColor)) {
			pulseLightPref.setChecked(false);
		}
	}

	/**
	 * The picked URI is null when the user chose silent; loadRingtoneTitle then stores null and
	 * shows the silent title.
	 */
	private void handleRingtoneResult(final Intent data) {
		loadRingtoneTitle((Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
	}

	/**
	 * Only looks up references. Which of these rows stay visible is decided later, in
	 * setupServicePreferences and restoreSyncSettings.
	 */
	private void findDataUsagePreferences() {
		dataUsageCategory = (PreferenceCategory) findPreference(
				"data-usage");
		syncIntervalPref = (ListPreference) findPreference(
				"sync-interval");
		pushPref = (CheckBoxPreference) findPreference(
				"use-push");
		emailTimeframePref = (ListPreference) findPreference(
				"sync-timeframe-email");
        emailCountPref = (ListPreference) findPreference(
                "sync-count-email");
		calendarTimeframePref = (ListPreference) findPreference(
				"sync-timeframe-calendar");
		backgroundAttachmentsPref = (CheckBoxPreference) findPreference(
				"background-attachments");
		downloadBodyRoamingPref = (CheckBoxPreference)
				findPreference("download-body-while-roaming");
		downloadImagesPref = (CheckBoxPreference) findPreference(
				"download-images");
	}

	/**
	 * Caches the notification rows, registers this fragment for the master switch and applies
	 * defaults: the second vibrate entry, the system default ringtone and the pulse light on. It
	 * must run after addPreferencesFromResource, since every lookup relies on the inflated XML.
	 */
	private void findNotificationPreferences() {
		notificationsCategory = (PreferenceCategory) findPreference("email-notifications");
		notificationsEnabledPref = (CheckBoxPreference) findPreference("notifications-enabled");
		notificationsEnabledPref.setOnPreferenceChangeListener(this);

		ringtonePref = findPreference("notification-ringtone");
		headsUpPref = (CheckBoxPreference) findPreference("notification-heads-up-notifications");
        vibratePref = (ListPreference) findPreference("notification-vibrate");
		// Index 1 is the initial vibrate choice; saveNotificationSettings later parses the
		// selected entry's value as the pattern id.
		vibratePref.setValueIndex(1);
		pulseLightPref = (CheckBoxPreference) findPreference("pulse-notification-light-enabled");
		pulseColorPref = (ColorPreference) findPreference("pulse-notification-light");

		setupRingtone();
		setupPulseLight();
	}

	/**
	 * Offers the classification checkbox only for a delegated account whose receive domain matches
	 * an AccountValue that has the capability flag. In every other case the checkbox and its
	 * category are removed. This runs from onStart, so it is repeated on each start.
	 */
	private void setupOutgoingPreferences() {

		final Activity activity = getActivity();
		outgoingCategory = (PreferenceCategory) findPreference("outgoing_email_settings");
		classificationPref = (CheckBoxPreference) findPreference("use_classification");

		boolean classificationAllowed = false;

		if (account != null && account.isDelegated()) {
			String domain = account.hostAuthRecv.domain;
			if (domain != null) {
				// Looks up the account record by the receive domain and the fixed account type; if
				// no record is found, classificationAllowed stays false.
				AccountValue accountValue = AccountValue.findByNameAndType(
						activity, domain, "com.garrobex.email.unified");
				if (accountValue != null) {
					classificationAllowed = accountValue.hasCapability(
							2251799813685248L);
				}
			}
		}

		if (classificationAllowed) {
			classificationPref.setOnPreferenceChangeListener(this);
			// The AccountValue only decides whether the option is offered; the checkbox's initial
			// state comes from the account's own value for the same flag.
			classificationPref.setChecked(account.hasCapability(activity,
					2251799813685248L));
		} else {
			if (classificationPref != null) {
				getPreferenceScreen().removePreference(classificationPref);
			}
			if (outgoingCategory != null) {
				getPreferenceScreen().removePreference(outgoingCategory);
			}
		}
	}

	/**
	 * Calendar sync needs capability 1L and auto-discovery enabled in SetupData. Like the other
	 * canSync checks, it reads the account from setupData rather than from the account field.
	 */
	private static boolean canSyncCalendar(Context context, SetupData setupData) {
		return setupData.getAccount().hasCapability(context, 1L)
				&& setupData.getAutoDiscoveryEnabled();
	}

	/**
	 * Contacts need capability 2L and also require SetupData to report that a password is
	 * required.
	 */
	private static boolean canSyncContacts(Context context, SetupData setupData) {
		return setupData.getAccount().hasCapability(context, 2L)
				&& setupData.getPasswordRequired();
	}

	private static boolean canSyncNotes(Context context, SetupData setupData) {
		return setupData.getAccount().hasCapability(context, 32L);
	}

	private static boolean canSyncTasks(Context context, SetupData setupData) {
		return setupData.getAccount().hasCapability(context, 8L);
	}

	/**
	 * Overwrites the setup defaults with the values saved by AccountSetupOptionsBackup, then
	 * re-evaluates push, the sync toggles and the sync-window lists. It takes the protocol from
	 * the account field, so onActivityCreated must already have run; onStart guards this with its
	 * null check.
	 */
	private void restoreFromBackup(Context context) {

		final SetupBaseActivity baseActivity = (AccountSetupOptions) getActivity();
		final SetupData setupData = baseActivity.getSetupData();
		final Account accountData = setupData.getAccount();
		EmailServiceUtils.EmailServiceInfo serviceInfo =
				EmailServiceUtils.getServiceInfo(baseActivity, account.hostAuthRecv.protocol);

		// General account data
		backgroundAttachmentsPref.setChecked(AccountSetupOptionsBackup.getBackgroundAttachments(context));
		downloadBodyRoamingPref.setChecked(AccountSetupOptionsBackup.getDownloadBodiesWhenRoaming(context));
		downloadImagesPref.setChecked(AccountSetupOptionsBackup.getDownloadImages(context));
		notificationsEnabledPref.setChecked(AccountSetupOptionsBackup.getNotifyEmail(context));

		// The shortcut row is absent on hijacked devices.
		if (homescreenShortcutPref != null) {
			homescreenShortcutPref.setChecked(AccountSetupOptionsBackup.getCreateShortcut(context));
		}

		// Push
		if (EmailServiceUtils.isImapService(getActivity(), account.hostAuthRecv.protocol)) {
			pushPref.setChecked(AccountSetupOptionsBackup.getUsePush(context));
		} else {
			removePreferenceIfPresent(dataUsageCategory, pushPref);
			pushPref = null;
		}

		// Sync toggles
		restoreSyncToggles(context, setupData);

		// Sync frequency
		restoreSyncSettings(context, setupData, accountData, serviceInfo);
	}

	/**
	 * Selects the saved index in each list and copies the chosen entry into its summary. Unlike
	 * setupServicePreferences, this leaves at most one of the email timeframe and email count
	 * lists on screen.
	 */
	private void restoreSyncSettings(Context context, SetupData setupData, Account accountData, EmailServiceUtils.EmailServiceInfo serviceInfo) {

		syncIntervalPref.setValueIndex(AccountSetupOptionsBackup.getCheckFrequencyInterval(context, serviceInfo));
		syncIntervalPref.setSummary(syncIntervalPref.getEntry());

		// With lookback offered, the count list goes and the timeframe index comes from the backup
		// for this account.
		if (serviceInfo.offerLookback) {
			removePreferenceIfPresent(dataUsageCategory, emailCountPref);
			emailCountPref = null;

			emailTimeframePref.setValueIndex(AccountSetupOptionsBackup.getEmailSyncWindow(context, accountData));
			emailTimeframePref.setSummary(emailTimeframePref.getEntry());
		} else {
			removePreferenceIfPresent(dataUsageCategory, emailTimeframePref);
			emailTimeframePref = null;

            emailCountPref.setValueIndex(AccountSetupOptionsBackup.getEmailSyncCount(context, accountData));
            emailCountPref.setSummary(emailCountPref.getEntry());
		}

		// Calendar
		if (!serviceInfo.supportsCalendarSync && !canSyncCalendar(getActivity(), setupData)) {
			removePreferenceIfPresent(dataUsageCategory, calendarTimeframePref);
			calendarTimeframePref = null;
		} else {
			calendarTimeframePref
					.setValueIndex(AccountSetupOptionsBackup.getCalendarSyncWindow(context, accountData));
			calendarTimeframePref.setSummary(calendarTimeframePref.getEntry());
		}
	}

	/**
	 * The email toggle is always restored. The others are restored only when their canSync check
	 * passes, so toggles that removeUnsupportedSyncPrefs took off the screen keep their defaults.
	 */
	private void restoreSyncToggles(Context context, SetupData setupData) {
		emailSyncPref.setChecked(AccountSetupOptionsBackup.getSyncEmail(context));
		if (canSyncContacts(getActivity(), setupData)) {
			contactsSyncPref.setChecked(AccountSetupOptionsBackup.getSyncContacts(context));
		}

		if (canSyncCalendar(getActivity(), setupData)) {
			calendarSyncPref.setChecked(AccountSetupOptionsBackup.getSyncCalendar(context));
		}

		if (canSyncNotes(getActivity(), setupData)) {
			notesSyncPref.setChecked(AccountSetupOptionsBackup.getSyncNotes(context));
		}

		if (canSyncTasks(getActivity(), setupData)) {
			tasksSyncPref.setChecked(AccountSetupOptionsBackup.getSyncTasks(context));
		}
	}

	/**
	 * Switching the light on replaces the no-colour value with the default pulse colour but keeps
	 * any real colour already set; switching it off stores no-colour. Example: pick a colour,
	 * switch off, switch on again, and the result is the default colour, not the picked one.
	 */
	private void updatePulseColor(boolean enabled) {
		if (enabled) {

			if (pulseColor == getActivity().getResources().getColor(ColorResources.noColor)) {

				pulseColor = getActivity().getResources().getColor(ColorResources.defaultPulseColor);
				pulseColorPref.setColor(pulseColor);

			}

		} else {
			pulseColor = getActivity().getResources().getColor(ColorResources.noColor);
			pulseColorPref.setColor(pulseColor);
		}
	}

	/**
	 * Invoked when user enables/disables classification in UI
	 */
	private void applyClassificationSetting(boolean enabled) {
		final Context context = getActivity();
		// Sets or clears the capability flag and persists it at once, on each toggle, rather than
		// when setup completes.
		account.setCapabilityFlag(context, enabled, 2251799813685248L);
		account.saveCapabilities(context);
	}

	/**
	 * Null-tolerant removal, for rows that an earlier step may already have removed and nulled.
	 */
	private void removePreferenceIfPresent(PreferenceCategory category, Preference preference) {
		if (preference != null) {
			category.removePreference(preference);
		}
	}

	/**
	 * Applies the receiving service's capabilities to the data-usage section. It binds the sync
	 * interval, keeps push only for IMAP, chooses between the email timeframe and count lists,
	 * binds or removes the calendar window, and drops the attachment and image rows the service
	 * does not offer. Notifications are also switched on by default.
	 */
	private void setupServicePreferences(EmailServiceUtils.EmailServiceInfo serviceInfo, SetupData setupData) {

		// Setup sync interval
		AccountSetupUtils.bindServicePreference(serviceInfo,
                syncIntervalPref);
		if (EmailServiceUtils.isImapService(getActivity(), account.hostAuthRecv.protocol)) {
			// IMAP accounts start with push checked.
			pushPref.setChecked(true);
		} else {
			removePreferenceIfPresent(dataUsageCategory, pushPref);
			pushPref = null;
		}

		// Lookback services keep the timeframe list. Otherwise the count list is bound only when
		// offerFallbackLookback is set; with neither flag, both lists stay on screen unbound.
		if (serviceInfo.offerLookback) {
			AccountSetupUtils.bindCalendarWindowPreference(getActivity(), account, emailTimeframePref);
			removePreferenceIfPresent(dataUsageCategory, emailCountPref);
			emailCountPref = null;
		} else {
		    if (serviceInfo.offerFallbackLookback) {
		        AccountSetupUtils.bindDelegateWindowPreference(getActivity(), account, emailCountPref);
                removePreferenceIfPresent(dataUsageCategory, emailTimeframePref);
                emailTimeframePref = null;
            }
		}

		// Calendar
		if (!serviceInfo.supportsCalendarSync && !canSyncCalendar(getActivity(), setupData)) {
			removePreferenceIfPresent(dataUsageCategory, calendarTimeframePref);
			calendarTimeframePref = null;
		} else {
			AccountSetupUtils.bindSyncWindowPreference(getActivity(), account, calendarTimeframePref);
		}

		// Setting the value in code does not reach onPreferenceChange, so
		// setNotificationOptionsEnabled is not run from here.
		notificationsEnabledPref.setChecked(true);

		// If attachments aren't supported, remove the preference
		if (!serviceInfo.offerAttachmentPreload) {
			// The fields stay set after removal, so isBackgroundAttachmentsEnabled and
			// isDownloadImagesEnabled keep returning the detached checkbox's state.
			dataUsageCategory.removePreference(backgroundAttachmentsPref);
		}

		// If download images aren't supported, remove the preference
		if (!serviceInfo.offerImageDownload) {
			dataUsageCategory.removePreference(downloadImagesPref);
		}

	}

	/**
	 * Stores the URI at once, then resolves the ringtone title on a background thread, because
	 * RingtoneManager lookups can query content providers; the summary is then set on the UI
	 * thread. A null URI, or one that resolves to no ringtone, shows the silent title.
	 */
	private void loadRingtoneTitle(final Uri ringtone) {

		ringtoneUri = ringtone;
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {

				Ringtone ringtoneObj = null;
				if (ringtone != null) {
					ringtoneObj = RingtoneManager.getRingtone(activity, ringtone);
				}

				final String title = ringtoneObj != null ? ringtoneObj.getTitle(activity) : activity.getString(ResourceIds.silentRingtoneTitle);

				activity.runOnUiThread(new Runnable() {
					public void run() {
						ringtonePref.setSummary(title);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts with the light on in the default colour and makes the colour row open
	 * PulseColorPickerActivity with the current colour. It then trims the rows to what the
	 * device's LED type supports.
	 */
	private void setupPulseLight() {
		pulseLightPref.setOnPreferenceChangeListener(this);
		pulseLightPref.setChecked(true);
		pulseColor = getActivity().getResources().getColor(ColorResources.defaultPulseColor);
		pulseColorPref.setColor(pulseColor);
		pulseColorPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						final Intent pulseColorIntent = new Intent(
								getActivity(), PulseColorPickerActivity.class);
						pulseColorIntent.setAction(
								"com.garrobex.email.activity.setup.PICK_PULSE_COLOR");
						pulseColorIntent.putExtra(
								"support_nocolor", false);
						pulseColorIntent.putExtra(
								"PulseColorPickerActivity.CurrentPulseColor", pulseColor);
						pulseColorIntent.putExtra(
								"com.garrobex.theming.extra.THEME_FLAVOUR", ThemeManager.getInstance(
										getActivity()).getCurrentFlavour());
						// The chosen colour comes back through onActivityResult under
						// RESULT_PULSE_COLOR.
						startActivityForResult(pulseColorIntent, RESULT_PULSE_COLOR);
						return true;
					}
				});
		// UNKNOWN keeps both rows and adds an explanatory summary. NONE unchecks and removes the
		// switch, then falls through to remove the colour row as well. MONOCHROMATIC removes only
		// the colour row, and any other type keeps both.
		switch (DeviceInfo.getInstance(getActivity()).irLedType) {
			case UNKNOWN:
				pulseLightPref.setSummaryOn(getString(ResourceIds.pulseLightUnknownSummary));
				break;
			case NONE:
				pulseLightPref.setChecked(false);
				notificationsCategory.removePreference(pulseLightPref);	/* fall through to remove colour */
			case MONOCHROMATIC:
				notificationsCategory.removePreference(pulseColorPref);
				break;
			default:
				// Colour pref is already present so leave present
		}
	}

	/**
	 * Starts from the system default notification sound, so until the user picks another one,
	 * saveNotificationSettings reports sound enabled with this URI.
	 */
	private void setupRingtone() {
		ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		loadRingtoneTitle(ringtoneUri);

		ringtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				launchRingtonePicker();
				return true;
			}
		});
	}

	/**
	 * Clears the account-sync category and fills it again with the shortcut (unless hijacked) and
	 * five new, checked sync toggles. Because new objects replace the fields, any earlier checked
	 * state is lost, and removeUnsupportedSyncPrefs has to run afterwards, as onResume does.
	 */
	private void rebuildSyncPreferences() {
		accountSyncCategory = (PreferenceCategory) findPreference(
				"account-sync");
		accountSyncCategory.removeAll();

		if (!DeviceIds.isHijacked()) {
			accountSyncCategory.addPreference(homescreenShortcutPref);
		}

		calendarSyncPref = createSyncPreference("sync-calendar");
		accountSyncCategory.addPreference(calendarSyncPref);

		contactsSyncPref = createSyncPreference("sync-contacts");
		accountSyncCategory.addPreference(contactsSyncPref);

		emailSyncPref = createSyncPreference("sync-email");
		accountSyncCategory.addPreference(emailSyncPref);

		notesSyncPref = createSyncPreference("sync-notes");
		accountSyncCategory.addPreference(notesSyncPref);

		tasksSyncPref = createSyncPreference("sync-tasks");
		accountSyncCategory.addPreference(tasksSyncPref);
	}

	/**
	 * Opens the system notification-sound picker with the default and silent choices offered,
	 * preselecting the current URI when there is one. The result returns under RESULT_RINGTONE.
	 */
	private void launchRingtonePicker() {
		final Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		if (ringtoneUri != null) {
			ringtonePickerIntent
					.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		}

		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
				Settings.System.DEFAULT_NOTIFICATION_URI);
		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);

		startActivityForResult(ringtonePickerIntent, RESULT_RINGTONE);
	}

	/**
	 * Writes the LED, vibrate, sound and heads-up settings into the bundle; getNotificationOptions
	 * calls it only when notifications are enabled.
	 */
	private void saveNotificationSettings(Bundle options) {
		// Sync LED
		options.putBoolean("notifications-led-enabled",
				pulseLightPref.isChecked());
		// -1 when the LED is switched off
		int ledColor = (pulseLightPref.isChecked() ? pulseColorPref.getColor() : -1);
		options.putInt("notifications-led-color", ledColor);

		// Sync Vibrate
		int vibratePatternId = Integer.valueOf(vibratePref.getValue());
		final boolean vibrateEnabled = vibratePatternId > 0;
		options.putInt("notifications-vibrate-enabled", vibrateEnabled ? 1 : 0);
		options.putInt("notification-vibrate-pattern", vibratePatternId);

		// Sync Sound (Ringtone)
		Uri ringtoneUri = this.ringtoneUri;
		final boolean soundEnabled = ringtoneUri != null;
		String uriString = ringtoneUri != null ? ringtoneUri.toString() : "";
		options.putBoolean("notifications-sound-enabled", soundEnabled);
		options.putString("notifications-ringtone-uri", uriString);

        final int headsUpEnabled = headsUpPref.isChecked() ? 1 : 0;
        options.putInt("notifications-heads-up-enabled", headsUpEnabled);
	}

	/**
	 * Posts a smooth scroll to the last adapter row 100 ms later, which brings the notification
	 * rows that setNotificationOptionsEnabled has just added into view.
	 */
	private void scrollListToBottom() {
		ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
		if (listView != null) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1);
				}
			}, 100L);
		}
	}

	/**
	 * Removes the sync preferences ({@link #calendarSyncPref}, {@link #contactsSyncPref}...)
	 * if not supported.
	 */
	private void removeUnsupportedSyncPrefs(SetupData setupData) {
		// Delegated accounts lose all five sync toggles. Otherwise the email toggle always stays
		// and each other toggle is removed when its canSync check fails. The fields keep pointing
		// at the removed toggles.
		if (this.account.isDelegated()) {
			accountSyncCategory.removePreference(contactsSyncPref);
			accountSyncCategory.removePreference(calendarSyncPref);
			accountSyncCategory.removePreference(emailSyncPref);
			accountSyncCategory.removePreference(notesSyncPref);
			accountSyncCategory.removePreference(tasksSyncPref);
			return;
		}

		if (!canSyncContacts(getActivity(), setupData)) {
			accountSyncCategory.removePreference(contactsSyncPref);
		}

		if (!canSyncCalendar(getActivity(), setupData)) {
			accountSyncCategory.removePreference(calendarSyncPref);
		}

		if (!canSyncNotes(getActivity(), setupData)) {
			accountSyncCategory.removePreference(notesSyncPref);
		}

		if (!canSyncTasks(getActivity(), setupData)) {
			accountSyncCategory.removePreference(tasksSyncPref);
		}
	}

	/**
	 * Callback handed to AccountSetupAutoHelper.applyOptions in onActivityCreated; each setter
	 * writes one incoming value into one preference of this fragment. The int setters select the
	 * list entry whose value equals the number's decimal string and skip lists that have been
	 * nulled. A backup restore in onStart can later overwrite these values.
	 */
	private final AccountSetupAutoHelper.AccountOptionsSetter settingsListener =
			new AccountSetupAutoHelper.AccountOptionsSetter() {
				@Override
				public void setSyncContacts(boolean syncContacts) {
					downloadImagesPref.setChecked(syncContacts);
				}

				@Override
				public void setSyncEmail(boolean syncEmail) {
					notificationsEnabledPref.setChecked(syncEmail);
				}

				@Override
				public void setNotifyNewMail(boolean notifyNewMail) {
					notesSyncPref.setChecked(notifyNewMail);
				}

				@Override
				public void setSyncCalendar(boolean syncCalendar) {
					backgroundAttachmentsPref.setChecked(syncCalendar);
				}

				@Override
				public void setAutoDownload(boolean autoDownload) {
					downloadBodyRoamingPref.setChecked(autoDownload);
				}

				@Override
				public void setBackgroundSync(boolean backgroundSync) {
					contactsSyncPref.setChecked(backgroundSync);
				}

				@Override
				public void setSyncTasks(boolean syncTasks) {
					calendarSyncPref.setChecked(syncTasks);
				}

				@Override
				public void setIncomingPort(int incomingPort) {
					if (emailTimeframePref != null) {
						int index = emailTimeframePref.findIndexOfValue(String.valueOf(incomingPort));
						emailTimeframePref.setValueIndex(index);
					}
				}

				@Override
				public void setIncomingSecurity(int incomingSecurity) {
					if (syncIntervalPref != null) {
						int index = syncIntervalPref.findIndexOfValue(String.valueOf(incomingSecurity));
						syncIntervalPref.setValueIndex(index);
					}
				}

				@Override
				public void setOutgoingSecurity(int outgoingSecurity) {
					if (calendarTimeframePref != null) {
						int index = calendarTimeframePref.findIndexOfValue(String.valueOf(outgoingSecurity));
						calendarTimeframePref.setValueIndex(index);
					}
				}

				@Override
				public void setOutgoingPort(int outgoingPort) {
					if (emailCountPref != null) {
						int index = emailCountPref.findIndexOfValue(String.valueOf(outgoingPort));
						emailCountPref.setValueIndex(index);
					}
				}

				@Override
				public void setUseSsl(boolean useSsl) {
					tasksSyncPref.setChecked(useSsl);
				}

				@Override
				public void setAcceptCertificates(boolean acceptCertificatees) {
					emailSyncPref.setChecked(acceptCertificatees);
				}
			};

	/**
	 * Request codes that onActivityResult uses to tell the two pickers apart.
	 */
	private static final int RESULT_RINGTONE = 0;
	private static final int RESULT_PULSE_COLOR = 1;

	public boolean isBackgroundAttachmentsEnabled() {
		return backgroundAttachmentsPref.isChecked();
	}

	/**
	 * False when the shortcut row was never cached, as on hijacked devices.
	 */
	public boolean isHomescreenShortcutEnabled() {
		return homescreenShortcutPref != null
				&& homescreenShortcutPref.isChecked();
	}

	public boolean isDownloadBodyRoamingEnabled() {
		return downloadBodyRoamingPref.isChecked();
	}

	public boolean isDownloadImagesEnabled() {
		return downloadImagesPref.isChecked();
	}

	/**
	 * Returns an empty string until onActivityCreated has set the account.
	 */
	public String getAccountEmail() {
		return (account != null ? account.getEmailAddress() : "");
	}

    /**
     * Returns -1 when the list was removed; findIndexOfValue also gives -1 for a value that is not
     * among the list's values.
     */
    public int getEmailTimeframeIndex() {
        if (emailTimeframePref == null) {
            return -1;
        }

        return emailTimeframePref.findIndexOfValue(emailTimeframePref.getValue());
    }

	/**
	 * Parses the selected value directly; returns null when the list was removed. A null selected
	 * value makes parseInt throw NumberFormatException.
	 */
	public Integer getEmailTimeframeValue() {
        if (emailTimeframePref == null) {
            return null;
        }

		return Integer.parseInt(emailTimeframePref.getValue());
	}

	/**
	 * Base confirmation dialog whose arguments carry the target package, the message resource and
	 * the positive-button label. Keeping these in the arguments Bundle lets the platform recreate
	 * the fragment. The positive button passes the package to the subclass's launchTarget, and the
	 * negative button only dismisses the dialog.
	 */
	private static abstract class AppInstallDialogFragment extends DialogFragment {
		protected static Bundle createArguments(String targetPackageName, int messageId, int positiveButtonLabelId) {
			Bundle args = new Bundle();
			args.putString("packageName", targetPackageName);
			args.putInt("message", messageId);
			args.putInt("positiveButton", positiveButtonLabelId);
			return args;
		}

		protected abstract void launchTarget(String targetPackageName);

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String packageName = getArguments().getString("packageName");
			final int messageId = getArguments().getInt("message");
			final int positiveButtonId = getArguments().getInt("positiveButton");
			final int negativeButtonId = ResourceIds.cancelButton;

			return new AlertDialog.Builder(getActivity())
					.setMessage(messageId)
					.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							launchTarget(packageName);
						}
					})
					.setNegativeButton(negativeButtonId, null)
					.create();
		}
	}

	/**
	 * The positive button starts the intent built by ConciergeManager for the package; if no
	 * activity handles it, the error is logged instead of being thrown.
	 */
	public static class ConciergeDialog extends AppInstallDialogFragment {
		public static ConciergeDialog newInstance(String targetPackageName, int messageId) {
			ConciergeDialog dialog = new ConciergeDialog();
			dialog.setArguments(createArguments(targetPackageName, messageId, ResourceIds.conciergeButton));
			return dialog;
		}

		@Override
		protected void launchTarget(String targetPackageName) {
			try {
				startActivity(ConciergeManager.getInstance().buildNagIntent(getActivity(), targetPackageName, false));
			} catch (final ActivityNotFoundException e) {
				Logger2.error(Logger2.tag, e, "Could not find activity.");
			}
		}
	}

	/**
	 * Tries the market: URI first and falls back to the store's web page for the same package id
	 * when no app handles it. A second ActivityNotFoundException from the fallback is not caught.
	 */
	public static class PlayStoreDialog extends AppInstallDialogFragment {
		public static PlayStoreDialog newInstance(String targetPackageName, int messageId) {
			PlayStoreDialog dialog = new PlayStoreDialog();
			dialog.setArguments(createArguments(targetPackageName, messageId, ResourceIds.playStoreButton));
			return dialog;
		}

		@Override
		protected void launchTarget(String targetPackageName) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetPackageName)));
			} catch (ActivityNotFoundException anf) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + targetPackageName)));
			}
		}
	}

	/**
	 * Builds the notification bundle for the hosting activity. With the master switch off, it only
	 * marks default notifications: notifications-enabled false and use-default-notifications true.
	 * With the switch on, it adds the detailed settings from saveNotificationSettings.
	 */
	public Bundle getNotificationOptions() {

		final Bundle options = new Bundle();

		final boolean notificationsEnabled = notificationsEnabledPref.isChecked();
		options.putBoolean("notifications-enabled", notificationsEnabled);
		options.putBoolean("use-default-notifications", !notificationsEnabled);

		if (notificationsEnabled) {
			saveNotificationSettings(options);
		}
		return options;
	}

    public boolean isNotificationsEnabled() {
        return notificationsEnabledPref.isChecked();
    }

	public int getCalendarTimeframeIndex() {
		if (calendarTimeframePref == null) {
            return -1;
        }

		return calendarTimeframePref.findIndexOfValue(calendarTimeframePref.getValue());
	}

	public Integer getCalendarTimeframeValue() {
		if (calendarTimeframePref == null) {
            return null;
        }

		return Integer.parseInt(calendarTimeframePref.getValue());
	}

    public Integer getEmailCountIndex() {
        if (emailCountPref == null) {
            return -1;
        }

        return emailCountPref.findIndexOfValue(emailCountPref.getValue());
    }

    public Integer getEmailCountValue() {
        if (emailCountPref == null) {
            return null;
        }

        return Integer.parseInt(emailCountPref.getValue());
    }

    public boolean isCalendarSyncEnabled() {
        return calendarSyncPref.isChecked();
    }

    public boolean isContactsSyncEnabled() {
        return contactsSyncPref.isChecked();
    }

    public boolean isEmailSyncEnabled() {
        return emailSyncPref.isChecked();
    }

    /**
     * Parses the selected value directly, so a null selection throws NumberFormatException.
     */
    public Integer getSyncIntervalValue() {
        return Integer.parseInt(syncIntervalPref.getValue());
    }

    public int getSyncIntervalIndex() {
        return syncIntervalPref.findIndexOfValue(syncIntervalPref.getValue());
    }

    public boolean isNotesSyncEnabled() {
        return notesSyncPref.isChecked();
    }

    public boolean isTasksSyncEnabled() {
        return tasksSyncPref.isChecked();
    }

    /**
     * Returns false once the push row has been removed for a non-IMAP service.
     */
    public boolean isPushEnabled() {
        return pushPref != null && pushPref.isChecked();
    }

	/**
	 * Needs the hosting activity to be an AccountSetupOptions, since the cast fails otherwise. It
	 * stores the account, prunes the sync toggles and applies the service capabilities, and only
	 * then lets the auto helper write values into the rows that remain.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		SetupBaseActivity accountSetupOptions = (AccountSetupOptions) getActivity();
		SetupData setupData = accountSetupOptions.getSetupData();
		account = setupData.getAccount();
		removeUnsupportedSyncPrefs(setupData);

		EmailServiceUtils.EmailServiceInfo serviceInfo = EmailServiceUtils.getServiceInfo(accountSetupOptions, account.hostAuthRecv.protocol);
		setupServicePreferences(serviceInfo, setupData);

		super.onActivityCreated(savedInstanceState);
		// Start listening for programmatic changes to checkbox status
		AccountSetupAutoHelper.applyOptions(getActivity(), settingsListener);
	}

	/**
	 * Ignores cancelled results and results without data. Everything else is routed by request
	 * code, and unknown codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		if (resultCode == Activity.RESULT_OK && data != null) {

			switch (requestCode) {

				case RESULT_RINGTONE:
					handleRingtoneResult(data);
					break;

				case RESULT_PULSE_COLOR:
					handlePulseColorResult(data);
					break;

			}
		}
	}

	/**
	 * Inflates the XML, then either drops the shortcut row on hijacked devices or seeds it from
	 * the device config, and builds the remaining rows. onActivityCreated relies on the fields
	 * cached here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlResources.accountOptionsXml);

		if (DeviceIds.isHijacked()) {
			Preference shortcutPref = findPreference("create-homescreen-shortcut");
			getPreferenceScreen().removePreference(shortcutPref);
		} else {
			homescreenShortcutPref = (CheckBoxPreference) findPreference("create-homescreen-shortcut");
			// Checked unless the device config disables account shortcuts.
			homescreenShortcutPref.setChecked(!DeviceConfigUtils.isAccountShortcutDisabled(getActivity()));
		}

		rebuildSyncPreferences();
		findDataUsagePreferences();
		findNotificationPreferences();
	}

	/**
	 * Handles the three checkboxes registered with this listener, each of which delivers a
	 * Boolean. It always returns true, so every change is accepted, and other keys are ignored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		final String prefsKey = preference.getKey();

		if ("notifications-enabled".equals(prefsKey)) {
			boolean bValue = (Boolean) newValue;
			setNotificationOptionsEnabled(bValue);

		} else if ("pulse-notification-light-enabled".equals(prefsKey)) {
			boolean bValue = (Boolean) newValue;
			updatePulseColor(bValue);

		} else if ("use_classification".equals(prefsKey)) {
			final boolean enabled = (Boolean) newValue;
			applyClassificationSetting(enabled);
		}

		return true;
	}

	/**
	 * Re-checks the licenses each time the screen resumes. Email sync permission controls the
	 * timeframe list, the roaming option and whether the notification section stays. Each licensed
	 * toggle is then locked again wherever its state code is non-zero.
	 */
	@Override
	public void onResume() {

		super.onResume();

		final Activity activity = getActivity();

		final LicensedPackage hublicense = ConciergeLicenses.HUB;
		final boolean syncEmail = SyncHelper.isSyncAllowed(activity, hublicense);

		if (emailTimeframePref != null) {
			emailTimeframePref.setEnabled(syncEmail);
		}

		if (!syncEmail) {
			getPreferenceScreen().removePreference(notificationsCategory);
		}

		downloadBodyRoamingPref.setEnabled(syncEmail);

		final LicensedPackage notesLicense = ConciergeLicenses.NOTES;
		final boolean syncNotes = SyncHelper.isSyncAllowed(getActivity(), notesLicense);

		final LicensedPackage tasksLicense = ConciergeLicenses.TASKS;
		final boolean syncTasks = SyncHelper.isSyncAllowed(getActivity(), tasksLicense);

		// A rebuild is needed only when a license now permits sync while its toggle is still
		// disabled; the rebuild creates new toggles that start enabled, replacing the locked ones.
		boolean needsRebuild = (syncEmail && emailSyncPref.isDisabled())
				|| (syncNotes && notesSyncPref.isDisabled())
				|| (syncTasks && tasksSyncPref.isDisabled());

		if (needsRebuild) {
			rebuildSyncPreferences();
			removeUnsupportedSyncPrefs(((AccountSetupOptions) activity).getSetupData());
		}

		// Email passes 0 as its concierge message.
		updatePermissionPreference(getActivity(), hublicense, emailSyncPref, ResourceIds.emailAppInstallMessage, 0);
		updatePermissionPreference(getActivity(), notesLicense, notesSyncPref, ResourceIds.notesAppInstallMessage, ResourceIds.notesConciergeMessage);
		updatePermissionPreference(getActivity(), tasksLicense, tasksSyncPref, ResourceIds.tasksAppInstallMessage, ResourceIds.tasksConciergeMessage);
	}

	/**
	 * Runs on every start, after the defaults and auto-helper values from onActivityCreated. Saved
	 * options are restored only when the account is known and a backup exists, and classification
	 * is configured in both cases.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final Activity activity = getActivity();

		// Check if we have a backup, to load the settings from that
		final String TAG = Logger2.tag;
		Logger2.debug(TAG, "Checking if account options backup is saved");
		if (account != null) {
			if (AccountSetupOptionsBackup.wasBackupSaved(activity)) {

				Logger2.debug(TAG, "Start - load account options from backup");
				restoreFromBackup(activity);
				Logger2.debug(TAG, "Finish - load account options from backup");
			}
		}
		setupOutgoingPreferences();
	}

	/**
	 * State code 0 leaves the toggle untouched. Any other code disables it and installs a
	 * locked-click handler: code 1 opens the store dialog with noHubTextResId, and any other code
	 * opens the concierge dialog with noConciergeResId. Code 1 for the hub package also removes
	 * the notification section.
	 */
	private void updatePermissionPreference(Context context, LicensedPackage licensedPackage,
					  final LockedCheckBoxPreference preference, int noHubTextResId, int noConciergeResId) {

		final String packageName = licensedPackage.packageName;
		final int state = SyncHelper.getSyncAllowedCode(context, licensedPackage);
		if (state != 0) {
			if ("com.garrobex.hub".equals(packageName) && state == 1) {
				getPreferenceScreen().removePreference(notificationsCategory);
			}
			preference.setEnabled(false);
			preference.setClickListener(new LockedCheckBoxPreference.LockedClickListener() {
				@Override
				public void onLockedClick() {
					final AppInstallDialogFragment dialogFragment;
					if (state == 1) {
						dialogFragment = PlayStoreDialog.newInstance(packageName, noHubTextResId);
					} else {
						dialogFragment = ConciergeDialog.newInstance(packageName, noConciergeResId);
					}

					dialogFragment.show(getFragmentManager(), "dialog");
				}
			});
		}
	}

	/**
	 * Shows or hides the notification detail rows under the master switch. On enable, the rows are
	 * re-added in a fixed order: no LED rows for NONE, otherwise the switch, plus the colour row
	 * only for RGB, UNKNOWN and RYG. The list then scrolls to the bottom. On disable, every detail
	 * row is removed.
	 */
	private void setNotificationOptionsEnabled(boolean enabled) {
		if (enabled) {
            if (vibratePref != null) {
                notificationsCategory.addPreference(vibratePref);
            }
			notificationsCategory.addPreference(ringtonePref);
			IrProfiles.IrLedType ledType = DeviceInfo.getInstance(getActivity()).irLedType;
			if (ledType != IrProfiles.IrLedType.NONE) {
				notificationsCategory.addPreference(pulseLightPref);
				if (ledType == IrProfiles.IrLedType.RGB || ledType == IrProfiles.IrLedType.UNKNOWN || ledType == IrProfiles.IrLedType.RYG) {
					notificationsCategory.addPreference(pulseColorPref);
				}
			}
			notificationsCategory.addPreference(headsUpPref);
			scrollListToBottom();
		} else {
            if (vibratePref != null) {
                notificationsCategory.removePreference(vibratePref);
            }
			notificationsCategory.removePreference(ringtonePref);
			notificationsCategory.removePreference(pulseLightPref);
			notificationsCategory.removePreference(pulseColorPref);
			notificationsCategory.removePreference(headsUpPref);
		}
	}
}
