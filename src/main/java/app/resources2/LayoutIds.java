package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the email settings screens.
 */
public final class LayoutIds {
    // The account setup walk.
    public static final int setupBasics = R.layout.email_setup_basics;
    public static final int setupBasicsFragment = R.layout.email_setup_basics_fragment;
    public static final int activitySetupType = R.layout.email_setup_type;
    public static final int fragmentSetupType = R.layout.email_setup_type_fragment;
    public static final int serviceButton = R.layout.email_setup_service_button;
    public static final int manualSetupButton = R.layout.email_setup_manual_button;
    public static final int setupFragment = R.layout.email_setup_fragment;
    public static final int setupCredentials = R.layout.email_setup_credentials;
    public static final int credentialsFragment = R.layout.email_setup_credentials_fragment;
    public static final int accountSetupIncoming = R.layout.email_setup_incoming;
    public static final int incomingFragment = R.layout.email_setup_incoming_fragment;
    public static final int accountSetupOutgoing = R.layout.email_setup_outgoing;
    public static final int outgoingFragment = R.layout.email_setup_outgoing_fragment;
    public static final int delegateEdit = R.layout.email_delegate_edit;
    public static final int delegates = R.layout.email_delegates;
    public static final int delegatesFragment = R.layout.email_delegates_fragment;
    public static final int sharedDelegateInputDialog = R.layout.email_shared_delegate_input;
    /** Rows with the two lines android.R.id.text1 and text2. */
    public static final int listItemTwoLine = android.R.layout.simple_list_item_2;
    public static final int folderSync = R.layout.email_folder_sync;
    public static final int activityEditAutomaticReplies = R.layout.email_automatic_replies;
    public static final int automaticRepliesFragment = R.layout.email_automatic_replies_fragment;
    public static final int spinnerDropdownItem = R.layout.email_spinner_dropdown_item;
    public static final int settingsLayout = R.layout.email_settings;

    private LayoutIds() {
    }
}
