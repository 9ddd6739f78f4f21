package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the email settings screens.
 */
public final class LayoutIds {
    public static final int delegateEdit = R.layout.email_delegate_edit;
    public static final int folderSync = R.layout.email_folder_sync;
    public static final int activityEditAutomaticReplies = R.layout.email_automatic_replies;
    public static final int automaticRepliesFragment = R.layout.email_automatic_replies_fragment;
    public static final int spinnerDropdownItem = R.layout.email_spinner_dropdown_item;

    private LayoutIds() {
    }
}
