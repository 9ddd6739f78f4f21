/*
 * Holds drawable resource ids as constants. The three notification fields reference R.drawable
 * entries, two of them the same entry, and two more are set as raw integers in the static block.
 */
package app.resources.ids;

import com.garrobex.infrastructure.R;

public final class DrawableResourceIds {
    public static final int firstDrawableResId;
    public static final int secondDrawableResId;
    public static final int notificationIcon = R.drawable.concierge_notification_icon;
    public static final int notificationIconResId = R.drawable.concierge_notification_icon;
    public static final int notificationLargeIcon = R.drawable.concierge_notification_large_icon;

    static {
        firstDrawableResId = 2131230937;
        secondDrawableResId = 2131230938;
    }
}
