package app.device2;

/**
 * String ids of the utility library's notifications: the update reminder and the foreground
 * service.
 */
public final class StringResourceIds {
    public static final int UPDATE_CHANNEL_ID = com.garrobex.utility.R.string.update_channel_id;
    public static final int UPDATE_CHANNEL_NAME = com.garrobex.utility.R.string.update_channel_name;
    public static final int UPDATE_CHANNEL_DESCRIPTION = com.garrobex.utility.R.string.update_channel_description;
    public static final int UPDATE_TITLE = com.garrobex.utility.R.string.update_title;
    public static final int UPDATE_TEXT = com.garrobex.utility.R.string.update_text;
    public static final int UPDATE_BIG_TEXT = com.garrobex.utility.R.string.update_big_text;
    public static final int SERVICE_CHANNEL_ID = com.garrobex.utility.R.string.service_channel_id;
    public static final int SERVICE_CHANNEL_NAME = com.garrobex.utility.R.string.service_channel_name;
    public static final int SERVICE_TITLE = com.garrobex.utility.R.string.service_title;
    public static final int SERVICE_TEXT = com.garrobex.utility.R.string.service_text;
}
