package licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.common.Logger2;

import com.garrobex.licensing.service.LicenseManager;

/**
 * Listens for a purchase completed in any profile (the "LTP" broadcast that LicenseManager sends)
 * and has the licence manager query the subscription and the licences again.
 */
public class SubscriptionMonitor extends BroadcastReceiver {

    private LicenseManager manager;

    public void start(Context context, LicenseManager licenseManager) {
        manager = licenseManager;
        context.getApplicationContext().registerReceiver(this,
                new IntentFilter("com.garrobex.concierge.action.LTP"), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("LM", "purchase changed, refreshing licences");
        manager.clearCachesAndRefresh();
    }
}
