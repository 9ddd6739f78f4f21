package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * String ids of the DAV accounts: account types and the account provider's MIME types.
 */
public final class DialogStringIds {
    public static final int caldavAccountType = R.string.dav_caldav_account_type;
    public static final int draterixAccountType = R.string.dav_draterix_account_type;
    public static final int accountItemMimeType = R.string.dav_account_item_mime_type;
    public static final int accountDirMimeType = R.string.dav_account_dir_mime_type;
    public static final int usernameSpacesError = R.string.account_setup_error_spaces;
    public static final int syncMimeType = R.string.dav_sync_mime_type;
    public static final int customThemeName = R.string.applied_theme_flavour_tag;
    public static final int invalidAddress = R.string.dav_setup_invalid_address;
    public static final int credentialsTitle = R.string.dav_setup_credentials_title;
    public static final int namesTitle = R.string.dav_setup_names_title;
    public static final int okLabel = android.R.string.ok;
    public static final int TITLE = R.string.dav_setup_server_title;
    public static final int HEADER = R.string.dav_setup_server_header;
    public static final int EMAIL_ERROR = R.string.dav_setup_invalid_address;
    public static final int SAVE_LABEL = R.string.dav_setup_save;
    public static final int PROTOCOL_PLAIN = R.string.dav_setup_protocol_plain;
    public static final int PROTOCOL_SSL = R.string.dav_setup_protocol_ssl;
    public static final int PROTOCOL_SSL_TRUST_ALL = R.string.dav_setup_protocol_ssl_trust_all;
    public static final int PROTOCOL_TLS = R.string.dav_setup_protocol_tls;
    public static final int PROTOCOL_TLS_TRUST_ALL = R.string.dav_setup_protocol_tls_trust_all;
    public static final int accountSetupOptionsTitle = R.string.dav_setup_options_title;
    public static final int noteTitle = R.string.dav_setup_duplicate_title;
    public static final int noteMessage = R.string.dav_setup_duplicate_message;
    public static final int confirmLabel = android.R.string.ok;
    public static final int calendar_settings_action = R.string.dav_calendar_settings_action;
    public static final int contacts_settings_action = R.string.dav_contacts_settings_action;
    public static final int accounts_title = R.string.dav_accounts_title;
    public static final int calendar_accounts_title = R.string.dav_calendar_accounts_title;
    public static final int contacts_accounts_title = R.string.dav_contacts_accounts_title;
    public static final int add_account = R.string.dav_add_account;
}
