/*
 * Bound service that gives clients a NativeClientBinderImpl wrapped around the event scheduler of
 * the shared TelemetryManager. The binder is built once in onCreate, and every bind returns that
 * same object.
 */
package com.garrobex.ddt.telemetry.nativeclientsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.telemetry.TelemetryManager;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

public class NativeTelemetryAppService extends Service {

    private ITelemetryService clientBinder;

    @Override
    public void onCreate() {
        TelemetryLog.d("telemetry", "Creating service");

        TelemetryManager telemetryManager = TelemetryManager.getInstance(getApplicationContext());
        // Built in onCreate, so onBind always finds a binder ready.
        clientBinder = new NativeClientBinderImpl(telemetryManager.getEventScheduler());
    }

    @Override
    public void onDestroy() {
        TelemetryLog.d("telemetry", "Destroying service");
    }

    @Override
    public IBinder onBind(Intent i) {
        TelemetryLog.d("telemetry", "onBind Intent: " + i);
        // Every client gets the same binder object, so it is shared across all bound clients.
        return clientBinder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TelemetryLog.d("telemetry", "onUnbind intent: " + intent);
        // Returning true makes later binds after an unbind go through onRebind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        TelemetryLog.d("telemetry", "onRebind intent: " + intent);
    }

}
