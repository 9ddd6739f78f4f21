package res;

import com.garrobex.infrastructure.R;

/**
 * Icons of the social providers; social.ProviderRegistry looks members up by their name.
 */
public final class DrawableIds {
    public static final int social_default = R.drawable.social_default;
    public static final int social_default_notification = R.drawable.social_default_notification;
    public static final int social_default_read = R.drawable.social_default_read;
    public static final int social_sms_unread = R.drawable.social_sms_unread;
    public static final int social_sms_read = R.drawable.social_sms_read;
    public static final int social_calllogs_incoming = R.drawable.social_calllogs_incoming;
    public static final int social_calllogs_missed = R.drawable.social_calllogs_missed;
    public static final int social_facebook = R.drawable.social_facebook;
    public static final int social_facebook_unread = R.drawable.social_facebook_unread;
    public static final int social_linkedin = R.drawable.social_linkedin;
    public static final int social_linkedin_unread = R.drawable.social_linkedin_unread;

    private DrawableIds() {
    }
}
