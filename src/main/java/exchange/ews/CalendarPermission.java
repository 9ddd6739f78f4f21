package exchange.ews;

/**
 * A permission entry of a calendar folder, whose read level says how much of each event shows.
 */
public class CalendarPermission extends Permission {
    CalendarPermission(Permission permission) {
        super(permission);
    }
}
