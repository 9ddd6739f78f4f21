package com.garrobex.common.utils;

/**
 * The classes of telemetry events that TelemetryUtils reports.
 */
public final class TelemetryConstants {
    private TelemetryConstants() {
    }

    public enum EventType { EXCEPTION }

    public enum Category { SYNC }

    public enum Module { MOD_EXCHANGE }
}
