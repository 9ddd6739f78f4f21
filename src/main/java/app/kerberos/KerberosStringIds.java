package app.kerberos;

/**
 * Aliases for the Kerberos screens' and notification's generated string ids.
 */
public final class KerberosStringIds {
    public static final int positiveButtonLabel = R.string.kerberos_ok;
    public static final int channelId = R.string.kerberos_channel_id;
    public static final int channelName = R.string.kerberos_channel_name;
    public static final int channelDescription = R.string.kerberos_channel_description;
    public static final int notificationTitle = R.string.kerberos_notification_title;
    public static final int notificationText = R.string.kerberos_notification_text;
    public static final int error_generic = R.string.kerberos_error_generic;
    public static final int error_configuration_not_set = R.string.kerberos_error_configuration_not_set;
    public static final int error_credential_failed = R.string.kerberos_error_credential_failed;
    public static final int error_account_exists = R.string.kerberos_error_account_exists;
    public static final int error_account_missing = R.string.kerberos_error_account_missing;
    public static final int title_not_configured = R.string.kerberos_title_not_configured;
    public static final int title_setup_failed = R.string.kerberos_title_setup_failed;
    public static final int setup_title = R.string.kerberos_setup_title;
    public static final int setup_message = R.string.kerberos_setup_message;
    public static final int update_title = R.string.kerberos_update_title;
    public static final int update_message = R.string.kerberos_update_message;
    public static final int confirm_title = R.string.kerberos_confirm_title;
    public static final int confirm_message = R.string.kerberos_confirm_message;
    public static final int destroy_caches_action = R.string.kerberos_destroy_caches_action;

    private KerberosStringIds() {
    }
}
