package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Drawables of the DAV account screens and account rows.
 */
public final class DrawableRes {
    public static final int caldavIcon = R.drawable.davservice_icon_caldav;
    public static final int draterixIcon = R.drawable.davservice_icon_draterix;
    public static final int okIcon = R.drawable.dav_setup_ok_icon;
    public static final int backIcon = R.drawable.dav_setup_back_icon;
    public static final int SAVE_ICON = R.drawable.dav_setup_ok_icon;
    public static final int account_color_icon = R.drawable.dav_account_color_icon;
    public static final int up_indicator = R.drawable.dav_setup_back_icon;
}
