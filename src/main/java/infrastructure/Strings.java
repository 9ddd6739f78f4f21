package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Labels of the text message menu items.
 */
public final class Strings {
    public static final int menu_mark_read = R.string.pimproviders_menu_mark_read;
    public static final int menu_mark_unread = R.string.pimproviders_menu_mark_unread;
    public static final int menu_send_message = R.string.pimproviders_menu_send_message;

    private Strings() {
    }
}
