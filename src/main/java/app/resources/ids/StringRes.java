package app.resources.ids;

import com.garrobex.infrastructure.R;

/**
 * String ids of the concierge screens, its notifications and the client compatibility check.
 */
public final class StringRes {
    public static final int summaryResId = R.string.concierge_permission_summary;
    public static final int notificationsResId = R.string.concierge_permission_notifications;
    public static final int rationaleFormatResId = R.string.concierge_permission_rationale_format;
    public static final int allGrantedResId = R.string.concierge_permission_all_granted;
    public static final int doneResId = R.string.concierge_done;
    public static final int doneDescResId = R.string.concierge_done_description;
    public static final int continueResId = R.string.concierge_continue;
    public static final int continueDescResId = R.string.concierge_continue_description;
    public static final int updateMessageResId = R.string.concierge_update_message;
    public static final int updateButtonResId = R.string.concierge_update_button;
    public static final int notificationTitleResId = R.string.concierge_upgrade_notification_title;
    public static final int notificationTextFormatResId = R.string.concierge_upgrade_notification_text;
    public static final int notificationBigTextFormatResId = R.string.concierge_upgrade_notification_big_text;
    public static final int actionLabelResId = R.string.concierge_upgrade_action;
    public static final int channelIdResId = R.string.concierge_notification_channel_id;
    public static final int storeUrlFormat = R.string.concierge_store_url_format;
    public static final int notificationChannelId = R.string.concierge_notification_channel_id;
    public static final int notificationChannelName = R.string.concierge_notification_channel_name;
    public static final int outdatedPackageFormat = R.string.concierge_outdated_package_format;
    public static final int permissionNotificationTitle = R.string.concierge_permission_notification_title;
    public static final int deniedMessage = R.string.concierge_permission_denied_message;
    public static final int requestMessage = R.string.concierge_permission_request_message;
}
