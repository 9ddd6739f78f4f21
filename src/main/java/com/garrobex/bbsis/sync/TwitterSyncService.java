package com.garrobex.bbsis.sync;

import android.util.Log;

/**
 * Sync service for Twitter.
 */
public class TwitterSyncService extends BaseSyncService {
	
    private static final String TAG = "TwitterSyncService";

    @Override
    public void onCreate() {
        Log.d(TAG, "Service created");
        
		// Only instantiate the sync manager once.
		synchronized (syncLock) {
			// The null check and assignment happen together under syncLock, so concurrent callers
			// cannot each build a TwitterSyncAdapter. This is done before super.onCreate().
			if (syncManager == null) {
				syncManager = new TwitterSyncAdapter(getApplicationContext(), true);
			}
		}
		super.onCreate();
    }

}
