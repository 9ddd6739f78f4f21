package exchange.ews;

/**
 * How much of an item a permission lets the user read (EWS ReadItems).
 */
public enum AttendeeDetailLevel {
    NONE,
    TIME_ONLY,
    TIME_AND_SUBJECT_AND_LOCATION,
    FULL_DETAILS;

    static AttendeeDetailLevel fromXml(String value) {
        if ("FullDetails".equals(value)) {
            return FULL_DETAILS;
        } else if ("TimeAndSubjectAndLocation".equals(value)) {
            return TIME_AND_SUBJECT_AND_LOCATION;
        }
        return "TimeOnly".equals(value) ? TIME_ONLY : NONE;
    }
}
