package actions;

import com.garrobex.infrastructure.R;

/**
 * Icons of the call log menu items.
 */
public final class ActionIcons {
    public static final int call = R.drawable.pimproviders_ic_call;
    public static final int dial = R.drawable.pimproviders_ic_dial;
    public static final int delete = R.drawable.pimproviders_ic_delete;

    private ActionIcons() {
    }
}
