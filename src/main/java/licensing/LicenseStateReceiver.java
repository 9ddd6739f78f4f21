package licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.NotificationHelper;

import com.garrobex.pimbase.service.LicenseStateMonitorService;

/**
 * Base of the receivers that trigger a check of the monitored license states.
 */
public abstract class LicenseStateReceiver extends BroadcastReceiver {

    /**
     * Starts the LicenseStateMonitorService, which queries each monitored license state and
     * dispatches it.
     */
    protected void checkLicenseState(Context context) {
        NotificationHelper.startForegroundServiceSafely(context,
                new Intent(context, LicenseStateMonitorService.class));
    }
}
