package resources;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the account names screen.
 */
public final class LayoutRes {
    public static final int account_setup_names = R.layout.email_setup_names;
    public static final int account_setup_names_fragment = R.layout.email_setup_names_fragment;
    public static final int account_setup_options = R.layout.email_setup_options;
    public static final int account_setup_options_fragment = R.layout.email_setup_options_fragment;

    private LayoutRes() {
    }
}
