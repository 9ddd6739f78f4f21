package app.sync;

import com.garrobex.infrastructure.R;

/**
 * Icons of the subscribed-calendar settings: an account row, and the add and delete actions.
 */
public final class IconIds {
    public static final int account = R.drawable.bbci_ic_account_box_vector;
    public static final int addAccount = R.drawable.belnono_ic_add;
    public static final int deleteAccount = R.drawable.pimproviders_ic_delete;

    private IconIds() {
    }
}
