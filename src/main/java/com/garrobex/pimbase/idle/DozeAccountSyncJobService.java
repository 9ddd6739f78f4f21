package com.garrobex.pimbase.idle;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.os.IBinder;

import app.common.Logger2;

/**
 * Runs the account sync jobs of DozeAccountSyncHelper: starting a job requests the sync its
 * extras describe, stopping it cancels that sync.
 */
public class DozeAccountSyncJobService extends Service {

    private static final String TAG = "DozeAccountSyncJobService";

    private final IDozeJobService.DozeJobServiceStub binder = new IDozeJobService.DozeJobServiceStub() {
        @Override
        public void startJob(DozeJobParameters parameters) {
            final PeriodicSync sync = getSync(parameters);
            if (sync == null) {
                return;
            }
            final Bundle extras = new Bundle(sync.extras);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            Logger2.info(TAG, "Job %d: sync of %s on %s by %s", parameters.getJobId(),
                    Logger2.maskPii(sync.account.name), sync.authority,
                    DozeAccountSyncHelper.getSyncService(parameters.getExtras()));
            ContentResolver.requestSync(sync.account, sync.authority, extras);
        }

        @Override
        public void stopJob(DozeJobParameters parameters) {
            final PeriodicSync sync = getSync(parameters);
            if (sync != null) {
                ContentResolver.cancelSync(sync.account, sync.authority);
            }
        }
    };

    private static PeriodicSync getSync(DozeJobParameters parameters) {
        if (parameters == null || parameters.getExtras() == null) {
            return null;
        }
        return DozeAccountSyncHelper.getPeriodicSync(parameters.getExtras());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
