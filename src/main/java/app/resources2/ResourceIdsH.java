package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Menu of the account server settings screen.
 */
public final class ResourceIdsH {
    public static final int firstId = R.menu.email_save;

    private ResourceIdsH() {
    }
}
