package y3;

import com.garrobex.infrastructure.R;

/**
 * Labels of the social menu items (com.garrobex.bbsis.provider.SocialMenuProvider).
 */
public final class AppResources {
    public static final int deleteLabel = R.string.social_delete_label;
    public static final int markReadLabel = R.string.social_mark_read_label;
    public static final int markUnreadLabel = R.string.social_mark_unread_label;

    private AppResources() {
    }
}
