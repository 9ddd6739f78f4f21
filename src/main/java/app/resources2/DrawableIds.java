package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Icons of the account server settings screen.
 */
public final class DrawableIds {
    public static final int homeAsUpIcon = R.drawable.email_ic_home_as_up;

    private DrawableIds() {
    }
}
