/*
 * Preference screen that edits the Delegate object owned by the host activity, in place. onCreate
 * takes that shared object, inflates the preferences, fills each one from the delegate's fields
 * and registers itself as the change listener. onPreferenceChange then writes each accepted value
 * back to the matching field, so the activity saves whatever the screen last held. The email field
 * is kept only for a new delegate (id -1), and isEmailValid lets the activity check that address
 * before saving.
 */
package com.garrobex.email.account.activity.settings;

import android.os.Bundle;
import android.util.Patterns;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.message.Delegate;
import app.resources2.ResourceIds;
import app.resources2.XmlResources;

import com.garrobex.pim.settings.custom.BBEditTextPreference;

import java.util.HashMap;

public class AccountSettingsEditDelegateFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Maps an access level to a position in each permission list's entries; NOT_DEFINED and NONE
     * both map to 3, so an undefined level shows as the same choice as NONE.
     */
    private static HashMap<Delegate.AccessLevel, Integer> CHOICE_INDEX_BY_PERMISSION = new HashMap<>();

    static {
        CHOICE_INDEX_BY_PERMISSION.put(Delegate.AccessLevel.NOT_DEFINED, 3);
        CHOICE_INDEX_BY_PERMISSION.put(Delegate.AccessLevel.EDITOR, 0);
        CHOICE_INDEX_BY_PERMISSION.put(Delegate.AccessLevel.AUTHOR, 1);
        CHOICE_INDEX_BY_PERMISSION.put(Delegate.AccessLevel.REVIEWER, 2);
        CHOICE_INDEX_BY_PERMISSION.put(Delegate.AccessLevel.NONE, 3);
    }

    private ListPreference calendarPref;
    private ListPreference contactsPref;
    private ListPreference inboxPref;
    private ListPreference notesPref;
    private ListPreference tasksPref;
    private BBEditTextPreference emailPref;
    private  CheckBoxPreference viewPrivateItemsPref;
    private CheckBoxPreference receiveInvitesPref;
    private Delegate delegateData;

    /**
     * Each level field must be one of the mapped values, because the map lookup is unboxed into
     * setValueIndex; every permission list also sends its changes back to onPreferenceChange.
     */
    private void setupPermissionPrefs(PreferenceScreen pref) {
        calendarPref = (ListPreference) pref.findPreference("permission-calendar");
        calendarPref.setValueIndex(CHOICE_INDEX_BY_PERMISSION.get(delegateData.calendarLevel));
        calendarPref.setOnPreferenceChangeListener(this);

        contactsPref = (ListPreference) pref.findPreference("permission-contacts");
        contactsPref.setValueIndex(CHOICE_INDEX_BY_PERMISSION.get(delegateData.contactsLevel));
        contactsPref.setOnPreferenceChangeListener(this);

        inboxPref = (ListPreference) pref.findPreference("permission-inbox");
        inboxPref.setValueIndex(CHOICE_INDEX_BY_PERMISSION.get(delegateData.inboxLevel));
        inboxPref.setOnPreferenceChangeListener(this);

        notesPref = (ListPreference) pref.findPreference("permission-notes");
        notesPref.setValueIndex(CHOICE_INDEX_BY_PERMISSION.get(delegateData.notesLevel));
        notesPref.setOnPreferenceChangeListener(this);

        tasksPref = (ListPreference) pref.findPreference("permission-tasks");
        tasksPref.setValueIndex(CHOICE_INDEX_BY_PERMISSION.get(delegateData.tasksLevel));
        tasksPref.setOnPreferenceChangeListener(this);

    }


    /**
     * Left empty because the preferences are added in onCreate, where the shared delegate is
     * already available.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Returning true lets the preference keep the new value; unknown keys return false, which
     * rejects the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        switch (preference.getKey()) {
            case "view-private-items":
                Boolean viewPrivate = (Boolean) o;
                delegateData.viewPrivateItems = viewPrivate;
                return true;

            case "receive-invites":
                Boolean receiveInvite = (Boolean) o;
                delegateData.receiveMeetingRequests = receiveInvite;
                return true;

            case "delegate_user_email":
                String email = (String) o;
                delegateData.address = email.trim();
                emailPref.setSummary(delegateData.address);
                return true;

            case "permission-calendar":
                // List values arrive as strings, so "2" is parsed to 2 and handed to
                // Delegate.parseLevel; the other permission keys work the same way.
                int calendarValue = Integer.parseInt((String) o);
                delegateData.calendarLevel = Delegate.parseLevel(calendarValue);
                return true;

            case "permission-contacts":
                int contactsValue = Integer.parseInt((String) o);
                delegateData.contactsLevel = Delegate.parseLevel(contactsValue);
                return true;

            case "permission-inbox":
                int inboxValue = Integer.parseInt((String) o);
                delegateData.inboxLevel = Delegate.parseLevel(inboxValue);
                return true;

            case "permission-notes":
                int notesValue = Integer.parseInt((String) o);
                delegateData.notesLevel = Delegate.parseLevel(notesValue);
                return true;

            case "permission-tasks":
                int tasksValue = Integer.parseInt((String) o);
                delegateData.tasksLevel = Delegate.parseLevel(tasksValue);
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the activity's own object, not a copy, so no write-back is needed; the activity
        // assigns it before inflating the layout that creates this fragment.
        delegateData = ((AccountSettingsEditDelegateActivity) getActivity()).delegateData;

        addPreferencesFromResource(XmlResources.delegateSettings);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        emailPref = (BBEditTextPreference) preferenceScreen.findPreference("delegate_user_email");

        // If this is not a new delegate, don't allow the email to be changed
        if (delegateData.id != -1) {
            preferenceScreen.removePreference(emailPref);
        }
        else {

            // The prompt stays as the summary until an address is entered, after which the summary
            // shows the trimmed address.
            emailPref.setSummary(ResourceIds.delegateEmailPrompt);
            emailPref.setOnPreferenceChangeListener(this);
        }


        setupPermissionPrefs(preferenceScreen);

        // Both checkboxes start from the delegate's flags and report changes through the same
        // listener.
        receiveInvitesPref = (CheckBoxPreference) preferenceScreen.findPreference("receive-invites");
        receiveInvitesPref.setChecked(delegateData.receiveMeetingRequests);
        receiveInvitesPref.setOnPreferenceChangeListener(this);

        viewPrivateItemsPref = (CheckBoxPreference) preferenceScreen.findPreference("view-private-items");
        viewPrivateItemsPref.setChecked(delegateData.viewPrivateItems);
        viewPrivateItemsPref.setOnPreferenceChangeListener(this);
    }

    boolean isEmailValid() {
        return delegateData.address != null && Patterns.EMAIL_ADDRESS.matcher(delegateData.address).matches();
    }
}
