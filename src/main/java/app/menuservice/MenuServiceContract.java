package app.menuservice;

import android.net.Uri;

/**
 * The menu service's table of registered menu providers (served by com.garrobex.menu.service.MenuService).
 */
public final class MenuServiceContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.menu.service/providers");

    private MenuServiceContract() {
    }
}
