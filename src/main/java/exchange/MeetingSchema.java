package exchange;

import exchange.ews.FieldUri;

/**
 * Meeting properties an item request can name.
 */
public final class MeetingSchema {
    public static final FieldUri START_TIME_ZONE = new FieldUri("calendar:StartTimeZone");

    private MeetingSchema() {
    }
}
