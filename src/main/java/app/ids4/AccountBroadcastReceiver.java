/*
 * Routes broadcasts: the login-accounts-changed action notifies LoginAccountsChangedService, and
 * any other intent is queued for DAVBroadcastProcessorWorker through PimBroadcastProcessorBase; a
 * null intent is ignored.
 */
package app.ids4;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.dav.service.DAVBroadcastProcessorWorker;
import com.garrobex.dav.service.LoginAccountsChangedService;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

public class AccountBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
            LoginAccountsChangedService.notifyAccountsChanged(context);
        }
        else {
            // Any action other than the accounts-changed one, including a null action, takes this
            // path.
            PimBroadcastProcessorBase.enqueueFromIntent(context, DAVBroadcastProcessorWorker.class, intent);
        }
    }
}
