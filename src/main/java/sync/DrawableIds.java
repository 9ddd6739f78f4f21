package sync;

import com.garrobex.infrastructure.R;

/**
 * Toolbar icons of the subscribed-calendar server settings: back, and save.
 */
public final class DrawableIds {
    public static final int backIcon = R.drawable.dav_setup_back_icon;
    public static final int saveIcon = R.drawable.dav_setup_ok_icon;

    private DrawableIds() {
    }
}
