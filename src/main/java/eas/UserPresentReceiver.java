package eas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.common.Logger2;

import com.garrobex.eas.service.AccountSyncThread;

/**
 * One-shot receiver: on the first USER_PRESENT it wakes the thread and unregisters itself, and
 * register() must be called again for the next one.
 */
public final class UserPresentReceiver extends BroadcastReceiver {
    private AccountSyncThread service;
    private Context context;
    private boolean registered = false;

    public UserPresentReceiver(Context context, AccountSyncThread service) {
        super();
        this.context = context;
        this.service = service;
    }

    /**
     * Register for broadcasts indicating that the user is present.
     */
    public void register() {
        // Prevents registering the same receiver twice.
        if (registered) {
            Logger2.d("EAS", "Already registered for USER_PRESENT broadcast");
            return;
        }
        Logger2.d("EAS", "Registering for USER_PRESENT broadcast");
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

        // invoke registerReceiver on the context using our instance of BroadcastReceiver
        context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);

        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the user is now present, wake up the service
        Logger2.info("EAS", "Received USER_PRESENT broadcast");
        // service is not null-checked here. It is set only in the constructor.
        service.wakeUpThread();

        // unregister the receiver now
        this.context.unregisterReceiver(this);

        // Reset so that a later register() call registers again.
        registered = false;
    }
}
