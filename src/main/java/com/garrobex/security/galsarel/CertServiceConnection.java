/*
 * Binds to CertNotificationService and holds the resulting proxy. bind() only requests the
 * connection; the anonymous ServiceConnection sets the proxy later, so getService() returns null
 * until then and again after a disconnect. The bound flag is set as soon as bindService is called,
 * and unbind() unbinds only while that flag holds.
 */
package com.garrobex.security.galsarel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CertServiceConnection
{
    private boolean bound;
    private ICertNotificationService service;
    private Context context;

    
    public CertServiceConnection(Context context) {
        this.context = context;
    }

    
    public void bind() {
        Intent intent = new Intent(context, CertNotificationService.class);        
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }


    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            CertServiceConnection.this.service = ICertNotificationService.NotificationStub.asInterface(service);
        }

        
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also clears bound, so a later unbind() will not call unbindService.
            bound = false;
            CertServiceConnection.this.service = null;
        }
    };

    
    public ICertNotificationService getService() {
        return service;
    }

    
    public boolean isBound() {
        return bound;
    }

}
