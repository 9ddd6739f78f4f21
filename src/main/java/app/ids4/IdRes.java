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
}
