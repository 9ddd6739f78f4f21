/*
 * A bound service that exposes one GravatarSyncAdapter, kept in a static field and shared by every
 * instance of the service. onCreate builds the adapter once under a static lock, and onBind
 * returns its binder.
 */
package com.garrobex.gravatar.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.common.log.Logger;
import com.garrobex.common.CommonLogConfig;

public class SyncService extends Service {

    private static final String TAG = "GravatarSyncService";

    private static final Object sLock = new Object();
    private static GravatarSyncAdapter sAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if (CommonLogConfig.DEBUG_ENABLED) {
            Logger.verbose(TAG, "Service created");
        }

        // The lock stops two onCreate calls from each building an adapter. onDestroy never clears
        // sAdapter, so the first adapter stays in use afterwards.
        synchronized (sLock) {
            if (sAdapter == null) {
                sAdapter = new GravatarSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (CommonLogConfig.DEBUG_ENABLED) {
            Logger.verbose(TAG, "Service destroyed");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having set sAdapter, and the service lifecycle runs onCreate
        // before onBind.
        return sAdapter.getSyncAdapterBinder();
    }
}
