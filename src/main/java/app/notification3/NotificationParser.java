package app.notification3;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/**
 * Notification parser
 */
public interface NotificationParser {
	/**
	 * Check whether the notification should be ignored given a particular notification
	 *
	 * @param sbn     incoming notification
	 * @param trigger trigger flag passed by the caller
	 * @return true if the notification is to be ignored, false otherwise
	 */
	boolean isIgnored(StatusBarNotification sbn, boolean trigger);

	/**
	 * Parse the notification and construct a bundle with information necessary
	 * to build a message body and a sender.
	 * <p/>
	 * The following keys may be populated:
	 * string_sender - sender name
	 * charsequence_ticker_text - message body text
	 * server_conv_id - conversation id
	 * additional keys may be specific to each parser
	 *
	 * @param sbn          incoming notification
	 * @param notification the notification
	 * @param extras       a bundle to reduce the lookups on the extras bundle
	 *                     of the notification
	 * @return a bundle used to construct a message
	 */
	Bundle parseBundle(StatusBarNotification sbn, Notification notification, Bundle extras);

	/**
	 * Reports whether this parser should be used. The call handlers report a pending missed call; for the others the
	 * value comes from BaseNotificationParser unless a subclass changes it.
	 */
	boolean isEnabled();
}
