package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Descriptions of the text message list item states, which the registry takes as template ids.
 */
public final class TemplateIds {
    public static final int attachment = R.string.pimproviders_cd_attachment;
    public static final int groupChatRead = R.string.pimproviders_cd_group_chat_read;
    public static final int groupChatUnread = R.string.pimproviders_cd_group_chat_unread;
    public static final int messageClock = R.string.pimproviders_cd_message_clock;
    public static final int messageFail = R.string.pimproviders_cd_message_fail;
    public static final int messageSending = R.string.pimproviders_cd_message_sending;
    public static final int messageSent = R.string.pimproviders_cd_message_sent;
    public static final int smsRead = R.string.pimproviders_cd_sms_read;
    public static final int smsUnread = R.string.pimproviders_cd_sms_unread;

    private TemplateIds() {
    }
}
