package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Icons of the account settings screens.
 */
public final class DrawableIds {
    public static final int homeAsUpIcon = R.drawable.email_ic_home_as_up;
    public static final int addAccountIcon = R.drawable.belnono_ic_add;
    /** Tinted with the account's colour. */
    public static final int accountAvatar = R.drawable.dav_account_color_icon;
    /** Delegate rows: the dark theme's and the light theme's, each marked while selected. */
    public static final int backgroundSelected = R.drawable.email_delegate_row_dark;
    public static final int backgroundNormal = R.drawable.email_delegate_row_light;
    public static final int deleteIcon = R.drawable.social_ic_delete;

    private DrawableIds() {
    }
}
