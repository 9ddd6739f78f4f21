/*
 * Exposes the fixed application name string through a static getter.
 */
package app.common;

public class UnifiedEmailConfig {
  private static String appName = "UnifiedEmail";

  public static String getAppName()
  {
    return UnifiedEmailConfig.appName;
  }
}
