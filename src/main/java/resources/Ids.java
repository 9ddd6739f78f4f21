package resources;

import com.garrobex.infrastructure.R;

/**
 * View and menu item ids of the social screens.
 */
public final class Ids {
    public static final int menuAction = R.id.social_menu_action;
    public static final int folderList = R.id.email_folder_list;
    public static final int folderSearchField = R.id.email_folder_search_field;

    private Ids() {
    }
}
