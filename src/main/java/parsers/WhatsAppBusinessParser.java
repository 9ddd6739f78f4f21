package parsers;

import app.notification3.DefaultBigTextParser;

/**
 * WhatsApp Business (com.whatsapp.w4b) posts its messages as WhatsApp does, in a big text style.
 */
public class WhatsAppBusinessParser extends DefaultBigTextParser {
}
