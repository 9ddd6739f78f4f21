package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the DAV account setup and settings screens.
 */
public final class LayoutRes {
    public static final int accountSetupFragment = R.layout.dav_account_setup_fragment;
    public static final int accountSetupBasics = R.layout.dav_account_setup_basics;
    public static final int accountSetupBasicsFragment = R.layout.dav_account_setup_basics_fragment;
    public static final int accountSetupCredentials = R.layout.dav_account_setup_credentials;
    public static final int accountSetupCredentialsFragment = R.layout.dav_account_setup_credentials_fragment;
    public static final int accountSetupNames = R.layout.dav_account_setup_names;
    public static final int accountSetupNamesFragment = R.layout.dav_account_setup_names_fragment;
    public static final int accountSetupServer = R.layout.dav_account_setup_server;
    public static final int SERVER_SETUP = R.layout.dav_account_setup_server_fragment;
    public static final int accountSetupOptionsActivity = R.layout.dav_account_setup_options;
    public static final int accountSetupOptions = R.layout.dav_account_setup_options_fragment;
}
