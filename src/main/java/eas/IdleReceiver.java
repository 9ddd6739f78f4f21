package eas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.common.Logger2;

import com.garrobex.eas.service.AccountSyncThread;

/**
 * A class for monitoring whether the device user should be considered idle or is using the device at the moment. A user is considered idle while the screen is turned off or the device is
 * "dreaming".
 */
public class IdleReceiver extends BroadcastReceiver {

    private final Context appContext;
    private boolean idle;
    private AccountSyncThread service;

    public IdleReceiver(Context context, AccountSyncThread service) {
        // Registering and unregistering both go through this same application context.
        this.appContext = context.getApplicationContext();
        this.service = service;
        this.idle = false;
        // Registers as soon as it is built, so every instance must later call
        // unregisterIdleReceiver.
        registerIdleReceiver();
    }

    private void registerIdleReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);

        appContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
    }

    public boolean isIdle() {
        return this.idle;
    }

    /**
     * Releases the service reference and unregisters this receiver.
     */
    public void unregisterIdleReceiver() {
        // Cleared first so a broadcast arriving late cannot notify the service.
        this.service = null;
        try {
            if (appContext != null) {
                appContext.unregisterReceiver(this);
            }
        } catch (RuntimeException e) {
            // unregisterReceiver can throw a RuntimeException if the
            // receiver is not currently registered
            Logger2.warn("EAS", "Failed to unregister the idle manager");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so that only a change from idle to active notifies the service. Becoming idle never
        // notifies.
        boolean isPreviouslyIdle = this.idle;

        // Screen-off and dream-start both set one flag, and screen-on and dream-stop both clear
        // it, so the last event wins.
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Logger2.d("EAS", "Device became non-interactive (idle)");
            this.idle = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Logger2.d("EAS", "Device became interactive");
            this.idle = false;
        } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
            Logger2.d("EAS", "Device started dreaming");
            this.idle = true;
        } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
            Logger2.d("EAS", "Device stopped dreaming");
            this.idle = false;
        }

        // Notify the service when the device leaves the idle state
        if (isPreviouslyIdle && !this.idle && this.service != null) {
            this.service.onIdleChanged();
        }
    }
}
