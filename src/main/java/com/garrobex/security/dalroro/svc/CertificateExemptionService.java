/*
 * Hosts the exemption binder that bound clients call into; one binder is created on the first bind
 * and shared by all later binds, and it is released when the service is destroyed.
 */
package com.garrobex.security.dalroro.svc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A service for implementing certificate exemptions.
 */
public class CertificateExemptionService extends Service {
    
    private CertificateExemptionServiceBinder binder;
    
    @Override
    public IBinder onBind(Intent intent) {

        Log.d("certmgr:dalroRoSvc:CertificateExemptionService", "onBind() package = "+intent.getComponent().getPackageName()+", class = "+intent.getComponent().getClassName());

        synchronized (this) {
            if (this.binder == null) {
                this.binder = new CertificateExemptionServiceBinder(this);
            }
        }
        return this.binder;
    }

    @Override
    public void onDestroy() {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionService", "onDestroy()");
        synchronized (this) {
            // Close the database.
            if (this.binder != null) {
                // Closes the ExemptionManager held by the binder; a client still holding the
                // binder then gets ERROR results saying the database is closed.
                this.binder.release();
                this.binder = null;
            }
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionService", "onUnbind()");
        return super.onUnbind(intent);
    }
    
}
