package resources;

import com.garrobex.infrastructure.R;

/**
 * Strings of the BBMe entries of the PIM menus and lists.
 */
public final class ReceiverConstants {
    public static final int bbmeLabel = R.string.pimproviders_bbme_label;
    public static final int composeTitle = R.string.pimproviders_bbme_compose_title;
    public static final int viewItemTitle = R.string.pimproviders_bbme_view_item;

    private ReceiverConstants() {
    }
}
