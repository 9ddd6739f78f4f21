/*
 * Shared wall-clock source in milliseconds; subclasses may override now().
 */
package app.common;

public class Clock {
  public static final Clock instance = new Clock();

  public long now() {
    return System.currentTimeMillis();
  }

  protected Clock() {}
}
