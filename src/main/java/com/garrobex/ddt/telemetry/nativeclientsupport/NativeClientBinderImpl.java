package com.garrobex.ddt.telemetry.nativeclientsupport;

import android.os.Bundle;

import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.telemetry.event.EventScheduler;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

/**
 * The binder of native clients: their events go to the given scheduler as they are (no hashing).
 * Returns 1 when queued, else the send state, or -1 without a scheduler.
 */
class NativeClientBinderImpl extends ITelemetryService.Stub {
    private final EventScheduler scheduler;

    NativeClientBinderImpl(EventScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public long sendEvent(Bundle eventData) {
        if (scheduler == null) {
            return -1;
        }
        int state = scheduler.getSendState(scheduler.getApplicationContext());
        if (state != 1) {
            TelemetryLog.d("telemetry", "Cannot send event, reason: " + state);
            return state;
        }
        synchronized (scheduler) {
            scheduler.queueEvent(eventData);
        }
        return 1;
    }
}
