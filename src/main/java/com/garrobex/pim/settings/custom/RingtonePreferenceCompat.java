package com.garrobex.pim.settings.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;

import base.common.values.res.Strings;

/**
 * This 'Compat' version of RingtonePreference displays the currently selected ringtone
 */
public class RingtonePreferenceCompat extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
    // static request code to maintain uniqueness of onActivityResult request code
    protected static int nextRequestCode = 0;

    // UNIQUE (instance specific) request code to uniquely identify the request for the call to
    // onActivityResult with the start of this preferences activity picker intent
    protected int requestCode;

    // flag to include the show default ringtone option
    protected boolean showDefault = true;

    // flag to included the show silent option
    protected boolean showSilent = true;

    // the ringtone type.  must be one of the values defined in RingtoneManager (TYPE_RINGTONE, TYPE_ALARM, etc)
    protected int ringtoneType = RingtoneManager.TYPE_RINGTONE;

    /**
     * create a new instance of this preferences object
     */
    public RingtonePreferenceCompat(final Context context, final AttributeSet attr) {
        super(context, attr);

        if(attr != null) {
            // The hasValue/get indices 0, 1 and 2 follow the order of this attribute array, so
            // reordering the array means renumbering every read below.
            TypedArray typedArray = context.obtainStyledAttributes(attr, new int[]{android.R.attr.ringtoneType, android.R.attr.showDefault, android.R.attr.showSilent});

            if(typedArray.hasValue(0))
                ringtoneType = typedArray.getInteger(0, ringtoneType);

            if(typedArray.hasValue(1))
                showDefault = typedArray.getBoolean(1, showDefault);

            if(typedArray.hasValue(2))
                showSilent = typedArray.getBoolean(2, showSilent);

            // The TypedArray must be recycled once read, and nothing may be read from it
            // afterwards.
            typedArray.recycle();
        }
    }

    /**
     * the preference has been attached; start listening for shared preference changes
     */
    @Override
    public void onAttached() {
        super.onAttached();

        // This is paired with the unregister in onDetached, so a detached preference stops
        // refreshing its summary.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * handle clicking on the preference item - this will launch the native android system ringtone selector
     */
    @Override
    protected void onClick() {
        // the picker MUST be launched from an activity context...
        Activity activity = (Activity)((ContextThemeWrapper)getContext()).getBaseContext();

        if(activity == null) {
            Log.e("RingtonePreferenceCompa", "can't start ringtone picker from non-Activity Context");
            return;
        }

        // get the currently selected tone Uri, if there is one, that is already set in the preferences
        String uriString = getPersistedString((String)null);
        // A null or empty persisted value becomes a null existing Uri, so the picker opens with
        // nothing preselected.
        Uri uri = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);

        // start the ringtone picker intent built using the values of this preference and the currently selected Uri
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefault);

        // The default Uri is sent only when the default entry is shown, and it follows the
        // configured ringtone type.
        if(showDefault)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(ringtoneType));

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent);

        // The chosen ringtone comes back through the activity's onActivityResult under this
        // request code, not through this preference.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * the preference has been detached; stop listening for shared preference changes
     */
    @Override
    public void onDetached() {
        super.onDetached();

        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * a useful method to get the "None" text, used when there isn't a ringtone selected
     */
    protected String getNoneText() { return getContext().getString(Strings.settings_none_text); }

    /**
     * update the summary to show the currently selected ringtone
     */
    protected void updateSummary() {
        // get the currently stored preference value for this preference to display in the summary
        String key = getKey();

        Context context = getContext();

        // get the ringtone for the value that was selected
        String uriString = getSharedPreferences().getString(key, null);
        Ringtone ringtone = TextUtils.isEmpty(uriString) ? null : RingtoneManager.getRingtone(context, Uri.parse(uriString));

        // and show the ringtone name (if there is a selected ringtone and one was found).  otherwise, show the "none" text
        String ringtoneName = getNoneText();

        // A stored Uri that RingtoneManager cannot resolve gives a null ringtone and falls back to
        // the "None" text, the same as an empty value.
        if(TextUtils.isEmpty(uriString) == false && ringtone != null) {
            ringtoneName = ringtone.getTitle(context);
            ringtone.stop();
        }

        // update the preference summary with the selected ringtone's name
        setSummary(ringtoneName);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Increment the request code to make sure that it's unique so that we can differentiate
        // between multiple ringtone preference objects in the same activity
        requestCode = nextRequestCode++;

        // update the summary to show the selected ringtone
        updateSummary();
    }

    /**
     * when value changed, update summary to show the newly set ringtone
     */
    protected void onValueChanged(String value) {
        updateSummary();
    }

    /**
     * receive a notification that a preference has changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The listener hears changes to every key in the shared file, so only this preference's
        // own key updates the summary.
        if(key != null && key.equals(getKey())) {
            // get the current string value of this preference
            String newValue = preferences.getString(key, null);
            // The base onValueChanged ignores this value, because updateSummary rereads it from
            // the shared preferences.
            onValueChanged(newValue);
        }
    }
}
