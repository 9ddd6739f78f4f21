package com.garrobex.ddt.telemetry.queue;

import android.content.Context;

import com.garrobex.ddt.telemetry.event.EventScheduler;

/**
 * Where the telemetry service's events go: the scheduler attached while the service runs.
 */
public final class EventQueue {
    private static EventQueue instance;

    private EventScheduler scheduler;

    private EventQueue() {
    }

    public static synchronized EventQueue getInstance(Context context) {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }

    public synchronized void attachScheduler(EventScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized void release() {
        scheduler = null;
    }
}
