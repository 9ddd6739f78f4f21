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
}
