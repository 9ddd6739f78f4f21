package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

@SuppressWarnings("unused")
public class BBEditTextPreference extends EditTextPreference {

    public BBEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Creates the dialog fragment used to edit this preference.
     */
    public PreferenceDialogFragmentCompat createDialogFragment() {
        // Passes the key to the fragment under "key", the same argument name newInstance stores.
        return EditTextDialogFragment.newInstance(getKey());
    }

    public BBEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BBEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBEditTextPreference(Context context) {
        super(context);
    }

    /**
     * Edit dialog that keeps the value on one line and commits when Done or Enter is pressed.
     */
    public static class EditTextDialogFragment extends EditTextPreferenceDialogFragmentCompat {
        public static BBEditTextPreference.EditTextDialogFragment newInstance(String key) {
            final BBEditTextPreference.EditTextDialogFragment fragment =
                    new BBEditTextPreference.EditTextDialogFragment();
            final Bundle args = new Bundle(1);
            args.putString("key", key);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            final EditText editText = view.findViewById(android.R.id.edit);
            // One line only, so Enter can't put a line break into the value.
            editText.setSingleLine(true);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done or Enter acts like the positive button
                    if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                            ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                                    (event.getAction() == KeyEvent.ACTION_DOWN))) {
                        // Commits through the fragment's own onClick as the positive button, then
                        // dismisses the dialog itself because no dialog button was pressed. The Enter
                        // check uses only ACTION_DOWN, so one key press commits once and not again
                        // on key up.
                        onClick(EditTextDialogFragment.this.getDialog(),
                                DialogInterface.BUTTON_POSITIVE);
                        getDialog().dismiss();
                    }
                    // Returning false leaves the event unconsumed, so the default editor handling
                    // still runs.
                    return false;
                }
            });
        }
    }
}
