package app.sms;

import app.notification3.SmsParser;

/**
 * The notifications of chomp SMS (com.p1.chompsms), which post text messages as the default SMS apps do.
 */
public class ChompSmsParser extends SmsParser {
}
