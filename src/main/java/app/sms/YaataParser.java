package app.sms;

import app.notification3.SmsParser;

/**
 * The notifications of YAATA (rpkandrodev.yaata), which post text messages as the default SMS apps do.
 */
public class YaataParser extends SmsParser {
}
