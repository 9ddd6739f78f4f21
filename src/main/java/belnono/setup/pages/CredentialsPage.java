/*
 * Collects a username and password during setup. Only the username field is watched: each edit
 * reruns updateValidity, and the password never affects whether navigation is enabled.
 * bindAccountDetails marks the details as secure and copies both values, turning an empty password
 * into null. The fields always start blank, because newInstance passes no arguments.
 */
package belnono.setup.pages;

import app.sync.LayoutIds;
import app.sync.ResourceIds;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.ui.setup.SetupContentFragment;
import com.garrobex.dav.account.view.PasswordField;

public class CredentialsPage extends SetupContentFragment {

    private EditText usernameField;
    private EditText passwordField;

    /**
     * Only the length is checked, so any text counts. For example, a single space gives count 1
     * and enables navigation.
     */
    private void updateValidity() {

        int count = usernameField.getText().length();
        boolean isValid = (count > 0);
        notifyNavigationEnabled(isValid);
    }

    public static CredentialsPage newInstance(AccountDetails details) {

        CredentialsPage page = new CredentialsPage();

        // Note: we don't initialize the page state from the details.

        return page;
    }

    private class CredentialsWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {

            updateValidity();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    }

    private String getPassword() {

        return passwordField.getText().toString();
    }

    private String getUsername() {

        return usernameField.getText().toString();
    }

    @Override
    public void bindAccountDetails(AccountDetails details) {

        // secure is set to true on every bind, whatever was typed.
        details.secure = true;

        details.username = getUsername();
        String password = getPassword();
        // An empty password is stored as null rather than "". For example, a blank field leaves
        // details.password null.
        details.password = password.isEmpty() ? null : password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.credentials_page, container, false);

        usernameField = (EditText) rootView.findViewById(ResourceIds.username);
        // The password input sits inside a PasswordField, so its inner EditText is fetched through
        // getPasswordEditText.
        passwordField = ((PasswordField) rootView.findViewById(ResourceIds.password)).getPasswordEditText();

        CredentialsWatcher credentialsWatcher = new CredentialsWatcher();
        usernameField.addTextChangedListener(credentialsWatcher);

        return rootView;
    }
}
