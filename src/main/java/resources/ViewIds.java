package resources;

import com.garrobex.infrastructure.R;

/**
 * Views and menu items of the email settings screens.
 */
public final class ViewIds {
    // The account setup walk.
    public static final int accountTypeList = R.id.email_setup_service_buttons;
    public static final int backButton = R.id.email_setup_back;
    public static final int contentContainer = R.id.email_setup_content;
    public static final int credentialsFragment = R.id.email_setup_credentials_fragment;
    public static final int deletePolicySpinner = R.id.email_setup_delete_policy;
    public static final int descriptionField = R.id.email_setup_description;
    public static final int emailField = R.id.email_setup_email;
    public static final int headline = R.id.email_setup_headline;
    public static final int manualSetupButton = R.id.email_setup_manual_button;
    public static final int next = R.id.email_setup_focus;
    public static final int nextButton = R.id.email_setup_next;
    public static final int nextFocusTarget = R.id.email_setup_focus;
    public static final int outgoingFragment = R.id.email_setup_outgoing_fragment;
    public static final int passwordField = R.id.email_setup_password_field;
    public static final int securityTypeSpinner = R.id.email_setup_security;
    public static final int senderNameField = R.id.email_setup_sender_name;
    public static final int serverField = R.id.email_setup_server;
    public static final int serviceButtonContainer = R.id.email_setup_service_buttons;
    public static final int setupBasicsFragment = R.id.email_setup_basics_fragment;
    public static final int setupForm = R.id.email_setup_form;
    public static final int portField = R.id.email_setup_port;
    public static final int usernameField = R.id.email_setup_username;
    public static final int passwordText = R.id.email_setup_password;
    public static final int menuSave = R.id.email_menu_save;
    public static final int editDelegateFragment = R.id.email_edit_delegate_fragment;

    private ViewIds() {
    }
}
