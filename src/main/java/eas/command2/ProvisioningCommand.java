package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

import sync.result.SyncResult2;

public abstract class ProvisioningCommand extends EasCommand {
    ProvisioningCommand(Context context, Account jbAccount) {
        super(context, jbAccount);
    }

    /**
     * Marks the result as a provisioning failure.
     *
     * @param syncResult the sync result status pertaining to the request and response handling.
     */
    @Override
    protected void onProvisionRequired(SyncResult2 syncResult) {
        // Replaces the base class no-op, so a provisioning request that is itself asked to
        // provision fails with 3070.
        syncResult.statusCode = 3070;
    }
}
