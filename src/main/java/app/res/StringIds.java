package app.res;

/**
 * Strings of the notice that the master auto sync is disabled.
 */
public final class StringIds {
    /**
     * The general notification channel, which NotificationChannelUtils.createGeneralChannel makes.
     */
    public static final int channelId = R.string.resids_string_ids_resource_id;
    public static final int disabledTitle = R.string.autosync_disabled_title;
    public static final int disabledText = R.string.autosync_disabled_text;
    public static final int disabledDetails = R.string.autosync_disabled_details;
    public static final int enableAction = R.string.autosync_enable_action;

    private StringIds() {
    }
}
