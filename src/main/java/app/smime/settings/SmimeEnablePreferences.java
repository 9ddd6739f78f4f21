/*
 * Manages the S/MIME clear-sign switch on top of the base class's enable, key and warning
 * preferences, and supplies the preference keys the base class looks up. The constructor finds the
 * switch and starts the controller's certificate task for this instance. initPreferences sets up
 * the base switches before the clear-sign switch, and enable-state changes reach it through
 * setKeyPreferencesEnabled.
 */
package app.smime.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.audit.AuditLogger;
import app.renlefen.SecureEmailHelper;
import app.securesettings.SmimeSettings;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.settings.controller.SecureEmailSettingsController;

public class SmimeEnablePreferences extends SmimePreferencesBase {
    private SmimeSettings settings;
    private SwitchPreference clearSignPreference;

    private void setupClearSignPreference() {
        // When clear signing is not possible, the switch is forced off and greyed out, and any
        // listener set by an earlier call is dropped so it cannot change sendClearSigned.
        if (!settings.clearSignPossible) {
            clearSignPreference.setChecked(false);
            clearSignPreference.setEnabled(false);
            clearSignPreference.setOnPreferenceChangeListener(null);
        } else {
            clearSignPreference.setChecked(settings.sendClearSigned);
            clearSignPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    Boolean value = Boolean.valueOf(o.toString());
                    clearSignPreference.setChecked(value);
                    settings.sendClearSigned = value;
                    controller.markDirty();

                    // Audits the clear-sign setting
                    if (SecureEmailHelper.isNiapEnabled()) {
                        AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                                "clear sign: " + value);
                    }
                    // Returning false keeps the framework from storing the value itself; the
                    // switch and sendClearSigned were already updated above.
                    return false;
                }
            });
        }
    }

    /**
     * These key getters are called from the base-class constructor before this class's fields are
     * assigned, so they must return constants.
     */
    @Override
    String getEnablePreferenceKey() {
        return "smime_enable";
    }

    @Override
    String getEncryptionKeyPreferenceKey() {
        return "smime_encryption_key";
    }

    @Override
    String getSigningKeyPreferenceKey() {
        return "smime_signing_key";
    }

    @Override
    String getWarnKeyPreferenceKey() {
        return "smime_warn_key_problems";
    }

    SmimeEnablePreferences(SmimeSettings smime, SecureEmailSettingsController controller, SmimeStateListener listener) {
        super(smime, controller.settings, controller, listener);
        clearSignPreference = (SwitchPreference) controller.findPreference("smime_send_clear_signed_enable");
        settings = smime;
        controller.startCertificateTask(EncodingType.SMIME, smime, this, false);
    }

    @Override
    protected void initPreferences() {
        super.initPreferences();
        setupClearSignPreference();
    }

    @Override
    protected void setKeyPreferencesEnabled(boolean val) {
        // Clear signing is enabled only when it is both possible and the key preferences are
        // enabled; for example, clearSignPossible false keeps it greyed out whatever val is.
        clearSignPreference.setEnabled(settings.clearSignPossible && val);
        super.setKeyPreferencesEnabled(val);
    }

    public void restoreClearSign(Bundle savedInstanceState) {
        // Bundle.getBoolean returns false when the key is absent, so a missing entry turns clear
        // signing off.
        settings.sendClearSigned = savedInstanceState.getBoolean("smime_send_clear_signed_enable");
    }

    public void saveClearSign(Bundle outState) {
        outState.putBoolean("smime_send_clear_signed_enable", settings.sendClearSigned);
    }
}
