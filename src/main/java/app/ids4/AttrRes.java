package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Theme attributes read by the DAV account setup screens.
 */
public final class AttrRes {
    public static final int themeColor = R.attr.colorAccent;
}
