package app.preferences;

import androidx.preference.Preference;

import com.garrobex.pim.settings.custom.BBEditTextPreference;

/**
 * Preference fragment that shows the dialog of a {@link BBEditTextPreference} itself.
 */
public abstract class PreferenceDialogFragment extends androidx.preference.PreferenceFragmentCompat {
    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
        // Does nothing when findFragmentByTag finds a fragment under the dialog tag, which is the same tag the
        // new dialog is shown with below.
        if (getFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        androidx.preference.PreferenceDialogFragmentCompat f = null;
        if (preference instanceof BBEditTextPreference) {
            f = ((BBEditTextPreference) preference).createDialogFragment();
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

        // f stays null when the superclass handled the preference or createDialogFragment returned
        // null.
        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }
}
