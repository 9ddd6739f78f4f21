package app.sms;

import app.notification3.SmsParser;

/**
 * The notifications of the AOSP messaging app (com.android.mms), which post text messages as the default SMS apps do.
 */
public class AndroidMmsParser extends SmsParser {
}
