package app.preferences;

import com.garrobex.infrastructure.R;

public final class StringIds {
    public static final int browserNotFound = R.string.browser_not_found;
}
