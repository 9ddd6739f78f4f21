/*
 * Eagerly created singleton TimeSource, returned by getInstance.
 */
package util;

public class DefaultClock implements TimeSource {
  private static final DefaultClock INSTANCE = new DefaultClock();

  private DefaultClock() {}

  public static TimeSource getInstance() {
    return INSTANCE;
  }
}
