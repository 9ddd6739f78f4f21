package app.sync;

import com.garrobex.infrastructure.R;

/**
 * Strings of the shared confirm and progress dialogs, and the subscribed-calendar setup's errors.
 */
public final class StringIds {
    public static final int positiveButton = android.R.string.ok;
    public static final int cancelButton = android.R.string.cancel;
    public static final int progressMessage = R.string.core_progress_message;
    public static final int errorAccountTitle = R.string.belnono_error_account_title;
    public static final int errorAccountMessage = R.string.belnono_error_account_message;
    public static final int errorAuthMessage = R.string.belnono_error_auth_message;
    public static final int errorAuthUnsupportedTitle = R.string.belnono_error_auth_unsupported_title;
    public static final int errorAuthUnsupportedMessage = R.string.belnono_error_auth_unsupported_message;
    public static final int errorConnectTitle = R.string.belnono_error_connect_title;
    public static final int errorConnectMessage = R.string.belnono_error_connect_message;
    public static final int errorDataTitle = R.string.belnono_error_data_title;
    public static final int errorDataMessage = R.string.belnono_error_data_message;
    public static final int errorOfflineTitle = R.string.belnono_error_offline_title;
    public static final int errorOfflineMessage = R.string.belnono_error_offline_message;
    public static final int errorSubscribedTitle = R.string.belnono_error_subscribed_title;
    public static final int errorSubscribedMessage = R.string.belnono_error_subscribed_message;
    public static final int themeFlavourName = R.string.applied_theme_flavour_tag;
    public static final int accountListTitle = R.string.belnono_account_list_title;
    public static final int addAccount = R.string.belnono_add_account;
    public static final int deleteAccount = R.string.belnono_delete_account;
    public static final int deleteAccountDialogTitle = R.string.belnono_delete_account_dialog_title;
    public static final int deleteAccountDialogMessage = R.string.belnono_delete_account_dialog_message;
    public static final int renameFailedTitle = R.string.belnono_rename_failed_title;
    public static final int renameFailedMessage = R.string.belnono_rename_failed_message;
    public static final int save = R.string.belnono_save;

    private StringIds() {
    }
}
