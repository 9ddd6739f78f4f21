package resources;

import com.garrobex.infrastructure.R;

/**
 * Icons of the social notifications, hub styles and compose items.
 */
public final class DrawableIds {
    public static final int serviceIcon = R.drawable.email_ic_setup_service;
    public static final int allowIcon = R.drawable.social_ic_allow;
    public static final int attachmentIcon = R.drawable.social_ic_attachment;
    public static final int doNotAskIcon = R.drawable.social_ic_do_not_ask;
    public static final int notificationIcon = R.drawable.social_ic_notification;
    public static final int facebookIcon = R.drawable.social_facebook;
    public static final int facebookIconDark = R.drawable.social_facebook_dark;
    public static final int facebookUnreadIcon = R.drawable.social_facebook_unread;
    public static final int facebookUnreadIconDark = R.drawable.social_facebook_unread_dark;
    public static final int facebookLiteIcon = R.drawable.social_facebook_lite;
    public static final int facebookLiteIconDark = R.drawable.social_facebook_lite_dark;
    public static final int facebookLiteUnreadIcon = R.drawable.social_facebook_lite_unread;
    public static final int facebookLiteUnreadIconDark = R.drawable.social_facebook_lite_unread_dark;
    public static final int linkedinIcon = R.drawable.social_linkedin;
    public static final int linkedinIconDark = R.drawable.social_linkedin_dark;
    public static final int linkedinUnreadIcon = R.drawable.social_linkedin_unread;
    public static final int linkedinUnreadIconDark = R.drawable.social_linkedin_unread_dark;
    public static final int textnowIcon = R.drawable.social_textnow;
    public static final int textnowIconDark = R.drawable.social_textnow_dark;
    public static final int textnowUnreadIcon = R.drawable.social_textnow_unread;
    public static final int textnowUnreadIconDark = R.drawable.social_textnow_unread_dark;
    public static final int incomingCallLogsIcon = R.drawable.social_calllogs_incoming;
    public static final int outgoingCallLogsIcon = R.drawable.social_calllogs_outgoing;
    public static final int missedCallLogsIcon = R.drawable.social_calllogs_missed;
    public static final int smsReadIcon = R.drawable.social_sms_read;
    public static final int smsUnreadIcon = R.drawable.social_sms_unread;
    public static final int smsGroupReadIcon = R.drawable.social_sms_group_read;
    public static final int smsGroupUnreadIcon = R.drawable.social_sms_group_unread;
    public static final int homeAsUpIndicator = R.drawable.email_ic_home_as_up;
    public static final int iconBack = R.drawable.email_ic_home_as_up;
    public static final int dav_ic_delete_red_a400_24dp = R.drawable.dav_ic_delete_red_a400_24dp;

    private DrawableIds() {
    }
}
