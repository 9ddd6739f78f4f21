package actions;

import com.garrobex.infrastructure.R;

/**
 * Labels of the call log menu items.
 */
public final class ActionLabels {
    public static final int call = R.string.pimproviders_menu_call;
    public static final int delete = R.string.pimproviders_menu_delete;
    public static final int sms = R.string.pimproviders_menu_send_message;
    public static final int markRead = R.string.pimproviders_menu_mark_read;
    public static final int markUnread = R.string.pimproviders_menu_mark_unread;
    public static final int viewContact = R.string.pimproviders_menu_view_contact;
    public static final int inviteToMeeting = R.string.pimproviders_menu_invite_to_meeting;
    public static final int addContact = R.string.pimproviders_menu_add_contact;

    private ActionLabels() {
    }
}
