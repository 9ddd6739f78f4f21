package actions;

import com.garrobex.infrastructure.R;

/**
 * Icons of the call log menu items.
 */
public final class ActionIcons {
    public static final int call = R.drawable.pimproviders_ic_call;
    public static final int dial = R.drawable.pimproviders_ic_dial;
    public static final int delete = R.drawable.pimproviders_ic_delete;
    public static final int sms = R.drawable.pimproviders_ic_message;
    public static final int viewContact = R.drawable.pimproviders_ic_view_contact;
    public static final int inviteToMeeting = R.drawable.pimproviders_ic_invite_to_meeting;
    public static final int addContact = R.drawable.pimproviders_ic_add_contact;

    private ActionIcons() {
    }
}
