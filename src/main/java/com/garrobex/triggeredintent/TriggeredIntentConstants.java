package com.garrobex.triggeredintent;

/**
 * Constants used by the TriggeredIntent API.
 */
public interface TriggeredIntentConstants {
    /**
     * Invocation type to start an activity.
     */
    int INTENT_TYPE_START_ACTIVITY = 1;

    /**
     * Invocation type to start a service.
     */
    int INTENT_TYPE_START_SERVICE = 2;

    /**
     * Invocation type to send a broadcast.
     */
    int INTENT_TYPE_START_BROADCAST = 3;

    /**
     * A time trigger
     */
    int TRIGGER_TYPE_TIME = 1;

    /**
     * A proximity trigger
     */
    int TRIGGER_TYPE_PROXIMITY = 2;

    /**
     * The number of supported trigger types
     */
    int TRIGGER_TYPE_COUNT = 2;

    /**
     * The operation succeeded
     */
    int ERROR_NONE = 0;
    /**
     * The specific parameters with this exception are wrong or invalid
     */
    int ERROR_INVALID_DATA = 1;
    /**
     * The specific item mentioned with this exception couldn't be found
     */
    int ERROR_ITEM_NOT_FOUND = 2;
    /**
     * Something went wrong, please retry the operation
     */
    int ERROR_INTERNAL = 3;
    /**
     * Scheduling failed
     */
    int ERROR_SCHEDULE_FAILED = 4;
    /**
     * The proximity conditions and the location services are currently disabled
     */
    int ERROR_PROXIMITY_LOCATION_SERVICES_DISABLED = 51;
    /**
     * The proximity conditions are disabled since the wifi access profile has been removed
     */
    int ERROR_WIFI_PROFILE_REMOVED = 52;
    /**
     * The proximity conditions are disabled since the bluetooth access profile has been removed
     */
    int ERROR_BLUETOOTH_PROFILE_REMOVED = 53;
    /**
     * The proximity conditions are disabled since wifi is disabled
     */
    int ERROR_WIFI_DISABLED = 54;
    /**
     * the proximity conditions are re-enabled since the wifi related problem has been dealt with
     */
    int NOTIFICATION_WIFI_RESTORED = 55;
    /**
     * the proximity conditions are disabled since bluetooth is disabled
     */
    int ERROR_BLUETOOTH_DISABLED = 56;
    /**
     * the proximity conditions are re-enabled since the bluetooth related problem has been dealt with
     */
    int NOTIFICATION_BLUETOOTH_RESTORED = 57;
    /**
     * the proximity conditions are disabled since radio connections are disabled
     */
    int ERROR_RADIO_CONNECTIONS_DISABLED = 58;
    /**
     * the proximity conditions are re-enabled since the radio connections related problem has been dealt with
     */
    int NOTIFICATION_RADIO_CONNECTIONS_RESTORED = 59;

    /**
     * Extra key: the {@link android.os.Parcelable} triggered intent delivered to the subscriber.
     */
    String TRIGGERED_INTENT_RESULT_INTENT = "com.garrobex.triggeredintent.result_intent";

    /**
     * Extra key: the error code delivered to the subscriber.
     */
    String TRIGGERED_INTENT_RESULT_ERROR = "com.garrobex.triggeredintent.result_error";

}
