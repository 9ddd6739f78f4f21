package res;

import com.garrobex.infrastructure.R;

/**
 * Icons of the snooze connectivity notifications.
 */
public final class Drawables {
    public static final int airplaneModeIcon = R.drawable.snooze_ic_airplane_mode;
    public static final int bluetoothIcon = R.drawable.snooze_ic_bluetooth;
    public static final int wifiIcon = R.drawable.snooze_ic_wifi;

    private Drawables() {
    }
}
