package com.garrobex.dav.account.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Password entry of the DAV account setup layouts: a container holding one masked text field,
 * which the setup screens read and fill through {@link #getPasswordEditText()}.
 */
public class PasswordField extends LinearLayout {
    private final EditText passwordEditText;

    public PasswordField(Context context, AttributeSet attrs) {
        super(context, attrs);
        passwordEditText = new EditText(context);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(passwordEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getPasswordEditText() {
        return passwordEditText;
    }
}
