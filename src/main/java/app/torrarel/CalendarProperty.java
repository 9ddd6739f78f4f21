/*
 * Lists calendar extended-property keys; each constant holds the string stored in calendar data
 * and derives the prefixed names used for its id and its value.
 */
package app.torrarel;

public enum CalendarProperty {

  USER_ATTENDEE_STATUS("userAttendeeStatus"),
  ATTENDEES("attendees"),
  DTSTAMP("dtstamp"),
  MEETING_STATUS("meeting_status"),
  CATEGORIES("categories"),
  ATTENDEES_REDACTED("attendeesRedacted"),
  UPSYNC_PROHIBITED("upsyncProhibited"),
  OWNER_ACCOUNT_ADDED_AS_ATTENDEE("ownerAccountAddedAsAttendee"),
  REMINDER("reminder"),
  ORGANIZER_NAME("organizerName"),
  ALL_ATTENDEES("allAttendees"),
  RESPONSE_REQUESTED("responseRequested"),
  COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS("com.garrobex.calendar.busynessStatus"),
  MESSAGE_TEXT("com.garrobex.calendar.RESPONSE_TEXT"),
  NOTIFY_ORGANISER("com.garrobex.calendar.NOTIFY_ORGANISER"),
  ATTACHMENT_IDS("com.garrobex.calendar.ATTACHMENT_IDS");

  private final String value;

  CalendarProperty(String value) {
    this.value = value;
  }

  /**
   * For example, REMINDER gives EXTPROP_ID_reminder here and EXTPROP_reminder from getExtPropName.
   */
  public String getExtPropIdName() {
    return "EXTPROP_ID_" + value;
  }

  public String getExtPropName() {
    return "EXTPROP_" + value;
  }

  @Override
  public String toString() {
    return value;
  }

  /**
   * Matches either the constant name or its stored string, ignoring case, so "REMINDER" and
   * "reminder" both resolve. Constants are tried in declaration order, and no match, including a
   * null key, returns null.
   */
  public static CalendarProperty fromKey(String key) {
    for (CalendarProperty currentValue : values()) {
      if (currentValue.name().equalsIgnoreCase(key) || currentValue.toString()
          .equalsIgnoreCase(key)) {
        return currentValue;
      }
    }
    return null;
  }
}
