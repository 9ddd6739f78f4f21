/*
 * Base for the notification parsers here, supplying an isEnabled that returns false.
 */
package app.notification3;

public abstract class BaseNotificationParser implements NotificationParser {

  @Override
  public boolean isEnabled() {
    return false;
  }
}
