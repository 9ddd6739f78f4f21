package resources;

import com.garrobex.infrastructure.R;

/**
 * Views and menu items of the email settings screens.
 */
public final class ViewIds {
    public static final int menuSave = R.id.email_menu_save;
    public static final int editDelegateFragment = R.id.email_edit_delegate_fragment;

    private ViewIds() {
    }
}
