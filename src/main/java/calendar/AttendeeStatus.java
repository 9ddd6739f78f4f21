package calendar;

/**
 * The replies of an attendee to a meeting request, as PARTSTAT values of iCalendar.
 */
public enum AttendeeStatus {
    ACCEPTED("ACCEPTED"),
    TENTATIVE("TENTATIVE"),
    DECLINED("DECLINED");

    private final String value;

    AttendeeStatus(String value) {
        this.value = value;
    }

    /**
     * @return the PARTSTAT value
     */
    public String value() {
        return value;
    }
}
