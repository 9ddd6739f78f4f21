/*
 * Checked exception whose message names the server for which no calendar was found.
 */
package app.errors;

public class NoCalendarFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoCalendarFoundException(String server) {
        super(String.format("Could not find any calendar for server [%s].", server));
    }
}
