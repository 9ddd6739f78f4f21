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
    public static final int serverFragment = R.id.dav_setup_server_fragment;
    public static final int optionsFragment = R.id.dav_setup_options_fragment;
    public static final int ROOT = R.id.dav_setup_server_form;
    public static final int focusTarget = R.id.dav_setup_server_root;
    public static final int HEADER = R.id.dav_setup_server_header;
    public static final int USER_NAME = R.id.dav_setup_server_address;
    public static final int EMAIL = R.id.dav_setup_server_username;
    public static final int PASSWORD = R.id.dav_setup_server_password;
    public static final int SERVER = R.id.dav_setup_server_host;
    public static final int PORT = R.id.dav_setup_server_port;
    public static final int PROTOCOL = R.id.dav_setup_server_protocol;
    public static final int ADVANCED = R.id.dav_setup_server_advanced;
    public static final int syncInterval = R.id.dav_setup_sync_interval;
    public static final int calendarSync = R.id.dav_setup_calendar_sync;
    public static final int caldavSyncLayout = R.id.dav_setup_calendar_sync_layout;
    public static final int caldavCheckBox = R.id.dav_setup_sync_calendar;
    public static final int draterixCheckBox = R.id.dav_setup_sync_contacts;
    public static final int fragment_container = R.id.toolbar_content;
}
