package pim.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.account.service.AccountBroadcastProcessorWorker;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

/**
 * Does no work itself; every intent is queued for AccountBroadcastProcessorWorker.
 */
public class AccountBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PimBroadcastProcessorBase.enqueueFromIntent(context, AccountBroadcastProcessorWorker.class, intent);
    }
}
