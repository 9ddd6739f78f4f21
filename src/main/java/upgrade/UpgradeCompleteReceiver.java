package upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.calllog.AccountUtilities;
import app.common.Logger2;

import java.util.Arrays;

/**
 * Waits for the end of the PIM upgrade after a provider dropped its synced rows, then syncs the
 * accounts again so the rows come back, and stops listening.
 */
public class UpgradeCompleteReceiver extends BroadcastReceiver {

    private final Integer[] oldGlobalParams;

    public UpgradeCompleteReceiver(Integer[] oldGlobalParams) {
        this.oldGlobalParams = oldGlobalParams;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.info("SyncProvider", "PIM upgrade complete, resyncing the accounts of the rows dropped at %s",
                Arrays.toString(oldGlobalParams));
        context.unregisterReceiver(this);
        AccountUtilities.syncAllAccounts(context);
    }
}
