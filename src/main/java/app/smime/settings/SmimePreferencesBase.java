/*
 * Holds the S/MIME enable switch, the encryption and signing key lists and the
 * warn-on-key-problems switch, binding each to fields of a CertificateListBase; subclasses supply
 * only the preference keys. The constructor looks the preferences up through the abstract key
 * getters. initPreferences then sets up the enable and warning switches, while the key lists are
 * filled separately by initKeyPreferences. Toggling the enable switch goes through
 * setKeyPreferencesEnabled, which subclasses extend and which ends by calling the
 * SmimeStateListener so dependent preferences follow.
 */
package app.smime.settings;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.audit.AuditLogger;
import app.renlefen.SecureEmailHelper;
import app.securesettings.CertificateListBase;
import app.securesettings.SecureEmailSettings;
import com.garrobex.security.secureemail.settings.controller.SecureEmailSettingsController;

abstract public class SmimePreferencesBase {
    private CertificateListBase keySettings;
    private SecureEmailSettings encodingSettings;
    private SwitchPreference enablePreference;
    private ListPreference encryptionKeyPreference;
    private ListPreference signingKeyPreference;
    private SwitchPreference warnKeyPreference;
    protected SecureEmailSettingsController controller;
    protected SmimeStateListener listener;

    abstract String getEnablePreferenceKey();

    abstract String getEncryptionKeyPreferenceKey();

    abstract String getSigningKeyPreferenceKey();

    abstract String getWarnKeyPreferenceKey();

    /**
     * The switch mirrors keySettings.loading and the key preferences follow it; the switch itself
     * stays editable only while keySettings.loaded is false.
     */
    private void setupEnablePreference() {
        enablePreference.setChecked(keySettings.loading);
        enablePreference.setEnabled(!keySettings.loaded);
        setKeyPreferencesEnabled(keySettings.loading);

        enablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean value = Boolean.valueOf(o.toString());
                enablePreference.setChecked(value);
                keySettings.loading = value;
                // Goes through setKeyPreferencesEnabled so that a subclass override and the state
                // listener also see the change.
                setKeyPreferencesEnabled(value);
                controller.markDirty();

                // Audits enablement of smime
                if (SecureEmailHelper.isNiapEnabled()) {
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "smime enabled: " + value);
                }
                // Returning false stops the framework from saving the value; keySettings.loading
                // was set above.
                return false;
            }
        });
    }

    /**
     * Fills the field named signingKeyPreference with the encryption entries; the constructor
     * looked that field up under getEncryptionKeyPreferenceKey(), so the lists land on the
     * encryption-key preference.
     */
    private void setupEncryptionKeyPreference() {
        signingKeyPreference.setEntries(keySettings.encryptionEntries);
        signingKeyPreference.setEntryValues(keySettings.encryptionValues);
        signingKeyPreference.setSummary(keySettings.getEncryptionName(keySettings.selectedEncryptionId));
        signingKeyPreference.setValue(keySettings.selectedEncryptionId);

        signingKeyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String value = o.toString();
                signingKeyPreference.setSummary(keySettings.getEncryptionName(value));
                signingKeyPreference.setValue(value);

                String oldId = keySettings.selectedEncryptionId;
                keySettings.selectedEncryptionId = value;
                controller.markDirty();
                // onKeySelectionChanged runs after the new id is stored, so the controller sees
                // the updated selection.
                controller.onKeySelectionChanged();

                // Audits the selecting of an encryption key
                if (SecureEmailHelper.isNiapEnabled()) {
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "encryption key: " + value);
                }
                return false;
            }
        });
    }

    /**
     * Mirror of the encryption setup: the field named encryptionKeyPreference was looked up under
     * getSigningKeyPreferenceKey() and receives the signing entries.
     */
    private void setupSigningKeyPreference() {
        encryptionKeyPreference.setEntries(keySettings.signingEntries);
        encryptionKeyPreference.setEntryValues(keySettings.signingValues);
        encryptionKeyPreference.setSummary(keySettings.getSigningName(keySettings.selectedSigningId));
        encryptionKeyPreference.setValue(keySettings.selectedSigningId);

        encryptionKeyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String value = o.toString();
                encryptionKeyPreference.setSummary(keySettings.getSigningName(value));
                encryptionKeyPreference.setValue(value);

                String oldId = keySettings.selectedSigningId;
                keySettings.selectedSigningId = value;
                controller.markDirty();
                controller.onKeySelectionChanged();

                // Audits the selecting of a signing key
                if (SecureEmailHelper.isNiapEnabled()) {
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "signing key: " + value);
                }
                return false;
            }
        });
    }

    private void setupWarnKeyPreference() {
        // The warning switch mirrors keySettings.enabled, not the enable switch, which uses
        // keySettings.loading.
        warnKeyPreference.setChecked(keySettings.enabled);

        warnKeyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean value = Boolean.valueOf(o.toString());
                warnKeyPreference.setChecked(value);
                keySettings.enabled = value;
                controller.markDirty();

                if (SecureEmailHelper.isNiapEnabled()) {
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "warn key problems: " + value);
                }
                return false;
            }
        });
    }

    SmimePreferencesBase(CertificateListBase keys, SecureEmailSettings settings, SecureEmailSettingsController controller, SmimeStateListener listener) {
        keySettings = keys;
        encodingSettings = settings;
        this.controller = controller;
        this.listener = listener;
        // The abstract getters run here, before any subclass constructor body, so overrides must
        // not read subclass fields.
        enablePreference = (SwitchPreference) controller.findPreference(getEnablePreferenceKey());
        // Field names and keys are crossed: signingKeyPreference takes the encryption key's
        // preference and encryptionKeyPreference the signing key's, which matches how the setup
        // methods fill them.
        signingKeyPreference = (ListPreference) controller.findPreference(getEncryptionKeyPreferenceKey());
        encryptionKeyPreference = (ListPreference) controller.findPreference(getSigningKeyPreferenceKey());
        warnKeyPreference = (SwitchPreference) controller.findPreference(getWarnKeyPreferenceKey());
    }

    /**
     * Sets up the enable switch first, which already applies the enabled state to the warning and
     * key preferences through setKeyPreferencesEnabled.
     */
    protected void initPreferences() {
        setupEnablePreference();
        setupWarnKeyPreference();
    }

    /**
     * For example, val false greys out both key lists and the warning switch, then lets the
     * listener recompute its own state.
     */
    protected void setKeyPreferencesEnabled(boolean val) {
        encryptionKeyPreference.setEnabled(val);
        signingKeyPreference.setEnabled(val);
        warnKeyPreference.setEnabled(val);
        listener.updateEnabledState();
    }

    // Sets up the signing and encryption key lists
    public void initKeyPreferences() {
        // The two setups touch different preferences, so their order does not change the result.
        setupSigningKeyPreference();
        setupEncryptionKeyPreference();
    }
}
