/*
 * Text-entry preference whose dialog fragment makes the input single-line and lets the keyboard's
 * Done action or Enter key act as the OK button. createDialogFragment supplies
 * BBEditTextDialogFragment, built by newInstance from the preference key.
 */
package com.garrobex.common.settings.ui.appcompat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class BBEditTextPreference extends EditTextPreference {
    /**
     * Returns a new fragment on each call; the fragment is tied to this preference only through
     * getKey().
     */
    public PreferenceDialogFragmentCompat createDialogFragment() {
        return BBEditTextDialogFragment.newInstance(getKey());
    }

    public BBEditTextPreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr,
                                final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BBEditTextPreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BBEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BBEditTextPreference(final Context context) {
        super(context);
    }

    public static class BBEditTextDialogFragment extends EditTextPreferenceDialogFragmentCompat {

        public static BBEditTextDialogFragment newInstance(final String key) {
            final BBEditTextDialogFragment
                    fragment =
                    new BBEditTextDialogFragment();
            // The key is stored under "key", the argument name the support library's preference
            // dialog fragments read to find their preference.
            final Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;

        }

        @Override
        public void onBindDialogView(final View view) {
            super.onBindDialogView(view);
            EditText editText = (EditText) view.findViewById(android.R.id.edit);
            // Single-line mode makes Enter act as an editor action instead of inserting a line
            // break.
            editText.setSingleLine(true);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Matches the IME Done action, or a hardware Enter on key-down only, so one
                    // press (which also sends a key-up) commits once. Many IME actions arrive with
                    // a null event, hence the null test.
                    if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // BUTTON_POSITIVE is reported to the fragment's onClick before dismissing,
                        // so the close is handled as an OK press and the text is committed.
                        BBEditTextDialogFragment.this.onClick(BBEditTextDialogFragment.this.getDialog(), Dialog.BUTTON_POSITIVE);
                        BBEditTextDialogFragment.this.getDialog().dismiss();
                    }
                    // Returning false leaves the action unconsumed, so default editor handling
                    // still runs.
                    return false;
                }
            });
        }
    }
}
