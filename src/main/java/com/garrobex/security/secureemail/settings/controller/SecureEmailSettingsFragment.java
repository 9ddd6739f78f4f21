/*
 * Preference screen for one account's Secure Email settings, owning a
 * SecureEmailSettingsController that setAccount creates and that survives recreation because the
 * instance is retained. onCreate wires the preferences: the system KeyChain installer, the host
 * activity's QR scan flow (or removal of that entry), choosing a key alias, and viewing the
 * signing or encryption certificate. A chosen alias goes into pendingAlias, and the controller's
 * forced reload applies it. Viewing a certificate reads the personal certificates in the
 * background and starts CertificateActivity, or keeps the intent until onAttach if the fragment
 * was detached meanwhile.
 */
package com.garrobex.security.secureemail.settings.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.widget.Toast;

import common.AppLogger;
import app.device2.BuildFlags;
import app.device2.DeviceIds;
import resources.StringResIds;
import app.resources.StyleIds;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.security.galsarel.CertificateActivity;
import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.processors.KeyStoreProcessor;
import com.garrobex.security.secureemail.processors.TpKeyChainStore;

import java.util.ArrayList;

// Preference screen for the Secure Email settings of an account
public class SecureEmailSettingsFragment extends PreferenceFragment {

    /**
     * Set once by setAccount. onActivityCreated and onSaveInstanceState use it without a null
     * check, so setAccount must run first.
     */
    private SecureEmailSettingsController settingsController;
    /**
     * CertificateActivity intent waiting for the fragment to be attached again; onAttach starts it
     * and clears it.
     */
    private Intent pendingIntent;
    /**
     * Alias returned by the key chooser; the controller's load task reads it and sets it back to
     * null.
     */
    public String pendingAlias;

    // Shows a toast when no key alias came back from the key selection
    private static class ToastRunnable implements Runnable {
        private final Activity activity;

        ToastRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The activity is captured when the runnable is made, so the toast works even when it
            // runs later on the UI thread.
            Toast.makeText(activity, activity.getString(StringResIds.keySelectionFailed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always returns true, which marks the click as handled. A null or empty alias does nothing;
     * otherwise the certificate whose name equals the alias is looked up in the background and
     * shown.
     */
    private boolean showCertificate(final String alias) {
        if (!TextUtils.isEmpty(alias)) {
            new AsyncTask<Void, Void, ArrayList<Certificate>>() {

                // Taken when the task is created, so the fragment must be attached at the moment
                // of the click.
                private final Context context = getActivity().getApplicationContext();

                @Override
                protected ArrayList<Certificate> doInBackground(Void... params) {
                    final ArrayList<Certificate> certificates = new ArrayList<>();
                    try (KeyStoreProcessor keyStoreProcessor = new KeyStoreProcessor(
                            settingsController.settings.smime.getEncodingType(), context)) {
                        keyStoreProcessor.getPersonalCertificates(certificates);
                    }
                    return certificates;
                }

                @Override
                protected void onPostExecute(ArrayList<Certificate> certificates) {
                    Certificate found = null;
                    for (final Certificate certificate : certificates) {
                        // An exact, case-sensitive match, unlike the case-insensitive match in the
                        // controller's alias handling; the first match wins.
                        if (certificate.mName.equals(alias)) {
                            found = certificate;
                            break;
                        }
                    }
                    if (found != null) {
                        final Intent intent = new Intent(context, CertificateActivity.class);
                        intent.setAction("com.garrobex.security.galsarel.PARSE_CERT");

                        intent.putExtra(CertificateActivity.CERTIFICATE_DATA_EXTRA, found.mCertificateData);
                        // startActivity needs an attached fragment; a detached fragment keeps the
                        // intent for onAttach.
                        if (getActivity() != null) {
                            startActivity(intent);
                        } else {
                            // start the cert ui later when the fragment is attached again
                            pendingIntent = intent;
                        }
                    }
                }
            }.execute();
        }

        return true;
    }

    /**
     * Shows a toast for a null or empty id but still returns it unchanged, so showCertificate then
     * does nothing.
     */
    private String requireNonEmpty(final String certId) {
        if (TextUtils.isEmpty(certId)) {
            final String toastMessage = getString(StringResIds.noCertificateSelected);
            Toast.makeText(getActivity().getApplicationContext(), toastMessage, Toast.LENGTH_SHORT)
                    .show();
        }

        return certId;
    }

    // Saves the current settings to the database if they changed
    public void saveSettings() {
        if (settingsController != null) {
            settingsController.saveIfDirty();
        }
    }

    public void setAccount(Account account) {
        // A retained fragment keeps its first controller; later calls, even with another account,
        // are ignored.
        if (settingsController == null) {
            settingsController = new SecureEmailSettingsController(account, this);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onActivityCreated");
        }
        // The controller is restored before super, so its state is in place when the base class
        // restores the preferences.
        if (savedInstanceState != null) {
            settingsController.restoreState(savedInstanceState);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // check to see if we have a pending cert ui, fragment was not attached when it was created
        if (pendingIntent != null) {
            startActivity(pendingIntent);
            pendingIntent = null;
        }
    }

    @SuppressLint("all")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onCreate");
        }

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(StyleIds.styleTheme);
        // Retaining the instance keeps settingsController and pendingIntent across activity
        // recreation.
        setRetainInstance(true);

        // Open the Android KeyChain Install activity.
        final Preference installCertificatePref =
                findPreference(getString(StringResIds.installCertificateKey));

        installCertificatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.startActivity(KeyChain.createInstallIntent());
                }

                return true;
            }
        });

        final Preference installBrandedCertPref =
                findPreference(getString(StringResIds.scanCertificateKey));
        // The scan entry is active only when DeviceIds.isHijacked() returns true; otherwise it is
        // removed from the smime_certificates category.
        if (DeviceIds.isHijacked()) {
            installBrandedCertPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Activity activity = getActivity();
                    // Only SecureEmailSettingsActivity has launchScanFlow, so any other host makes
                    // the click do nothing.
                    if (activity instanceof SecureEmailSettingsActivity) {
                        ((SecureEmailSettingsActivity) activity).launchScanFlow();
                    }
                    return true;
                }
            });
        } else {
            final PreferenceCategory category = (PreferenceCategory) findPreference("smime_certificates");
            category.removePreference(installBrandedCertPref);
        }

        // Let the user choose a key alias.
        findPreference(getString(StringResIds.selectCertificateKey)).setOnPreferenceClickListener(

                    new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final Activity hostActivity = getActivity();
                            if (hostActivity != null) {
                                // Remember when the key selection was started
                                final long startTime = SystemClock.uptimeMillis();
                                TpKeyChainStore.requestNewKey(hostActivity, new KeyChainAliasCallback() {
                                    @Override
                                    public void alias(String s) {
                                        // A null alias within 500ms shows an error; then the certificates are reloaded.
                                        if (s == null && (SystemClock.uptimeMillis() - startTime) < 500) {
                                            // The toast is posted through runOnUiThread because
                                            // the chooser callback may not arrive on the UI
                                            // thread.
                                            hostActivity.runOnUiThread(new ToastRunnable(hostActivity));
                                        }
                                        // A null alias is stored too, and the load task then does
                                        // nothing with it; the reload is forced in both cases.
                                        pendingAlias = s;
                                        settingsController.reloadCertificates();
                                    }
                                });
                            }

                            return true;
                        }
                    });

        // Show the signing certificate.
        findPreference(getString(StringResIds.signingCertificateKey)).setOnPreferenceClickListener(

                    new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // With no signing id, the user sees a toast and nothing opens; the
                            // click still counts as handled.
                            return showCertificate(requireNonEmpty(settingsController.settings.getSmime().selectedSigningId));
                        }
                    });

        // Show the encryption certificate.
        findPreference(getString(StringResIds.encryptionCertificateKey)).setOnPreferenceClickListener(

                    new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Same path as the signing entry, using the encryption id instead.
                            return showCertificate(requireNonEmpty(settingsController.settings.getSmime().selectedEncryptionId));
                        }
                    });
    }

    @Override
    public void onDestroy() {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onResume");
        }
        super.onResume();
        // Refreshes only once setAccount has built the controller; a non-forced load runs each
        // time the screen resumes.
        if (settingsController != null) {
            settingsController.refreshCertificates();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onSaveInstanceState");
        }
        // Writes into the bundle that onActivityCreated later hands to restoreState.
        settingsController.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onStart");
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (BuildFlags.VERBOSE_ENABLED) {
            AppLogger.debug("SecureEmail", "SecureEmailSettingsFragment onStop");
        }
        super.onStop();
    }
}
