package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Icons of the text message list items and of the text message account.
 */
public final class StyleResources {
    public static final int applicationIcon = R.drawable.pimproviders_ic_sms_white;
    public static final int attachment = R.drawable.pimproviders_ic_attachment;
    public static final int groupChatRead = R.drawable.pimproviders_ic_group_chat_read;
    public static final int groupChatUnread = R.drawable.pimproviders_ic_group_chat_unread;
    public static final int messageClock = R.drawable.pimproviders_ii_message_clock;
    public static final int messageFail = R.drawable.pimproviders_ii_message_fail;
    public static final int messageRead = R.drawable.pimproviders_ii_message_read;
    public static final int messageSending = R.drawable.pimproviders_ii_message_sending;
    public static final int messageSent = R.drawable.pimproviders_ii_message_sent;
    public static final int messageUnread = R.drawable.pimproviders_ii_message_unread;
    public static final int smsRead = R.drawable.pimproviders_ic_sms_read;
    public static final int smsUnread = R.drawable.pimproviders_ic_sms_unread;

    private StyleResources() {
    }
}
