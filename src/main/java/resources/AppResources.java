package resources;

import com.garrobex.infrastructure.R;

/**
 * Strings of the social accounts, their notifications and compose items.
 */
public final class AppResources {
    public static final int accessAlertMessage = R.string.social_access_alert_message;
    public static final int accessNotificationSummary = R.string.social_access_notification_summary;
    public static final int accessNotificationText = R.string.social_access_notification_text;
    public static final int accessNotificationTitle = R.string.social_access_notification_title;
    public static final int accountAddedText = R.string.social_account_added_text;
    public static final int allowLabel = R.string.social_allow_label;
    public static final int authorizeAccountText = R.string.social_authorize_account_text;
    public static final int authorizeMessageText = R.string.social_authorize_message_text;
    public static final int authorizeSubject = R.string.social_authorize_subject;
    public static final int reauthorize = R.string.social_reauthorize_text;
    public static final int channelDescription = R.string.social_channel_description;
    public static final int channelName = R.string.social_channel_name;
    public static final int doNotAskKey = R.string.social_do_not_ask_key;
    public static final int doNotAskLabel = R.string.social_do_not_ask_label;
    public static final int facebookAppName = R.string.social_facebook_app_name;
    public static final int facebookComposeLabel = R.string.social_facebook_compose_label;
    public static final int facebookLiteAppName = R.string.social_facebook_lite_app_name;
    public static final int facebookLiteComposeLabel = R.string.social_facebook_lite_compose_label;
    public static final int groupChannel = R.string.social_sms_group_channel;
    public static final int linkedinAppName = R.string.social_linkedin_app_name;
    public static final int linkedinComposeLabel = R.string.social_linkedin_compose_label;
    public static final int newAccountText = R.string.social_new_account_text;
    public static final int newAccountTitle = R.string.social_new_account_title;
    public static final int outgoingCallTicker = R.string.social_outgoing_call_ticker;
    public static final int preferencesName = R.string.social_preferences_name;
    public static final int singleChannel = R.string.social_sms_single_channel;
    public static final int textnowAppName = R.string.social_textnow_app_name;
    public static final int textnowComposeLabel = R.string.social_textnow_compose_label;

    private AppResources() {
    }
}
