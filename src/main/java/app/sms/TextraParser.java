package app.sms;

import app.notification3.SmsParser;

/**
 * The notifications of Textra (com.textra), which post text messages as the default SMS apps do.
 */
public class TextraParser extends SmsParser {
}
