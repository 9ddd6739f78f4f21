package resources;

import com.garrobex.infrastructure.R;

/**
 * Menus of the email settings screens.
 */
public final class MenuIds {
    public static final int saveMenu = R.menu.email_save;
    public static final int automaticRepliesMenu = R.menu.email_save;

    private MenuIds() {
    }
}
