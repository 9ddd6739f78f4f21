package resources;

import com.garrobex.infrastructure.R;

/**
 * Strings of the account names screen.
 */
public final class StringRes {
    public static final int account_setup_names_title = R.string.email_setup_names_title;
    public static final int next_button_label = R.string.email_setup_next;

    private StringRes() {
    }
}
