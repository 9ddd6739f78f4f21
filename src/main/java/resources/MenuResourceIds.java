package resources;

import com.garrobex.infrastructure.R;

/**
 * Options menu of the concierge request screens.
 */
public final class MenuResourceIds {
    public static final int menuResId = R.menu.concierge_request_menu;
}
