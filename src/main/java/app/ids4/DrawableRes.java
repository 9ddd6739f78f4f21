package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Drawables of the DAV account screens and account rows.
 */
public final class DrawableRes {
    public static final int caldavIcon = R.drawable.davservice_icon_caldav;
    public static final int draterixIcon = R.drawable.davservice_icon_draterix;
}
