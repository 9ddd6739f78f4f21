package com.garrobex.security.cr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to CertificateRevocationService. CertificateRevocation binds with it; the subclass
 * hears when the service is connected or lost.
 */
public abstract class CrServiceConnection implements ServiceConnection {
    private volatile ICRAidlInterface mService;

    public abstract void onCRServiceConnected();

    public abstract void onCRServiceDisconnected();

    ICRAidlInterface getService() {
        return mService;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        mService = ICRAidlInterface.Stub.asInterface(binder);
        onCRServiceConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        mService = null;
        onCRServiceDisconnected();
    }
}
