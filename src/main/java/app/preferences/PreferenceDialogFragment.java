package app.preferences;

import androidx.preference.Preference;

import com.garrobex.pim.settings.custom.BBEditTextPreference;

/**
 * Preference fragment that shows the dialog of a {@link BBEditTextPreference} itself.
 */
public abstract class PreferenceDialogFragment extends androidx.preference.l_2 {
    @Override
    public void j(final Preference preference) {
        // Does nothing when i0 finds a fragment under the dialog tag, which is the same tag the
        // new dialog is shown with below.
        if (getFragmentManager().i0("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        androidx.preference.j_2 f = null;
        if (preference instanceof BBEditTextPreference) {
            f = ((BBEditTextPreference) preference).createDialogFragment();
        } else {
            super.j(preference);
        }

        // f stays null when the superclass handled the preference or createDialogFragment returned
        // null.
        if (f != null) {
            f.setTargetFragment(this, 0);
            f.z(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }
}
