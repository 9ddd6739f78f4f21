/*
 * Drives the default-encoding, suggest-encoding and hash-algorithm list preferences from a shared
 * SecureEmailSettings object, and owns the SmimeEnablePreferences that handles the enable, key and
 * clear-sign switches. It is registered as that object's state listener, so when the S/MIME enable
 * state is applied, updateEnabledState greys its three lists in or out. Each change listener
 * writes the choice into settings, marks the controller dirty and, when
 * SecureEmailHelper.isNiapEnabled() is true, writes an audit event. saveState and restoreState
 * copy the same values to and from a Bundle, and restoreState then rebuilds the preferences
 * through initPreferences.
 */
package app.smime.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import app.audit.AuditLogger;
import app.resources.LayoutIds;
import app.renlefen.SecureEmailHelper;
import app.securesettings.SecureEmailSettings;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.settings.controller.SecureEmailSettingsController;

import java.util.ArrayList;

public class SmimeEncodingPreferences implements SmimeStateListener {

    private SecureEmailSettings settings;
    private SecureEmailSettingsController controller;
    private ListPreference defaultEncodingPreference;
    private ListPreference outgoingEncodingPreference;
    private ListPreference hashAlgorithmPreference;
    /**
     * Created in the constructor with this object as its state listener; restoreState and
     * saveState delegate the clear-sign value to it.
     */
    public SmimeEnablePreferences enablePreferences;

    private void setupDefaultEncodingPreference() {
        defaultEncodingPreference.setEntries(settings.allowedEncodingNames);
        defaultEncodingPreference.setEntryValues(settings.allowedEncodingValues);
        // Entry values are numeric strings of Encoding.value(), so the stored value is the default
        // encoding's number as text.
        defaultEncodingPreference.setValue(Integer.toString(settings.defaultEncoding.value()));
        defaultEncodingPreference.setSummary(settings.getEncodingName(settings.defaultEncoding.value()));

        defaultEncodingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String value = o.toString();
                defaultEncodingPreference.setValue(value);
                // value must parse as an integer; it is mapped back to an Encoding so settings
                // holds the enum, not the string.
                defaultEncodingPreference.setSummary(settings.getEncodingName(Integer.valueOf(value)));
                settings.defaultEncoding = Encoding.valueOf(Integer.valueOf(value));
                controller.markDirty();

                // Audits users choice of default encoding
                if (SecureEmailHelper.isNiapEnabled()) {
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "default encoding: " + value);
                }
                // Returning false stops the framework from persisting the value; the preference
                // and settings were updated by hand above.
                return false;
            }
        });
    }

    /**
     * Narrows the hash list to the algorithms in settings.allowedHashAlgorithms, keeping the
     * preference's own order: with entry values 1, 2, 3 and allowed {3, 1}, indexes 0 and 2
     * survive and the list becomes 1, 3. A null allowed array leaves the list untouched.
     */
    private void updateHashAlgorithmEntries() {
        if (settings.allowedHashAlgorithms == null) {
            return;
        }

        CharSequence[] algoList = hashAlgorithmPreference.getEntries();
        CharSequence[] algoListValues = hashAlgorithmPreference.getEntryValues();
        ArrayList<Integer> supportedAlgoListIndexes = new ArrayList<Integer>(settings.allowedHashAlgorithms.length);

        // Each entry value must be a decimal integer string for parseInt; the inner loop stops at
        // the first match, so each index is added at most once.
        for (int i = 0; i < algoListValues.length; i++) {
            int entryValue = Integer.parseInt(algoListValues[i].toString());

            for (int j = 0; j < settings.allowedHashAlgorithms.length; j++) {
                if (entryValue != settings.allowedHashAlgorithms[j].value()) {
                    continue;
                }
                supportedAlgoListIndexes.add(i);
                break;
            }
        }

        CharSequence[] filteredList;
        CharSequence[] filteredListValues;

        int listSize = supportedAlgoListIndexes.size();
        if (listSize == 0) {
            // Fall back to the chosen algorithm if none of the entries is allowed
            int index = hashAlgorithmPreference.findIndexOfValue(String.valueOf(settings.chosenHashAlgorithm.value()));

            // findIndexOfValue returns -1 when the chosen value is absent, so the chosen algorithm
            // must be among the unfiltered entries here.
            filteredList = new CharSequence[1];
            filteredListValues = new CharSequence[1];
            filteredList[0] = algoList[index];
            filteredListValues[0] = algoListValues[index];
        } else {
            filteredList = new CharSequence[listSize];
            filteredListValues = new CharSequence[listSize];
            for (int i = 0; i < listSize; i++) {
                filteredList[i] = algoList[supportedAlgoListIndexes.get(i)];
                filteredListValues[i] = algoListValues[supportedAlgoListIndexes.get(i)];
            }
        }

        hashAlgorithmPreference.setEntries(filteredList);
        hashAlgorithmPreference.setEntryValues(filteredListValues);
    }

    private void setupHashAlgorithmPreference() {
        // The full list is loaded before filtering on every call, because
        // updateHashAlgorithmEntries reads the preference's current entries and would otherwise
        // filter an already filtered list after restoreState.
        hashAlgorithmPreference.setEntries(LayoutIds.layoutRow);
        hashAlgorithmPreference.setEntryValues(LayoutIds.layoutHeader);

        updateHashAlgorithmEntries();

        int index = hashAlgorithmPreference.findIndexOfValue(String.valueOf(settings.chosenHashAlgorithm.value()));
        hashAlgorithmPreference.setValueIndex(index);
        hashAlgorithmPreference.setSummary(hashAlgorithmPreference.getEntries()[index]);

        hashAlgorithmPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int index = hashAlgorithmPreference.findIndexOfValue(o.toString());
                hashAlgorithmPreference.setValueIndex(index);
                hashAlgorithmPreference.setSummary(hashAlgorithmPreference.getEntries()[index]);
                settings.chosenHashAlgorithm = HashAlgorithm.valueOf(Integer.parseInt(o.toString()));
                controller.markDirty();

                // Audits the choice of chosen hash function
                if (SecureEmailHelper.isNiapEnabled()) {
                    // Logs the label just set as the summary, rather than the numeric value as the
                    // other audit events do.
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "hash algorithm: " + hashAlgorithmPreference.getSummary());
                }
                return false;
            }
        });

    }

    private void setupOutgoingEncodingPreference() {
        outgoingEncodingPreference.setEntries(settings.yesNoLabels);
        outgoingEncodingPreference.setEntryValues(settings.yesNoValues);
        // Value "1" means suggest and "0" means don't; the same number indexes yesNoLabels, so
        // label 0 is for off and label 1 for on.
        outgoingEncodingPreference.setValue(settings.suggestDefaultEncoding ? "1" : "0");
        outgoingEncodingPreference.setSummary(settings.yesNoLabels[settings.suggestDefaultEncoding ? 1 : 0]);

        outgoingEncodingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String value = o.toString();
                outgoingEncodingPreference.setValue(value);
                outgoingEncodingPreference.setSummary(settings.yesNoLabels[Integer.valueOf(value)]);
                // For example, choosing "1" shows yesNoLabels[1] and sets suggestDefaultEncoding
                // to true.
                settings.suggestDefaultEncoding = Integer.valueOf(value) != 0;
                controller.markDirty();

                // Audits if users wish to suggest an encoding type
                if (SecureEmailHelper.isNiapEnabled()) {
                    AuditLogger.writeAuditEvent(AuditLogger.Outcome.SUCCESS, AuditLogger.Severity.INFO, "smime", "settings",
                            "suggest encoding: " + value);
                }
                return false;
            }
        });
    }

    /**
     * Reads settings.isSmimeEnabled() rather than a passed value; it is called from the base
     * setKeyPreferencesEnabled after the key preferences change.
     */
    @Override
    public void updateEnabledState() {
        defaultEncodingPreference.setEnabled(settings.isSmimeEnabled());
        outgoingEncodingPreference.setEnabled(settings.isSmimeEnabled());
        hashAlgorithmPreference.setEnabled(settings.isSmimeEnabled());
    }

    public void restoreState(Bundle savedInstanceState) {
        // Clear-sign is restored through enablePreferences first. Bundle.getInt and getBoolean
        // fall back to 0 and false for missing keys, and initPreferences then pushes the restored
        // values back into the preferences.
        enablePreferences.restoreClearSign(savedInstanceState);
        settings.defaultEncoding = Encoding.valueOf(Integer.valueOf(String.valueOf(savedInstanceState.getInt("default_encoding"))));
        settings.suggestDefaultEncoding = savedInstanceState.getBoolean("outgoing_encoding");
        settings.chosenHashAlgorithm = HashAlgorithm.valueOf(savedInstanceState.getInt("hash_algorithm"));
        initPreferences();
    }

    /**
     * Keys here must match those read in restoreState and restoreClearSign.
     */
    public void saveState(Bundle outState) {
        enablePreferences.saveClearSign(outState);
        outState.putInt("default_encoding", settings.defaultEncoding.value());
        outState.putBoolean("outgoing_encoding", settings.suggestDefaultEncoding);
        outState.putInt("hash_algorithm", settings.chosenHashAlgorithm.value());
    }

    public SmimeEncodingPreferences(SecureEmailSettings settings, SecureEmailSettingsController controller) {
        this.settings = settings;
        this.controller = controller;
        enablePreferences = new SmimeEnablePreferences(settings.getSmime(), controller, this);
        defaultEncodingPreference = (ListPreference) controller.findPreference("default_encoding");
        outgoingEncodingPreference = (ListPreference) controller.findPreference("outgoing_encoding");
        hashAlgorithmPreference = (ListPreference) controller.findPreference("hash_algorithm");
        initPreferences();
    }

    public void initPreferences() {
        setupDefaultEncodingPreference();
        setupOutgoingEncodingPreference();
        setupHashAlgorithmPreference();

        // Runs last, because its enable setup calls setKeyPreferencesEnabled, which invokes
        // updateEnabledState on this object and so needs the three list fields assigned.
        enablePreferences.initPreferences();
    }

}
