package resources;

import com.garrobex.infrastructure.R;

/**
 * Icons of the email menu items.
 */
public final class MenuResources {
    public static final int icAccount = R.drawable.email_menu_ic_account;
    public static final int icAccountPrimary = R.drawable.email_menu_ic_account_primary;
    public static final int icCategorize = R.drawable.email_menu_ic_categorize;
    public static final int icDefault = R.drawable.email_menu_ic_default;
    public static final int icDelete = R.drawable.email_menu_ic_delete;
    public static final int icEdit = R.drawable.email_menu_ic_edit;
    public static final int icEmptyFolder = R.drawable.email_menu_ic_empty_folder;
    public static final int icFolder = R.drawable.email_menu_ic_folder;
    public static final int icFolderSettings = R.drawable.email_menu_ic_folder_settings;
    public static final int icForward = R.drawable.email_menu_ic_forward;
    public static final int icMarkRead = R.drawable.email_menu_ic_mark_read;
    public static final int icMarkUnread = R.drawable.email_menu_ic_mark_unread;
    public static final int icPrint = R.drawable.email_menu_ic_print;
    public static final int icQuickFile = R.drawable.email_menu_ic_quick_file;
    public static final int icReply = R.drawable.email_menu_ic_reply;
    public static final int icReplyAll = R.drawable.email_menu_ic_reply_all;
    public static final int icSend = R.drawable.email_menu_ic_send;
    public static final int icShare = R.drawable.email_menu_ic_share;

    private MenuResources() {
    }
}
