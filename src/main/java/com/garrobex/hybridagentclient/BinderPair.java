package com.garrobex.hybridagentclient;

import android.os.IBinder;

/**
 * Holds the binder the agent returned for a session and the local binder handed to it in
 * bindRemote.
 */
public class BinderPair {
    private IBinder    remoteBinder;
    private IBinder    localBinder;

    public BinderPair(IBinder remoteBinder, IBinder localBinder) {
        this.remoteBinder = remoteBinder;
        this.localBinder = localBinder;
    }

    public IBinder getLocalBinder() {
        return localBinder;
    }

    public IBinder getRemoteBinder() {
        return remoteBinder;
    }
}
