package resources;

import com.garrobex.infrastructure.R;

/**
 * Menus of the social screens.
 */
public final class Menus {
    public static final int options = R.menu.social_options;

    private Menus() {
    }
}
