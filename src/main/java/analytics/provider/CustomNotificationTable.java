package analytics.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Custom notification settings, one row per rule, linked by RULE_ID. The trailing comma after
 * RULE_ID in the projection is legal Java and adds no element. The projection has no _ID.
 * nameSelection is an exact match on NAME and takes one positional argument, the name. If several
 * rows share a name, all of them match.
 */
public final class CustomNotificationTable implements BaseColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/customnotification");

    /**
     * The URL to notify about changes
     */
    public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/customnotification");

    /**
     * The name of the custom notification
     * <P>Type: Text</P>
     */
    public static final String NAME = "name";

    /**
     * Whether the custom notification is enabled.
     */
    public static final String ENABLED = "enabled";

    /**
     * The notification Uri
     */
    public static final String NOTIFICATION_URI = "notification_uri";

    /**
     * Flag that indicates heads-up notifications are used.
     */
    public static final String HEADS_UP = "heads_up";

    /**
     * Flag that indicates a vibrating notification is used.
     */
    public static final String VIBRATE = "vibrate";

    /**
     * Colour used for an LED notification.
     */
    public static final String LED_COLOR = "led_color";

    /**
     * 0 indicates the rule is not a level one rule, 1 indicates the referenced filter is for a level one rule
     */
    public static final String IS_LEVEL_ONE = "is_level_one";

    /**
     * Whether the notification is intrusive.
     */
    public static final String INTRUSIVE = "intrusive";

    /**
     * The ID of the rule the notification belongs to.
     */
    public static final String RULE_ID = "rule_id";

    /**
     * Column names for this table
     */
    public static final String[] projection = new String[] {
        NAME,
        ENABLED,
        NOTIFICATION_URI,
        HEADS_UP,
        VIBRATE,
        LED_COLOR,
        IS_LEVEL_ONE,
        INTRUSIVE,
        RULE_ID,
    };

    /**
     * Sql expression to select a custom notification by name
     */
    public static final String nameSelection = String.format("%s = ?", NAME);
}
