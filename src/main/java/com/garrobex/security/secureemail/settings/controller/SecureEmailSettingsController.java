/*
 * Loads an account's Secure Email settings row through the content resolver, keeps it in a
 * SecureEmailSettings object with a dirty flag, and writes it back only when something changed.
 * The constructor makes sure a settings row exists, inserting one and querying again when the
 * first query finds none. CertificateLoadTask reads certificates off the main thread. When it
 * finishes, it applies any alias the fragment is waiting for, gives the certificates to the S/MIME
 * list, reloads the settings row and rebuilds the encoding preferences. saveState and restoreState
 * carry the dirty flag and S/MIME selections across recreation.
 */
package com.garrobex.security.secureemail.settings.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import app.account.setup.AccountSetupUtils;
import common.AppLogger;
import resources.StringResIds;
import app.securesettings.CertificateListBase;
import app.securesettings.SecureEmailSettings;
import app.smime.settings.SmimeEncodingPreferences;
import app.smime.settings.SmimePreferencesBase;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.processors.KeyStoreProcessor;

import java.util.ArrayList;

import provider.AccountContract;

/**
 * Loads, keeps and saves the Secure Email settings of an account.
 */
public class SecureEmailSettingsController {
    /**
     * Application context from the fragment's activity, so queries and the load task do not hold
     * the activity itself.
     */
    private Context context;
    private Account account;

    /**
     * Encoding preferences built on settings and this controller; its enablePreferences is the
     * preference set passed to every certificate task.
     */
    private SmimeEncodingPreferences certificateManager;

    /**
     * Source of pendingAlias, preference lookups and the activity used for toasts.
     */
    private SecureEmailSettingsFragment fragment;

    /**
     * Whether the controller has been modified, but not saved.
     */
    private boolean dirty = false;

    /**
     * Secure Email settings of this account.
     */
    public SecureEmailSettings settings;

    /**
     * Task to load the personal certificates in the background and then update the settings and preferences.
     */
    private class CertificateLoadTask extends AsyncTask<Void, Void, ArrayList<Certificate>> {
        final EncodingType encodingType;
        final SecureEmailSettings settings;
        final CertificateListBase smime;
        final SmimeEncodingPreferences manager;
        final SmimePreferencesBase certificates;
        /**
         * Passed to setCertificates: true from reloadCertificates, false from refreshCertificates.
         */
        boolean forceRefresh;

        CertificateLoadTask(final EncodingType encodingType, final SecureEmailSettings settings,
                            final CertificateListBase smime, final SmimeEncodingPreferences manager,
                            final SmimePreferencesBase certificates, boolean forceRefresh) {
            this.encodingType = encodingType;
            this.settings = settings;
            this.smime = smime;
            this.manager = manager;
            this.certificates = certificates;
            this.forceRefresh = forceRefresh;
        }

        /**
         * Names are compared ignoring case; a match makes the alias the S/MIME pendingIdentifier
         * and marks the controller dirty. No match shows a toast if the activity still exists.
         * pendingAlias is cleared either way, so each chosen alias is applied once.
         */
        private void updateCertificateAlias(final ArrayList<Certificate> pResult,
                                            final CertificateListBase smimeSettings) {
            // Apply the alias the user chose, if any.
            if (fragment.pendingAlias != null) {
                boolean found = false;
                for (final Certificate certificate : pResult) {
                    if (fragment.pendingAlias.equalsIgnoreCase(certificate.mName)) {
                        found = true;
                        // If we found the certificate in the list, we set it as pending
                        smimeSettings.pendingIdentifier = fragment.pendingAlias;
                    }
                }
                if (!found) {
                    // The chosen certificate is not in the list; tell the user.
                    final Context context = fragment.getActivity();
                    if (context != null) {
                        Toast.makeText(context,
                                context.getResources().getString(StringResIds.certificateNotFound), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // if we set it as pending the settings have changed, so we need to mark it dirty
                    markDirty();
                }

                fragment.pendingAlias = null;
            }
        }

        @Override
        protected ArrayList<Certificate> doInBackground(final Void... params) {
            // Runs on a background thread; try-with-resources closes the KeyStoreProcessor even if
            // reading the certificates throws.
            final ArrayList<Certificate> certificates = new ArrayList<>();
            try (KeyStoreProcessor keyStoreProcessor = new KeyStoreProcessor(encodingType, context)) {
                keyStoreProcessor.getPersonalCertificates(certificates);
            }
            return certificates;
        }

        @Override
        protected void onPostExecute(final ArrayList<Certificate> result) {
            // The alias is applied first, so pendingIdentifier is already set when setCertificates
            // and the preference setup run.
            updateCertificateAlias(result, smime);

            smime.setCertificates(result, forceRefresh);
            certificates.initKeyPreferences();

            if (settings != null) {
                // The row is queried again on the main thread, and loadValues receives the current
                // dirty flag; a null cursor is allowed, as try-with-resources skips closing a null
                // resource.
                try(final Cursor c = queryAccountSettings()){
                    settings.loadValues(c, dirty);
                }
            }
            if (manager != null) {
                manager.initPreferences();
            }
        }
    }

    SecureEmailSettingsController(final Account account, final SecureEmailSettingsFragment fragment) {
        this.account = account;
        this.fragment = fragment;
        // The fragment must be attached here, since its activity supplies the context used by
        // every query.
        context = fragment.getActivity().getApplicationContext();

        Cursor currentAccount = queryAccountSettings();

        if (currentAccount != null) {
            if (currentAccount.getCount() <= 0) {
                // Create the settings record if this account has none yet.
                AccountSetupUtils.insertAccountRegistrationRecord(context, account);
                currentAccount.close();
                currentAccount = queryAccountSettings();
                if (currentAccount != null && currentAccount.getCount() <= 0) {
                    // If the insertion failed we log an error about not having the settings record
                    AppLogger.log("SecureEmail", "Couldn't get Secure Email Settings record for this account.");
                }
            }
        }

        // Built even when the cursor is null or still empty; the cursor is closed only after both
        // objects have been constructed from it.
        settings = new SecureEmailSettings(currentAccount, context);
        certificateManager = new SmimeEncodingPreferences(settings, this);
        if (currentAccount != null) {
            currentAccount.close();
        }
    }

    /**
     * Selects the row whose account_id equals the account's pimAccountId; the result may be null,
     * and callers check for that.
     */
    private Cursor queryAccountSettings() {
        final ContentResolver cr = context.getContentResolver();

        return cr.query(AccountContract.CONTENT_URI, AccountContract.PROJECTION,
                "account_id=?",
                new String[]{Long.toString(account.pimAccountId)}, null);
    }

    /**
     * Lets preference classes reach preferences through the fragment.
     */
    public Preference findPreference(final CharSequence key) {
        return fragment.findPreference(key);
    }

    /**
     * savedInstanceState must not be null. The keys must match saveState exactly: enabled holds
     * the loading flag and key_warned_enabled holds the enabled flag.
     */
    public void restoreState(final Bundle savedInstanceState) {
        certificateManager.restoreState(savedInstanceState);
        dirty = savedInstanceState.getBoolean("is_dirty");

        final CertificateListBase certs = settings.getSmime();
        certs.loading = savedInstanceState.getBoolean("enabled");

        certs.enabled = savedInstanceState.getBoolean("key_warned_enabled");
        certs.selectedSigningId = savedInstanceState.getString("signing_key");
        certs.selectedEncryptionId = savedInstanceState.getString("encryption_key");
        certs.pendingIdentifier = savedInstanceState.getString("last_accessed_cert");
    }

    public void saveState(final Bundle outState) {
        certificateManager.saveState(outState);
        outState.putBoolean("is_dirty", dirty);

        final CertificateListBase certs = settings.getSmime();
        // Stored under enabled; restoreState reads it back into loading.
        outState.putBoolean("enabled", certs.loading);

        outState.putBoolean("key_warned_enabled", certs.enabled);
        outState.putString("signing_key", certs.selectedSigningId);
        outState.putString("encryption_key", certs.selectedEncryptionId);
        outState.putString("last_accessed_cert", certs.pendingIdentifier);
    }

    /**
     * Non-forced load, run from the fragment's onResume.
     */
    public void refreshCertificates() {
        startCertificateTask(EncodingType.SMIME, settings.smime, certificateManager.enablePreferences, false);
    }

    /**
     * The settings parameter is the S/MIME list and hides the field; the task gets both the whole
     * settings object (this.settings) and that list.
     */
    public void startCertificateTask(final EncodingType encodingType,
                                      final CertificateListBase settings, final SmimePreferencesBase certificates, boolean forceRefresh) {
        new CertificateLoadTask(encodingType, this.settings, settings, certificateManager, certificates, forceRefresh)
                .execute();
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * A new signing or encryption key changes which encodings can be offered, so the encoding
     * preferences are set up again.
     */
    public void onKeySelectionChanged() {
        certificateManager.initPreferences();
    }

    public void reloadCertificates() {
        // Forced load, run after the user picks a key alias.
        startCertificateTask(EncodingType.SMIME, settings.smime, certificateManager.enablePreferences, true);
    }

    /**
     * Returns the number of rows updated, or 0 when nothing changed. The row is addressed by
     * settings.accountRowId appended to the content URI, not by the account_id query.
     */
    public int saveIfDirty() {
        if (!dirty) {
            return 0;
        }

        final ContentValues cv = settings.toValues(true);

        final ContentResolver cr = context.getContentResolver();
        return cr.update(ContentUris.withAppendedId(AccountContract.CONTENT_URI, settings.accountRowId), cv,
                null, null);
    }
}
