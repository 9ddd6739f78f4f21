package exchange.ews;

/**
 * EWS DayOfWeekType. The seven days come first, Sunday to Saturday, so their ordinal is the day's
 * index in the week.
 */
public enum DayOfWeekType {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, DAY, WEEKDAY, WEEKEND_DAY, NONE
}
