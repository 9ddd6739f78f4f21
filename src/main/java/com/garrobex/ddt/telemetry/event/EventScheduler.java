package com.garrobex.ddt.telemetry.event;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.ddt.telemetry.TelemetryManager;

/**
 * Takes telemetry events and hands them on to the engine that records and uploads them.
 */
public abstract class EventScheduler {

    public abstract void shutdown();

    public abstract Context getApplicationContext();

    /**
     * The bundle holds the event's values as a HashMap under "event_data", and the sending
     * application under "appname" and "appversion".
     */
    public abstract void queueEvent(Bundle eventBundle);

    /**
     * 1 when events may be sent; 0 while the user has not accepted telemetry.
     */
    public int getSendState(Context context) {
        return TelemetryManager.getInstance(context).hasConsent() ? 1 : 0;
    }
}
