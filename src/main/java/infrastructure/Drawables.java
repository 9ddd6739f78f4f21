package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Icons of the text message menu items.
 */
public final class Drawables {
    public static final int ic_delete = R.drawable.pimproviders_ic_delete;
    public static final int ic_mark_read = R.drawable.pimproviders_ic_mark_read;
    public static final int ic_message = R.drawable.pimproviders_ic_message;

    private Drawables() {
    }
}
