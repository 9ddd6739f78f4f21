/*
 * Abstract service whose subclasses supply the sync adapter. Its only behaviour is to log the
 * concrete class name, tagged with the app name, when the service is destroyed.
 */
package com.garrobex.pimbase.service;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

public abstract class SyncAdapterServiceBase extends Service {

    /**
     * @return the sync adapter served by this service.
     */
    public abstract AbstractThreadedSyncAdapter getSyncAdapter();

    @Override
    public void onDestroy() {
        Logger2.info(UnifiedEmailConfig.getAppName(), "%s::onDestroy()", this.getClass().getName());
        super.onDestroy();
    }
}
