package app.sms;

import app.notification3.SmsParser;

/**
 * The notifications of Samsung Messages (com.samsung.android.messaging), which post text messages as the default SMS apps do.
 */
public class SamsungMessagesParser extends SmsParser {
}
