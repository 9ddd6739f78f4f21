package com.garrobex.common.utils;

import android.content.Context;

import com.garrobex.ddt.telemetry.TelemetryManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reports the observed state of an object (such as an account) of one application to telemetry.
 */
public final class ObjectEquality {

    public enum Kind { ACCOUNT }

    public enum Mode { OBSERVED }

    private final Context context;
    private final String appName;

    public ObjectEquality(Context context, String appName) {
        this.context = context;
        this.appName = appName;
    }

    public void report(Kind kind, Mode mode, String name, Map<String, String> items) {
        HashMap<String, Object> data = new HashMap<>(items);
        data.put("kind", kind.name().toLowerCase(Locale.ROOT));
        data.put("mode", mode.name().toLowerCase(Locale.ROOT));
        data.put("name", name);
        TelemetryManager.getInstance(context).sendEvent(appName, data);
    }
}
