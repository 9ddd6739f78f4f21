package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the DAV account setup and settings screens.
 */
public final class LayoutRes {
    public static final int accountSetupFragment = R.layout.dav_account_setup_fragment;
}
