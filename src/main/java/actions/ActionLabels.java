package actions;

import com.garrobex.infrastructure.R;

/**
 * Labels of the call log menu items.
 */
public final class ActionLabels {
    public static final int call = R.string.pimproviders_menu_call;
    public static final int delete = R.string.pimproviders_menu_delete;

    private ActionLabels() {
    }
}
