package exchange.ews;

/**
 * Known extended property sets.
 */
public enum PropertySet2
{
    /**
     * Meeting properties.
     */
    MEETING,
    /**
     * Appointment properties.
     */
    APPOINTMENT,
    /**
     * Common properties.
     */
    COMMON,
    /**
     * Public strings properties.
     */
    PUBLIC_STRINGS,
    /**
     * Address properties.
     */
    ADDRESS,
    /**
     * Internet headers properties.
     */
    INTERNET_HEADERS,
    /**
     * Calendar assistant properties.
     */
    CALENDAR_ASSISTANT,
    /**
     * Unified messaging properties.
     */
    UNIFIED_MESSAGING,
    /**
     * Task properties.
     */
    TASK,
    /**
     * Sharing properties.
     */
    SHARING
}
