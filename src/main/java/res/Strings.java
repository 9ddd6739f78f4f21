package res;

import com.garrobex.infrastructure.R;

/**
 * Strings of the snooze notifications and descriptions.
 */
public final class Strings {
    /**
     * The general notification channel, which NotificationChannelUtils.createGeneralChannel makes.
     */
    public static final int notificationChannelId = R.string.resids_string_ids_resource_id;
    public static final int airplaneModeTitle = R.string.snooze_airplane_mode_title;
    public static final int airplaneModeMessage = R.string.snooze_airplane_mode_message;
    public static final int bluetoothTitle = R.string.snooze_bluetooth_title;
    public static final int bluetoothMessage = R.string.snooze_bluetooth_message;
    public static final int wifiTitle = R.string.snooze_wifi_title;
    public static final int wifiMessage = R.string.snooze_wifi_message;
    public static final int locationSnoozeDescription = R.string.snooze_location_description;
    public static final int conditionSnoozeDescription = R.string.snooze_condition_description;
    public static final int timeSnoozeDescription = R.string.snooze_time_description;

    private Strings() {
    }
}
