package resources;

import com.garrobex.infrastructure.R;

/**
 * Views of the account names screen, the last step of the setup walk.
 */
public final class IdRes {
    public static final int setup_names_fragment = R.id.email_setup_names_fragment;
    public static final int next_button = R.id.email_setup_next;
    public static final int account_display_name = R.id.email_setup_description;
    public static final int account_sender_name = R.id.email_setup_sender_name;
    public static final int account_sender_name_container = R.id.email_setup_sender_name_container;
    public static final int account_color_label = R.id.email_setup_color_label;
    public static final int account_color_swatch = R.id.email_setup_color_swatch;
    public static final int account_no_color = R.id.email_setup_no_color;
    public static final int options_fragment = R.id.email_setup_options_fragment;
    public static final int options_preference_fragment = R.id.email_setup_options_preference_fragment;

    private IdRes() {
    }
}
