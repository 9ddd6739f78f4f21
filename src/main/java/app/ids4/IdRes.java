package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * View ids of the DAV account setup and settings screens.
 */
public final class IdRes {
    public static final int title = R.id.dav_setup_title;
    public static final int content = R.id.dav_setup_content;
    public static final int okButton = R.id.dav_setup_ok;
    public static final int backButton = R.id.dav_setup_back;
    public static final int setupFragment = R.id.dav_setup_basics_fragment;
    public static final int credentialsFragment = R.id.dav_setup_credentials_fragment;
    public static final int namesFragment = R.id.dav_setup_names_fragment;
    public static final int addressField = R.id.dav_setup_address;
    public static final int nextButton = R.id.dav_setup_manual_next;
    public static final int passwordContainer = R.id.dav_setup_password_container;
    public static final int passwordField = R.id.dav_setup_password;
    public static final int hintView = R.id.dav_setup_hint;
    public static final int serverView = R.id.dav_setup_server;
    public static final int portView = R.id.dav_setup_port;
    public static final int nameField = R.id.dav_setup_name;
    public static final int colorButton = R.id.dav_setup_color_button;
    public static final int colorView = R.id.dav_setup_color;
    public static final int noColorView = R.id.dav_setup_no_color;
}
