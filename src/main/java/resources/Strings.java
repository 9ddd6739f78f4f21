package resources;

import com.garrobex.infrastructure.R;

/**
 * Strings of the email settings screens.
 */
public final class Strings {
    public static final int searchActionLabel = R.string.email_folder_search_action;

    private Strings() {
    }
}
