package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Views and menu item of the account server settings screen.
 */
public final class ResourceIdsF {
    /** Container of the settings screens' fragment. */
    public static final int settingsContainer = R.id.email_settings_container;
    /** The save item of the screen's menu. */
    public static final int saveMenuItem = R.id.email_menu_save;
    /** Security spinner of the server fragments. */
    public static final int securitySpinner = R.id.email_setup_security;
    /** Server field of the server fragments. */
    public static final int serverField = R.id.email_setup_server;
    /** How untrusted certificates are handled. */
    public static final int allowCertificateSpinner = R.id.email_setup_allow_certificate;
    /** First field of the incoming fragment, focused on save. */
    public static final int incomingFocusField = R.id.email_setup_username;
    /** First field of the outgoing fragment, focused on save. */
    public static final int outgoingFocusField = R.id.email_setup_server;

    private ResourceIdsF() {
    }
}
