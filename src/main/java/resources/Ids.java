package resources;

import com.garrobex.infrastructure.R;

/**
 * View and menu item ids of the social screens.
 */
public final class Ids {
    public static final int menuAction = R.id.social_menu_action;

    private Ids() {
    }
}
