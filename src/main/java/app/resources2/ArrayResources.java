package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Array resources of the account colours.
 */
public final class ArrayResources {
    /**
     * The colours an account's calendar can take; the seventh is the default colour.
     */
    public static final int color_choices = R.array.pim_calendar_color_choices;

    private ArrayResources() {
    }
}
