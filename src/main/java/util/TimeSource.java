package util;

/**
 * A source of the current time; DefaultClock is the shared one.
 */
public interface TimeSource {
}
