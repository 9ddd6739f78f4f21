package y3;

import com.garrobex.infrastructure.R;

/**
 * Icons of the social menu items.
 */
public final class DrawableIds {
    public static final int deleteIcon = R.drawable.social_ic_delete;

    private DrawableIds() {
    }
}
