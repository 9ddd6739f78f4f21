/*
 * Collects a server URL plus an optional username and password, which sit behind a checkbox.
 * newInstance packs the current URL, the credentials and a settings-mode flag into arguments.
 * initFromArguments copies them back into the fields: it ticks the checkbox when a username exists
 * and skips the password in settings mode. The URL and username watchers and the checkbox listener
 * all rerun updateValidity. bindAccountDetails always writes the URL, but writes the credentials
 * only while the checkbox is ticked and nulls them otherwise.
 */
package belnono.setup.pages;

import app.sync.AccountHelper;
import app.sync.LayoutIds;
import app.sync.ResourceIds;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.ui.setup.SetupContentFragment;
import com.garrobex.dav.account.view.PasswordField;

public class ServerSettingsPage extends SetupContentFragment {

    private EditText urlField;
    private EditText usernameField;
    private EditText passwordField;
    private View optionsView;
    private CheckBox credentialsCheckBox;

    /**
     * A valid URL with the box unticked gives true, whatever the username. A valid URL with the
     * box ticked and an empty username gives false.
     */
    private void updateValidity() {

        boolean isUrlValid = AccountHelper.isValidUrl(getUrl());
        boolean isFormValid = isUrlValid &&
                (!isCredentialsEnabled() || !getUsername().isEmpty());
        notifyNavigationEnabled(isFormValid);
    }

    /**
     * settingsMode is stored under "settings_mode" so that initFromArguments can leave the
     * password field empty when it is set.
     */
    public static ServerSettingsPage newInstance(AccountDetails details, boolean settingsMode) {

        ServerSettingsPage page = new ServerSettingsPage();

        Bundle args = new Bundle();
        args.putString("url", details.url);
        args.putString("username", details.username);
        args.putString("password", details.password);
        args.putBoolean("settings_mode", settingsMode);
        page.setArguments(args);

        return page;
    }

    private class ServerSettingsWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {

            updateValidity();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            // Ignore
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Ignore
        }
    }

    private String getPassword() {

        return passwordField.getText().toString();
    }

    private String getUrl() {

        // The URL is trimmed, so surrounding spaces neither fail the URL check nor reach
        // details.url.
        return urlField.getText().toString().trim();
    }

    private String getUsername() {

        return usernameField.getText().toString();
    }

    private boolean isCredentialsEnabled() {

        return credentialsCheckBox.isChecked();
    }

    @Override
    protected void initFromArguments(Bundle args) {

        urlField.setText(args.getString("url"));

        boolean isSettings = args.getBoolean("settings_mode");

        String username = args.getString("username");
        if (username != null) {
            usernameField.setText(username);
            // A stored username means custom credentials were in use, so the checkbox is ticked to
            // match.
            credentialsCheckBox.setChecked(true);
        }

        // In settings mode, don't initialize the password
        String password = args.getString("password");
        if (!isSettings && password != null) {
            passwordField.setText(password);
        }
    }

    /**
     * A retry puts focus back on the URL field.
     */
    @Override
    public void onRetry() {

        urlField.requestFocus();
    }

    @Override
    public void bindAccountDetails(AccountDetails details) {

        details.url = getUrl();

        boolean customCredentials = isCredentialsEnabled();
        // secure follows the checkbox here, whereas CredentialsPage always sets it to true.
        details.secure = customCredentials;
        details.username = customCredentials ? getUsername() : null;
        // Only include the password if credentials are enabled.
        String password = getPassword();
        // Ticked with an empty password gives null. Unticked gives null even if the field holds
        // text.
        details.password = customCredentials && !password.isEmpty() ? password : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.server_settings_page, container, false);

        urlField = (EditText) rootView.findViewById(ResourceIds.url);
        usernameField = (EditText) rootView.findViewById(ResourceIds.username);
        passwordField = ((PasswordField) rootView.findViewById(ResourceIds.password)).getPasswordEditText();
        // optionsView holds the credential inputs that the checkbox shows and hides.
        optionsView = rootView.findViewById(ResourceIds.credentials_options);
        credentialsCheckBox = (CheckBox) rootView.findViewById(ResourceIds.credentials_checkbox);

        // Bind inputs to the state
        ServerSettingsWatcher serverSettingsWatcher = new ServerSettingsWatcher();
        urlField.addTextChangedListener(serverSettingsWatcher);
        // The password field gets no watcher because it never affects validity.
        usernameField.addTextChangedListener(serverSettingsWatcher);

        credentialsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // GONE, unlike INVISIBLE, takes the options out of the layout, so they use no
                // space while the box is unticked.
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                optionsView.setVisibility(visibility);
                if (isChecked) {
                    // Set focus on first empty field
                    if (TextUtils.isEmpty(usernameField.getText())) {
                        usernameField.requestFocus();
                    } else if (TextUtils.isEmpty(passwordField.getText())) {
                        passwordField.requestFocus();
                    }
                }
                // Validity is rechecked because ticking makes the username required and unticking
                // drops that requirement.
                updateValidity();
            }
        });

        return rootView;
    }
}
