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
    public static final int delegateList = R.id.email_delegate_list;
    public static final int sharedAccountList = R.id.email_shared_account_list;
    public static final int addDelegateButton = R.id.email_add_delegate_button;
    public static final int addSharedDelegateButton = R.id.email_add_shared_delegate_button;
    public static final int sharedDelegateInfoText = R.id.email_shared_delegate_info;
    public static final int sharedDelegateEmailText = R.id.email_shared_delegate_email;
    public static final int folderSyncFragment = R.id.email_folder_sync_fragment;
    public static final int automaticRepliesFragment = R.id.email_automatic_replies_fragment;
    public static final int saveMenuItem = R.id.email_menu_save;
    public static final int contentLayout = R.id.email_ooo_content_layout;
    public static final int customPeriodLayout = R.id.email_ooo_custom_period_layout;
    public static final int dateLayout = R.id.email_ooo_date_layout;
    public static final int detailsLayout = R.id.email_ooo_details_layout;
    public static final int endDate = R.id.email_ooo_end_date;
    public static final int endTime = R.id.email_ooo_end_time;
    public static final int externalKnownBody = R.id.email_ooo_external_known_body;
    public static final int externalKnownLayout = R.id.email_ooo_external_known_layout;
    public static final int externalSwitch = R.id.email_ooo_external_switch;
    public static final int externalUnknownCheckBox = R.id.email_ooo_external_unknown_check_box;
    public static final int internalBody = R.id.email_ooo_internal_body;
    public static final int intervalLayout = R.id.email_ooo_interval_layout;
    public static final int scheduleLayout = R.id.email_ooo_schedule_layout;
    public static final int sharedMessageLayout = R.id.email_ooo_shared_message_layout;
    public static final int startDate = R.id.email_ooo_start_date;
    public static final int startTime = R.id.email_ooo_start_time;
    public static final int stateSpinner = R.id.email_ooo_state_spinner;
    public static final int unknownSenderLayout = R.id.email_ooo_unknown_sender_layout;

    private ViewIds() {
    }
}
