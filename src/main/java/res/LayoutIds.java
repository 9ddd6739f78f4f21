package res;

import com.garrobex.infrastructure.R;

/**
 * The base layouts of the toolbar activities.
 */
public final class LayoutIds {
    public static final int toolbar_activity = R.layout.toolbar_activity;

    public static final int compat_toolbar_activity = R.layout.compat_toolbar_activity;

    private LayoutIds() {
    }
}
