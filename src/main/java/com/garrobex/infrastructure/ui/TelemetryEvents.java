package com.garrobex.infrastructure.ui;

import android.content.Context;

import com.garrobex.ddt.telemetry.TelemetryManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Telemetry events of the infrastructure screens and receivers: what was acted on, the action,
 * and where it happened, handed to the telemetry engine as one event of this application.
 */
public final class TelemetryEvents {

    public enum ElementType { APPLICATION, SURVEY, VIEW, BUTTON }

    public enum Action { INSTALLED, UNINSTALLED, SUBMITTED, OPENED, CLICKED }

    public enum Source { STARTUP_RECEIVER, UNINSTALL_RECEIVER, UNINSTALL_SURVEY, REPORT_PROBLEM }

    private final Context context;

    private TelemetryEvents(Context context) {
        this.context = context;
    }

    /**
     * The events of this application; the telemetry state itself is kept by TelemetryManager.
     */
    public static TelemetryEvents getInstance(Context context) {
        return new TelemetryEvents(context.getApplicationContext());
    }

    /**
     * @param value  what the element refers to (a package name, an installer), or null
     * @param detail a further value, or null
     * @param extra  more values of the event, or null
     */
    public void logEvent(ElementType elementType, Action action, String elementName, Source source,
                         String value, String detail, Map<String, Object> extra) {
        HashMap<String, Object> data = new HashMap<>();
        if (extra != null) {
            data.putAll(extra);
        }
        data.put("element_type", elementType.name().toLowerCase(Locale.ROOT));
        data.put("action", action.name().toLowerCase(Locale.ROOT));
        data.put("element_name", elementName);
        data.put("source", source.name().toLowerCase(Locale.ROOT));
        if (value != null) {
            data.put("value", value);
        }
        if (detail != null) {
            data.put("detail", detail);
        }
        TelemetryManager.getInstance(context).sendEvent(context.getPackageName(), data);
    }
}
