package resources;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the account names screen.
 */
public final class LayoutRes {
    public static final int account_setup_names = R.layout.email_setup_names;
    public static final int account_setup_names_fragment = R.layout.email_setup_names_fragment;

    private LayoutRes() {
    }
}
