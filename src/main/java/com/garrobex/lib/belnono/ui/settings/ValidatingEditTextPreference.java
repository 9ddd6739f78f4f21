/*
 * An edit-text preference whose dialog OK button is enabled only while a TextValidator accepts the
 * typed text. showDialog attaches a TextWatcher to the dialog's EditText and checks the starting
 * text; every edit repeats the check, and the watcher is removed when the dialog closes. The text
 * at the time the dialog view is bound is kept as currentText for validators that compare against
 * it, and the summary follows the saved text.
 */
package com.garrobex.lib.belnono.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ValidatingEditTextPreference extends EditTextPreference {

    public interface TextValidator {
        boolean validate(String input);
    }

    private class ValidationWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            validateInput();
        }
    }

    /**
     * One watcher per preference, created by the constructors and reused each time the dialog
     * opens.
     */
    private ValidationWatcher watcher;
    /**
     * Null until the dialog view is first bound.
     */
    private String currentText;
    private TextValidator validator;

    public ValidatingEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initWatcher();
    }

    public ValidatingEditTextPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initWatcher();
    }

    private void validateInput() {
        // Without a validator the OK button is left as the dialog set it.
        if(validator == null)
            return;

        final String text = getEditText().getText().toString();
        boolean valid = validator.validate(text);

        // Only reached from showDialog and the watcher, which is attached only while the dialog is
        // showing.
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button whichButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        whichButton.setEnabled(valid);
    }

    private void initWatcher() {
        watcher = new ValidationWatcher();
    }

    public String getCurrentText() {
        return currentText;
    }

    public void setValidator(TextValidator validator) {
        this.validator = validator;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // getText still holds the saved value here, before any editing, so currentText is the
        // value the dialog opened with.
        currentText = getText();
    }

    @Override
    protected void onDialogClosed(boolean b) {
        super.onDialogClosed(b);
        // The preference reuses the same EditText across dialog showings, so removing the watcher
        // keeps the next showDialog from attaching a second copy.
        getEditText().removeTextChangedListener(watcher);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Keeps the summary showing the saved text.
        setSummary(text);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Attached after super.showDialog so the dialog and its OK button exist; the check right
        // after sets the button for the starting text before any edit.
        getEditText().addTextChangedListener(watcher);
        validateInput();
    }
}
