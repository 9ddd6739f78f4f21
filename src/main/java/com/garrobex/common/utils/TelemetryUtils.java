package com.garrobex.common.utils;

import android.content.Context;

import com.garrobex.ddt.telemetry.TelemetryManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Metrics and events of this application, handed to telemetry.
 */
public final class TelemetryUtils {
    private TelemetryUtils() {
    }

    /**
     * One sample of a numbered metric: its value and three further values.
     */
    public static void reportMetric(Context context, int metricId, int value, int arg1, int arg2, int arg3) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("metric", metricId);
        data.put("value", value);
        data.put("arg1", arg1);
        data.put("arg2", arg2);
        data.put("arg3", arg3);
        TelemetryManager.getInstance(context).sendEvent(context.getPackageName(), data);
    }

    public static void reportEvent(Context context, TelemetryConstants.EventType type, TelemetryConstants.Category category,
                                   TelemetryConstants.Module module, Exception exception, Map<String, Object> tags) {
        HashMap<String, Object> data = new HashMap<>(tags);
        data.put("type", type.name().toLowerCase(Locale.ROOT));
        data.put("category", category.name().toLowerCase(Locale.ROOT));
        data.put("module", module.name().toLowerCase(Locale.ROOT));
        data.put("exception", String.valueOf(exception));
        TelemetryManager.getInstance(context).sendEvent(context.getPackageName(), data);
    }
}
