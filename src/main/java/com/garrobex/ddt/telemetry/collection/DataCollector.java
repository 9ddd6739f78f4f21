package com.garrobex.ddt.telemetry.collection;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the events that each application sent while the telemetry service runs.
 */
public final class DataCollector {
    private static final DataCollector instance = new DataCollector();

    private final Map<String, Integer> eventCounts = new HashMap<>();

    private DataCollector() {
    }

    public static DataCollector getInstance() {
        return instance;
    }

    public synchronized void start(Context context) {
        eventCounts.clear();
    }

    public synchronized void stop() {
        eventCounts.clear();
    }

    public synchronized void recordEvent(Bundle eventData) {
        String app = eventData.getString("appname");
        Integer count = eventCounts.get(app);
        eventCounts.put(app, count == null ? 1 : count + 1);
    }
}
